/*
 * Handles file systems with sudo-run tools: mkfs and wipefs to format, mkdir, mount and chown to
 * mount, umount and rmdir to unmount, e2label for labels. A volume's mount point always comes from
 * mountPoint, so every method agrees on one directory per volume. getSize and getFree first check
 * /proc/mounts through isMounted. Otherwise they would report the file store that holds the empty
 * mount point. init must run before mount, unmount or any query, because mountPoint reads the
 * stored context.
 */
package com.sshtools.volman.core.impl;

import com.sshtools.volman.core.FileSystemType;
import com.sshtools.volman.core.ManagerContext;
import com.sshtools.volman.core.MountProvider;
import com.sshtools.volman.core.OS;
import com.sshtools.volman.core.UndoableResult;
import com.sshtools.volman.core.Volume;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.json.JsonObject;

public class BasicLinuxMountProvider implements MountProvider {

	/**
	 * Null until init sets it.
	 */
	private ManagerContext context;

	@Override
	public void init(ManagerContext context, JsonObject configuration) {
		this.context = context;
	}

	@Override
	public UndoableResult<FileSystemType> format(Volume volume, Optional<FileSystemType> type, String label,
			String uuid) throws IOException {
		// An empty type means EXT4, which ProvidersTest checks.
		var fs = type.orElse(FileSystemType.EXT4);
		// -F, as a new partition may hold an old file system that mkfs would ask about.
		OS.runSudoCommand("mkfs." + fs.name().toLowerCase(), "-q", "-F", "-L", label, "-U", uuid,
				volume.getPath().toString());
		// wipefs -a erases the file system signatures. After this, e2label finds nothing and
		// getLabel throws.
		return UndoableResult.of(fs, () -> OS.runSudoCommand("wipefs", "-q", "-a", volume.getPath().toString()));
	}

	@Override
	public UndoableResult<Void> mount(Volume volume, Optional<FileSystemType> type, long owner) throws IOException {
		var mountPoint = mountPoint(volume).toString();
		// With -p, a mount point that already exists is not an error.
		OS.runSudoCommand("mkdir", "-p", mountPoint);
		var args = new ArrayList<>(List.of("mount", volume.getPath().toString(), mountPoint));
		// Inserts the type right after the command word, giving for example mount -t ext3 device
		// mountpoint.
		type.ifPresent(t -> args.addAll(1, List.of("-t", t.name().toLowerCase())));
		OS.runSudoCommand(args.toArray(new String[0]));
		// chown runs after mount so it changes the root of the mounted file system, not the
		// directory beneath it.
		OS.runSudoCommand("chown", String.valueOf(owner), mountPoint);
		// The undo unmounts without force, which also removes the mount point.
		return UndoableResult.of(null, () -> unmount(volume, false));
	}

	@Override
	public void unmount(Volume volume, boolean force) throws IOException {
		var mountPoint = mountPoint(volume).toString();
		OS.runSudoCommand(force ? new String[] { "umount", "-f", mountPoint } : new String[] { "umount", mountPoint });
		// rmdir removes only an empty directory, so it has to follow umount.
		OS.runSudoCommand("rmdir", mountPoint);
	}

	@Override
	public boolean isMounted(Volume volume) {
		// Each line of /proc/mounts is the device, the mount point, then options.
		try {
			// The second space-separated field of each line is compared with this volume's mount
			// point.
			return Files.readAllLines(Paths.get("/proc/mounts")).stream()
					.anyMatch(l -> l.split(" ")[1].equals(mountPoint(volume).toString()));
		} catch (IOException ioe) {
			// Wrapped because the interface method declares no checked exception.
			throw new UncheckedIOException(ioe);
		}
	}

	@Override
	public String getLabel(Volume volume) throws IOException {
		// trim drops the newline that ends the command's output.
		return Commands.output("e2label", volume.getPath().toString()).trim();
	}

	@Override
	public long getSize(Volume volume) throws IOException {
		return Files.getFileStore(mounted(volume)).getTotalSpace();
	}

	@Override
	public long getFree(Volume volume) throws IOException {
		// getUsableSpace counts what this JVM may write, which can be less than the unallocated
		// space.
		return Files.getFileStore(mounted(volume)).getUsableSpace();
	}

	private Path mountPoint(Volume volume) {
		// A block device whose file name is data gets the mount point data under the mounts root.
		// ProvidersTest relies on that file name being the volume name.
		return context.getMountsRoot().resolve(volume.getPath().getFileName().toString());
	}

	private Path mounted(Volume volume) throws IOException {
		if (!isMounted(volume)) {
			throw new IOException(String.format("%s is not mounted.", volume.getPath()));
		}
		return mountPoint(volume);
	}
}

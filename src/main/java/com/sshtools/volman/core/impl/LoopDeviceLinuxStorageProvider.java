package com.sshtools.volman.core.impl;

import com.sshtools.sequins.Progress;
import com.sshtools.volman.core.ManagerContext;
import com.sshtools.volman.core.OS;
import com.sshtools.volman.core.StorageProvider;
import com.sshtools.volman.core.UndoableResult;
import com.sshtools.volman.core.Volume;
import com.sshtools.volman.core.VolumeGroup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javax.json.JsonObject;

public class LoopDeviceLinuxStorageProvider implements StorageProvider {
	
	private JsonObject configuration;

	@Override
	public void init(ManagerContext context, JsonObject configuration) {
		this.configuration = configuration;
	}

	@Override
	public List<VolumeGroup> getVolumeGroups() throws IOException {
		var p = new ProcessBuilder("losetup", "-ln").
					redirectError(ProcessBuilder.Redirect.INHERIT).
					start();
		
		var groups = new ArrayList<VolumeGroup>();
	
		try(var r = new BufferedReader(new InputStreamReader(p.getInputStream()));
			var scn = new Scanner(r)) {
			while(scn.hasNextLine()) {
				// Default columns are name, size limit, offset, autoclear, read-only, backing
				// file, direct I/O and sector size. Group 1 is the loop device and group 6 the
				// backing file, whose greedy match allows spaces and is then trimmed.
				if(scn.findInLine("(.*)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(.*)\\s+(\\d+)\\s+(\\d+)")!=null) {
					var mtch = scn.match();
					groups.add(new LoopDevice(Paths.get(mtch.group(1).trim()), Paths.get(mtch.group(6).trim())));
				}
				// Advance even when the line did not match, or the loop would never end; unmatched
				// lines are simply skipped.
				scn.nextLine();
			}
		}
		return groups;
	}
	

	@Override
	public void createVolumeGroup(String name, String path, Progress progress) {
		try {
			OS.runSudoCommand("losetup", "/dev/" + name, path);
		} catch (IOException ioe) {
			// This override declares no checked exception, so a failure surfaces unchecked.
			throw new UncheckedIOException(ioe);
		}
	}

	/**
	 * Partitions with sfdisk, which leaves telling the kernel to partx: a mounted partition
	 * blocks a re-read. Sizes are in 512-byte sectors.
	 */
	static void partition(String script, String device, String... options) throws IOException {
		var args = new ArrayList<>(List.of("sfdisk", "-q", "--no-reread", "--no-tell-kernel", device));
		args.addAll(1, List.of(options));
		Commands.run(script, args.toArray(new String[0]));
		OS.runSudoCommand("partx", "-u", device);
		OS.runCommand("udevadm", "settle");
	}

	class LoopVolume implements Volume {
		final Path p;
		final VolumeGroup vg;
		
		public LoopVolume(Path p, VolumeGroup vg) {
			this.p = p;
			this.vg = vg;
		}
		
		@Override
		public VolumeGroup getGroup() {
			return vg;
		}

		@Override
		public String getUuid() {
			try {
				// The partition's own GPT UUID, so it stays the same from call to call.
				return Commands.output("lsblk", "-dno", "PARTUUID", p.toString()).trim();
			} catch (IOException ioe) {
				throw new UncheckedIOException(ioe);
			}
		}

		@Override
		public String getName() {
			return p.getFileName().toString();
		}

		@Override
		public long getSize() {
			try {
				return Long.parseLong(sysfs("size")) * 512;
			} catch (IOException e) {
				return 0;
			}
		}

		String sysfs(String attribute) throws IOException {
			return Files.readString(Paths.get("/sys/class/block", p.toRealPath().getFileName().toString(), attribute)).trim();
		}

		@Override
		public Path getPath() {
			return p;
		}

		@Override
		public void remove(Progress progress) throws IOException {
			var device = "/dev/" + vg.getName();
			var number = sysfs("partition");
			// Let udev finish probing the partition, or the kernel refuses to drop it as busy.
			OS.runCommand("udevadm", "settle");
			OS.runSudoCommand("partx", "-d", "--nr", number, device);
			OS.runSudoCommand("sfdisk", "-q", "--no-reread", "--no-tell-kernel", "--delete", device, number);
			OS.runCommand("udevadm", "settle");
		}

		@Override
		public void increaseSpace(long amount) throws IOException {
			increaseSpaceTo(getSize() + amount);
		}

		@Override
		public void increaseSpaceTo(long size) throws IOException {
			var part = p.toRealPath().toString();
			partition(String.format(",%d%n", (size + 511) / 512), "/dev/" + vg.getName(), "-N", sysfs("partition"));
			// resize2fs grows an unmounted file system only once it is checked.
			if (!Files.readString(Paths.get("/proc/mounts")).contains(part + " ")) {
				OS.runSudoCommand("e2fsck", "-f", "-p", part);
			}
			OS.runSudoCommand("resize2fs", part);
		}
		
	}

	
	class LoopDevice implements VolumeGroup {
		private final Path file;
		private final Path loop;
		
		LoopDevice(Path loop, Path file) {
			this.file = file;
			this.loop = loop;
		}

		@Override
		public String getName() {
			return loop.getFileName().toString();
		}

		@Override
		public long getSize() {
			try {
				// Size is that of the backing file, or 0 if it cannot be read.
				return Files.size(file);
			} catch (IOException e) {
				return 0;
			}
		}

		@Override
		public List<Volume> getVolumes() {
			var volumes = new ArrayList<Volume>();
			// Volumes are named partitions, linked by name to, for example, loop0p1; the trailing p
			// keeps loop1 from picking up loop10p1.
			try(var strm = Files.newDirectoryStream(Paths.get("/dev/disk/by-partlabel"), entry -> { 
				return Files.exists(entry) && entry.toRealPath().getFileName().toString().startsWith(getName() + "p");
			})) {
				for(var p : strm) {
					volumes.add(new LoopVolume(p, this));
				}
				return volumes;
			}
			catch(NoSuchFileException nsfe) {
				// No partition is named yet.
				return volumes;
			}
			catch(IOException ioe) {
				// This override declares no checked exception, so an I/O failure surfaces
				// unchecked.
				throw new UncheckedIOException(ioe);
			}
		}

		@Override
		public Path getPath() {
			// This is the backing file, not the /dev loop node that getName names.
			return file;
		}

		@Override
		public long getFree() {
			var t = getSize();
			for(var v : getVolumes())
				t -= v.getSize();
			return Math.max(0, t);
		}

		@Override
		public UndoableResult<Volume> createVolume(long size, String name, Progress progress) throws IOException {
			var device = "/dev/" + getName();
			var table = "--append";
			try {
				OS.runSudoCommand(true, "sfdisk", "-d", device);
			} catch (IOException ioe) {
				// No partition table yet: the first partition comes with one. An interrupted
				// check says nothing of the table, and a new one would drop the other volumes.
				if (ioe.getCause() instanceof InterruptedException)
					throw ioe;
				table = "--label=gpt";
			}
			partition(String.format("size=%d, name=%s%n", (size + 511) / 512, name), device, table);
			var volume = new LoopVolume(Paths.get("/dev/disk/by-partlabel", name), this);
			return UndoableResult.of(volume, () -> volume.remove(progress));
		}	
	}


}

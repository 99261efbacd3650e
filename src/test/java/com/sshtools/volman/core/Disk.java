/*
 * Tests use this to get a throwaway volume group. close undoes it in reverse: first every volume
 * is removed, then the loop device is detached, then the image file is deleted.
 */
package com.sshtools.volman.core;

import com.sshtools.sequins.Progress;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A sparse disk image attached as a loop device for one test, detached and removed by close.
 */
class Disk implements AutoCloseable {

	/**
	 * Math.random() * 600 lies in [0, 600), so the name runs from loop300 to loop899.
	 */
	final String name = "loop" + (300 + (int) (Math.random() * 600));
	final VolumeGroup group;
	private final Path image;

	Disk(ManagerContext context, long size) throws IOException {
		image = Files.createTempFile("disk", ".img");
		try (var file = new RandomAccessFile(image.toFile(), "rw")) {
			// Sets the file length without writing any data.
			file.setLength(size);
		}
		context.getStorageProvider().createVolumeGroup(name, image.toString(), Progress.sink());
		// Looked up by name after creation, because createVolumeGroup's result is not used.
		group = context.getStorageProvider().getVolumeGroup(name);
	}

	@Override
	public void close() throws IOException {
		for (var volume : group.getVolumes()) {
			volume.remove(Progress.sink());
		}
		// Runs losetup without sudo, unlike Spaces.
		OS.runCommand("losetup", "-d", "/dev/" + name);
		Files.delete(image);
	}
}

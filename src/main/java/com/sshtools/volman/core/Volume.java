/*
 * Represents one volume of a group, reached through its block device path, which can be removed or
 * grown.
 */
package com.sshtools.volman.core;

import com.sshtools.sequins.Progress;

import java.io.IOException;
import java.nio.file.Path;

public interface Volume {

	VolumeGroup getGroup();

	String getUuid();

	String getName();

	long getSize();

	/**
	 * The block device.
	 */
	Path getPath();

	void remove(Progress progress) throws IOException;

	/**
	 * Grows the volume and the file system on it.
	 */
	void increaseSpace(long amount) throws IOException;

	/**
	 * Sets a total size, where increaseSpace adds to it. A 32 MiB volume grown by 16 MiB is 48
	 * MiB; increaseSpaceTo 64 MiB then makes it 64 MiB.
	 */
	void increaseSpaceTo(long size) throws IOException;
}

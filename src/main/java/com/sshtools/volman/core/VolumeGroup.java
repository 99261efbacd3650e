/*
 * Describes a group of volumes with its total and free space. createVolume takes space from the
 * group, and its undo returns it.
 */
package com.sshtools.volman.core;

import com.sshtools.sequins.Progress;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

public interface VolumeGroup {

	String getName();

	long getSize();

	long getFree();

	List<Volume> getVolumes();

	Path getPath();

	/**
	 * The result's undo removes the volume again.
	 */
	UndoableResult<Volume> createVolume(long size, String name, Progress progress) throws IOException;
}

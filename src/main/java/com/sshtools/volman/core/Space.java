/*
 * Describes one space as callers see it, keyed by a UUID taken from its volume's name.
 */
package com.sshtools.volman.core;

import java.nio.file.Path;
import java.util.UUID;

public interface Space {

	/**
	 * The UUID of a space whose volume name is not a UUID.
	 */
	UUID ZERO_UUID = new UUID(0, 0);

	UUID getUUID();

	String getLabel();

	long getSize();

	long getFree();

	Volume getVolume();

	/**
	 * The mount point.
	 */
	Path getPath();

	boolean isMounted();

	boolean isShared();
}

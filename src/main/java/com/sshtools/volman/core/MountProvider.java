/*
 * Describes how a volume's file system is made, mounted, unmounted and measured. format and mount
 * each return an UndoableResult, so a caller can reverse them if a later step fails.
 */
package com.sshtools.volman.core;

import java.io.IOException;
import java.util.Optional;

public interface MountProvider extends Component {

	/**
	 * The result's value is the type used, and its undo wipes the file system.
	 */
	UndoableResult<FileSystemType> format(Volume volume, Optional<FileSystemType> type, String label, String uuid)
			throws IOException;

	/**
	 * Mounts under the mounts root, owned by the uid owner. The result's undo unmounts.
	 */
	UndoableResult<Void> mount(Volume volume, Optional<FileSystemType> type, long owner) throws IOException;

	void unmount(Volume volume, boolean force) throws IOException;

	boolean isMounted(Volume volume);

	String getLabel(Volume volume) throws IOException;

	/**
	 * Size and free space of a mounted file system.
	 */
	long getSize(Volume volume) throws IOException;

	/**
	 * Like getSize, this needs the volume mounted.
	 */
	long getFree(Volume volume) throws IOException;
}

/*
 * Publishes a mounted path over a network protocol, reports whether it is shared, and withdraws
 * it.
 */
package com.sshtools.volman.core;

import java.io.IOException;
import java.nio.file.Path;

public interface ShareProvider extends Component {

	/**
	 * The result's undo unshares the path.
	 */
	UndoableResult<Void> share(String name, Path path) throws IOException;

	void unshare(Path path) throws IOException;

	boolean isShared(Path path);
}

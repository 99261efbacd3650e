/*
 * Shares paths as Samba usershares through net usershare add, delete and info. A share is found
 * again by its path, not its name. shareOf scans the info output for the [name] header that comes
 * before a matching path line, so unshare and isShared need only the path. The share name is the
 * given name with -share appended.
 */
package com.sshtools.volman.core.impl;

import com.sshtools.volman.core.OS;
import com.sshtools.volman.core.ShareProvider;
import com.sshtools.volman.core.UndoableResult;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Optional;

public class BasicLinuxSambaShareProvider implements ShareProvider {

	@Override
	public UndoableResult<Void> share(String name, Path path) throws IOException {
		// Samba refuses a share named as a system user, and the name is the space's user's.
		// S-1-1-0 is everyone, given full access without a name lookup, which needs smbd.
		OS.runSudoCommand("net", "usershare", "add", name + "-share", path.toString(), "", "S-1-1-0:F", "guest_ok=n");
		return UndoableResult.of(null, () -> unshare(path));
	}

	@Override
	public void unshare(Path path) throws IOException {
		var name = shareOf(path);
		// A path with no usershare is left alone, so unshare on an unshared path does nothing.
		if (name.isPresent()) {
			OS.runSudoCommand("net", "usershare", "delete", name.get());
		}
	}

	@Override
	public boolean isShared(Path path) {
		try {
			return shareOf(path).isPresent();
		} catch (IOException ioe) {
			// Wrapped because the interface method declares no checked exception.
			throw new UncheckedIOException(ioe);
		}
	}

	/**
	 * The info lists each share as a line [name], then lines key=value, among them path.
	 */
	private Optional<String> shareOf(Path path) throws IOException {
		// Holds the header most recently seen, so a path line is matched to the section it belongs
		// to.
		String name = null;
		for (var line : Commands.output("net", "usershare", "info").split("\n")) {
			if (line.startsWith("[")) {
				// Strips the brackets, so [abc-share] gives abc-share.
				name = line.substring(1, line.length() - 1);
			} else if (line.equals("path=" + path)) {
				return Optional.of(name);
			}
		}
		return Optional.empty();
	}

	@Override
	public String toString() {
		// This name is what the share provider list prints, as in [NFS, Samba].
		return "Samba";
	}
}

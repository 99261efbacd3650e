/*
 * Shares paths over NFS by calling exportfs, which adds or removes an export open to every host.
 * Checks read the etab file, where each exported path starts a line. Exports are keyed only by
 * path.
 */
package com.sshtools.volman.core.impl;

import com.sshtools.volman.core.OS;
import com.sshtools.volman.core.ShareProvider;
import com.sshtools.volman.core.UndoableResult;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class BasicLinuxNFSShareProvider implements ShareProvider {

	@Override
	public UndoableResult<Void> share(String name, Path path) throws IOException {
		// The client pattern * admits any host. rw allows writes, and no_subtree_check turns off
		// subtree checking.
		OS.runSudoCommand("exportfs", "-o", "rw,no_subtree_check", "*:" + path);
		return UndoableResult.of(null, () -> unshare(path));
	}

	@Override
	public void unshare(Path path) throws IOException {
		// -u takes a client:path pair, so the * here has to match the one share used.
		OS.runSudoCommand("exportfs", "-u", "*:" + path);
	}

	@Override
	public boolean isShared(Path path) {
		// Each line of etab is an exported path, white space and its clients.
		var etab = Paths.get("/var/lib/nfs/etab");
		try {
			// A missing etab counts as nothing shared rather than an error.
			return Files.exists(etab) && Files.readAllLines(etab).stream().anyMatch(l -> l.split("\\s")[0].equals(path.toString()));
		} catch (IOException ioe) {
			throw new UncheckedIOException(ioe);
		}
	}

	@Override
	public String toString() {
		// This name is what context.getShareProviders().toString() shows, as in [NFS, Samba].
		return "NFS";
	}
}

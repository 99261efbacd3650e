/*
 * Manages space users with useradd and userdel run through sudo, and finds them in the getent
 * passwd listing.
 */
package com.sshtools.volman.core.impl;

import com.sshtools.volman.core.OS;
import com.sshtools.volman.core.UndoableResult;
import com.sshtools.volman.core.UserProvider;
import com.sshtools.volman.core.Volume;

import java.io.IOException;
import java.util.Optional;

public class BasicLinuxUserProvider implements UserProvider {

	@Override
	public UndoableResult<Long> add(String username, Volume volume) throws IOException {
		// A system account with no home directory and a nologin shell. It can own a mount point
		// but cannot log in.
		OS.runSudoCommand("useradd", "--system", "--no-create-home", "--shell", "/usr/sbin/nologin", username);
		// A passwd entry is name:password:uid:...
		var uid = Long.parseLong(entry(username).orElseThrow(() -> new IOException("No user " + username))[2]);
		return UndoableResult.of(uid, () -> delete(username));
	}

	@Override
	public boolean isUserExists(String username) throws IOException {
		return entry(username).isPresent();
	}

	@Override
	public void delete(String username) throws IOException {
		OS.runSudoCommand("userdel", username);
	}

	private Optional<String[]> entry(String username) throws IOException {
		// The whole passwd database is listed and the first entry whose name field equals username
		// is kept.
		return Commands.output("getent", "passwd").lines().map(l -> l.split(":")).filter(e -> e[0].equals(username))
				.findFirst();
	}
}

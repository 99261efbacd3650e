/*
 * Creates, checks and deletes the system user whose uid owns a mounted space.
 */
package com.sshtools.volman.core;

import java.io.IOException;
import java.math.BigInteger;
import java.util.UUID;

public interface UserProvider extends Component {

	/**
	 * A Linux user name starts with a letter and has at most 32 characters: the UUID's 128 bits
	 * in base 36 take at most 25.
	 */
	static String uuidToUsername(UUID uuid) {
		// The hex digits form one 128-bit number. For a UUID that is all zeros except a final 23,
		// that number is 35, which is z in base 36, so the name is sz. Leading zeros vanish, so
		// names vary in length.
		return "s" + new BigInteger(uuid.toString().replace("-", ""), 16).toString(36);
	}

	/**
	 * The result's value is the new user's uid, and its undo deletes the user.
	 */
	UndoableResult<Long> add(String username, Volume volume) throws IOException;

	boolean isUserExists(String username) throws IOException;

	void delete(String username) throws IOException;
}

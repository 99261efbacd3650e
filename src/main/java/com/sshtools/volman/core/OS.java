/*
 * Runs external commands synchronously, optionally through sudo, and turns a non-zero exit status
 * or an interrupted wait into an IOException.
 */
package com.sshtools.volman.core;

import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.util.ArrayList;
import java.util.Arrays;

public class OS {

	public static void runCommand(String... args) throws IOException {
		runCommand(false, args);
	}

	public static void runSudoCommand(String... args) throws IOException {
		runSudoCommand(false, args);
	}

	public static void runSudoCommand(boolean silent, String... args) throws IOException {
		var l = new ArrayList<String>(Arrays.asList(args));
		// sudo is prepended only when the JVM's user.name is not root.
		if (!System.getProperty("user.name").equals("root"))
			l.add(0, "sudo");

		runCommand(silent, l.toArray(new String[0]));
	}

	public static void runCommand(boolean silent, String... args) throws IOException {
		var b = new ProcessBuilder(args);
		// In silent mode stdout and stderr are discarded; otherwise they go to this JVM's own
		// streams, as stdin always does.
		b.redirectError(silent ? Redirect.DISCARD : Redirect.INHERIT);
		b.redirectOutput(silent ? Redirect.DISCARD : Redirect.INHERIT);
		b.redirectInput(Redirect.INHERIT);
		var p = b.start();
		try {
			if (p.waitFor() != 0) {
				throw new IOException(String.format("Command failed. Exit code %d", p.exitValue()));
			}
		} catch (InterruptedException ie) {
			throw new IOException("Interrupted.", ie);
		}
	}
}

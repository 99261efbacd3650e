/*
 * Both public helpers go through run: output sends no input, and isInstalled only checks for an
 * executable file.
 */
package com.sshtools.volman.core.impl;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * Runs a command whose input is given or whose output is read, through sudo unless root, as
 * OS does.
 */
class Commands {

	/**
	 * Sends empty input and returns standard output as UTF-8 text.
	 */
	static String output(String... args) throws IOException {
		return run("", args);
	}

	static String run(String input, String... args) throws IOException {
		// Prefixes sudo unless the JVM runs as root. Standard error goes to the JVM's own, so it
		// never mixes with the returned text.
		var p = new ProcessBuilder(System.getProperty("user.name").equals("root") ? args
				: Stream.concat(Stream.of("sudo"), Stream.of(args)).toArray(String[]::new)).
					redirectError(ProcessBuilder.Redirect.INHERIT).
					start();
		// Closing standard input after writing lets the command see end of input.
		try (var out = p.getOutputStream()) {
			out.write(input.getBytes(StandardCharsets.UTF_8));
		}
		// All output is read before waitFor, so a child that fills its output pipe cannot block
		// while the JVM waits.
		var text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		try {
			// A nonzero exit throws with the exit code, and the output read so far is dropped.
			if (p.waitFor() != 0) {
				throw new IOException(String.format("Command failed. Exit code %d", p.exitValue()));
			}
		} catch (InterruptedException ie) {
			// An interrupted wait surfaces as IOException. SpaceManagerTest relies on this when it
			// interrupts creation.
			throw new IOException("Interrupted.", ie);
		}
		return text;
	}

	/**
	 * Whether a tool is on the path or in /usr/sbin, where a user's path may not reach.
	 */
	static boolean isInstalled(String tool) {
		// Each PATH entry is tried, and /usr/sbin is tried last.
		return Stream.concat(Stream.of(System.getenv("PATH").split(":")), Stream.of("/usr/sbin"))
				.anyMatch(dir -> Files.isExecutable(Paths.get(dir, tool)));
	}
}

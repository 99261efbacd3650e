/*
 * Declares progress reporting with nested jobs; sink() discards every message and job.
 */
package com.sshtools.sequins;

/**
 * Stand-in for the progress-reporting library's Progress: only the members this project calls.
 * A job reports messages and opens nested jobs; patterns take {0}-style arguments.
 */
public interface Progress extends AutoCloseable {

	enum Level {
		INFO, WARNING
	}

	void message(Level level, String pattern, Object... args);

	Progress newJob(String pattern, Object... args);

	@Override
	void close();

	/** A progress that reports nowhere. */
	static Progress sink() {
		return new Progress() {
			@Override
			public void message(Level level, String pattern, Object... args) {
			}

			@Override
			public Progress newJob(String pattern, Object... args) {
				return this;
			}

			@Override
			public void close() {
			}
		};
	}
}

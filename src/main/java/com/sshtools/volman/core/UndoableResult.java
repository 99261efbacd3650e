/*
 * Pairs a step's value with a callback that reverses the step, so finished steps can be rolled
 * back when a later one fails.
 */
package com.sshtools.volman.core;

import java.io.IOException;

/**
 * The result of a step, and how to take that step back.
 */
public interface UndoableResult<T> {

	interface Undo {
		void undo() throws IOException;
	}

	T getValue();

	void undo() throws IOException;

	/**
	 * Gives a null value with an undo that does nothing.
	 */
	static <T> UndoableResult<T> defaultResult() {
		return of(null, () -> {
		});
	}

	/**
	 * Each call to undo runs the callback again; nothing guards against running it twice.
	 */
	static <T> UndoableResult<T> of(T value, Undo undo) {
		return new UndoableResult<T>() {
			@Override
			public T getValue() {
				return value;
			}

			@Override
			public void undo() throws IOException {
				undo.undo();
			}
		};
	}
}

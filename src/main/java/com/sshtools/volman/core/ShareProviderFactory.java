/*
 * Creates share providers. The context skips any factory whose isSupported is false.
 */
package com.sshtools.volman.core;

public interface ShareProviderFactory {

	ShareProvider create();

	/**
	 * Whether the tool that shares is installed.
	 */
	boolean isSupported();
}

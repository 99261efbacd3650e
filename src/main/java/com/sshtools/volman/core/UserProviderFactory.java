/*
 * Creates user providers. getUserProvider returns the last one loaded.
 */
package com.sshtools.volman.core;

public interface UserProviderFactory {

	UserProvider create();
}

/*
 * Creates mount providers, which DefaultManagerContext finds through ServiceLoader.
 */
package com.sshtools.volman.core;

public interface MountProviderFactory {

	MountProvider create();
}

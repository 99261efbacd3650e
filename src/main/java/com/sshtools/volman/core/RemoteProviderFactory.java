package com.sshtools.volman.core;

/**
 * Nothing creates remote providers yet.
 */
public interface RemoteProviderFactory {
}

/*
 * Creates storage providers. getStorageProvider returns the last one loaded.
 */
package com.sshtools.volman.core;

public interface StorageProviderFactory {

	StorageProvider create();
}

/*
 * Lets providers reach one another and the mounts root. Single getters pick one provider per kind,
 * while lists give all.
 */
package com.sshtools.volman.core;

import java.nio.file.Path;
import java.util.List;

public interface ManagerContext {

	List<StorageProvider> getStorageProviders();

	/**
	 * The provider that spaces are created on.
	 */
	StorageProvider getStorageProvider();

	MountProvider getMountProvider();

	UserProvider getUserProvider();

	/**
	 * Only the supported ones.
	 */
	List<ShareProvider> getShareProviders();

	ShareProvider getShareProvider();

	Path getMountsRoot();
}

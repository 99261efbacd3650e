/*
 * Supplies the loop-device storage provider. Whichever storage factory ServiceLoader yields last
 * becomes getStorageProvider's choice.
 */
package com.sshtools.volman.core.impl;

import com.sshtools.volman.core.StorageProvider;
import com.sshtools.volman.core.StorageProviderFactory;

public class LoopDeviceLinuxStorageProviderFactory implements StorageProviderFactory {

	@Override
	public StorageProvider create() {
		return new LoopDeviceLinuxStorageProvider();
	}
}

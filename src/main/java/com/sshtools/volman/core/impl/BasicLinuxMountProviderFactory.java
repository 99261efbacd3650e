/*
 * Supplies the mount provider. Unlike share factories, it has no support check.
 */
package com.sshtools.volman.core.impl;

import com.sshtools.volman.core.MountProvider;
import com.sshtools.volman.core.MountProviderFactory;

public class BasicLinuxMountProviderFactory implements MountProviderFactory {

	@Override
	public MountProvider create() {
		return new BasicLinuxMountProvider();
	}
}

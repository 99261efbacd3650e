/*
 * Offers NFS sharing only where exportfs is executable on PATH or in /usr/sbin. Otherwise the
 * context leaves NFS out entirely.
 */
package com.sshtools.volman.core.impl;

import com.sshtools.volman.core.ShareProvider;
import com.sshtools.volman.core.ShareProviderFactory;

public class BasicLinuxNFSShareProviderFactory implements ShareProviderFactory {

	@Override
	public ShareProvider create() {
		return new BasicLinuxNFSShareProvider();
	}

	@Override
	public boolean isSupported() {
		return Commands.isInstalled("exportfs");
	}
}

/*
 * Offers Samba sharing only where the net tool is executable on PATH or in /usr/sbin.
 */
package com.sshtools.volman.core.impl;

import com.sshtools.volman.core.ShareProvider;
import com.sshtools.volman.core.ShareProviderFactory;

public class BasicLinuxSambaShareProviderFactory implements ShareProviderFactory {

	@Override
	public ShareProvider create() {
		return new BasicLinuxSambaShareProvider();
	}

	@Override
	public boolean isSupported() {
		return Commands.isInstalled("net");
	}
}

package com.sshtools.volman.core.impl;

import com.sshtools.volman.core.UserProvider;
import com.sshtools.volman.core.UserProviderFactory;

/**
 * Supplies the user provider to the context's ServiceLoader scan.
 */
public class BasicLinuxUserProviderFactory implements UserProviderFactory {

	@Override
	public UserProvider create() {
		return new BasicLinuxUserProvider();
	}
}

/**
 * Declares the module, exports its single package and passes the JSON and progress libraries on to
 * modules that read it. It looks up five kinds of provider factory through ServiceLoader and
 * supplies Linux implementations for four of them.
 */
module com.sshtools.volman.core {
	exports com.sshtools.volman.core;
	requires transitive java.json;
	requires transitive com.sshtools.sequins;
	uses com.sshtools.volman.core.StorageProviderFactory;
	uses com.sshtools.volman.core.UserProviderFactory;
	uses com.sshtools.volman.core.MountProviderFactory;
	uses com.sshtools.volman.core.ShareProviderFactory;
	// Remote provider factories are looked up, but this module supplies none.
	uses com.sshtools.volman.core.RemoteProviderFactory;
	provides com.sshtools.volman.core.StorageProviderFactory with com.sshtools.volman.core.impl.BasicLinuxStorageProviderFactory, com.sshtools.volman.core.impl.LoopDeviceLinuxStorageProviderFactory;
	provides com.sshtools.volman.core.UserProviderFactory with com.sshtools.volman.core.impl.BasicLinuxUserProviderFactory;
	provides com.sshtools.volman.core.ShareProviderFactory with com.sshtools.volman.core.impl.BasicLinuxNFSShareProviderFactory, com.sshtools.volman.core.impl.BasicLinuxSambaShareProviderFactory;
	provides com.sshtools.volman.core.MountProviderFactory with com.sshtools.volman.core.impl.BasicLinuxMountProviderFactory;
}

/*
 * Fills the provider lists in a fixed order: storage, user, mount, then share. Only after all four
 * exist does it call init on every provider, in that same load order, so any provider's init may
 * ask the context for providers of another kind. Share factories are kept only when isSupported is
 * true; all other factories are taken as found.
 */
package com.sshtools.volman.core;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.json.JsonObject;

/**
 * Loads each kind of factory with ServiceLoader, creates a provider from each and initialises it.
 * Where one provider is asked for, it is the one loaded last.
 */
public class DefaultManagerContext implements ManagerContext {

	private final Path mountsRoot;
	/**
	 * Every created provider in load order, so init reaches each exactly once.
	 */
	private final List<Component> all = new ArrayList<>();
	private final List<StorageProvider> storageProviders;
	private final List<UserProvider> userProviders;
	private final List<MountProvider> mountProviders;
	private final List<ShareProvider> shareProviders;

	public DefaultManagerContext(Path mountsRoot, JsonObject configuration) {
		this.mountsRoot = mountsRoot;
		storageProviders = load(StorageProviderFactory.class, f -> true, StorageProviderFactory::create);
		userProviders = load(UserProviderFactory.class, f -> true, UserProviderFactory::create);
		mountProviders = load(MountProviderFactory.class, f -> true, MountProviderFactory::create);
		shareProviders = load(ShareProviderFactory.class, ShareProviderFactory::isSupported,
				ShareProviderFactory::create);
		// This must come after all four assignments: the lists are final fields that are still
		// null while load runs, so an init that called a getter any earlier would fail.
		for (var c : all) {
			c.init(this, configuration);
		}
	}

	/**
	 * Instantiates each registered factory through ServiceLoader.stream, drops those the predicate
	 * rejects, and turns the rest into providers with create. The result is both returned and
	 * appended to all.
	 */
	private <F, P extends Component> List<P> load(Class<F> type, Predicate<F> supported, Function<F, P> create) {
		var l = ServiceLoader.load(type).stream().map(ServiceLoader.Provider::get).filter(supported).map(create)
				.collect(Collectors.toList());
		all.addAll(l);
		return l;
	}

	/**
	 * On an empty list this is get(-1), which throws IndexOutOfBoundsException. Only
	 * getShareProvider checks for that first and throws a clearer error.
	 */
	private static <P> P last(List<P> providers) {
		return providers.get(providers.size() - 1);
	}

	@Override
	public List<StorageProvider> getStorageProviders() {
		return storageProviders;
	}

	@Override
	public StorageProvider getStorageProvider() {
		return last(storageProviders);
	}

	@Override
	public MountProvider getMountProvider() {
		return last(mountProviders);
	}

	@Override
	public UserProvider getUserProvider() {
		return last(userProviders);
	}

	@Override
	public List<ShareProvider> getShareProviders() {
		return shareProviders;
	}

	@Override
	public ShareProvider getShareProvider() {
		if (shareProviders.isEmpty()) {
			throw new UnsupportedOperationException("No supported sharing mechanism found.");
		}
		return last(shareProviders);
	}

	@Override
	public Path getMountsRoot() {
		return mountsRoot;
	}
}

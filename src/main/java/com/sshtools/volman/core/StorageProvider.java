/*
 * Describes a storage backend as a list of volume groups, with totals and name lookups computed
 * from that list.
 */
package com.sshtools.volman.core;

import com.sshtools.sequins.Progress;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public interface StorageProvider extends Component {

	default long getSize() {
		var sz = 0L;
		try {
			// The total is the sum over all groups, so groups of 10 and 20 give 30. Any
			// IOException, even after some groups were added, makes the result 0, and getFree
			// behaves the same way.
			for (var vg : getVolumeGroups()) {
				sz += vg.getSize();
			}
		} catch (IOException e) {
			sz = 0;
		}
		return sz;
	}

	default long getFree() {
		var sz = 0L;
		try {
			for (var vg : getVolumeGroups()) {
				sz += vg.getFree();
			}
		} catch (IOException e) {
			sz = 0;
		}
		return sz;
	}

	List<VolumeGroup> getVolumeGroups() throws IOException;

	default VolumeGroup getVolumeGroup(String name) throws IOException {
		for (VolumeGroup vg : getVolumeGroups()) {
			if (vg.getName().equals(name)) {
				return vg;
			}
		}
		throw new FileNotFoundException(String.format("No such volume group %s.", name));
	}

	/**
	 * Create a volume group.
	 * 
	 * @param name
	 * @param path - path to disk
	 * @param progress
	 */
	default void createVolumeGroup(String name, String path, Progress progress) {
		// Providers that cannot create volume groups keep this default and throw
		// UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}
}

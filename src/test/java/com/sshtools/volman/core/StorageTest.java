/*
 * Checks storage providers: the first one lists real disks on the machine, and a group on an
 * attached 100 MiB image hands out and takes back volumes with exact sizes.
 */
package com.sshtools.volman.core;

import static com.sshtools.sequins.Progress.sink;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.json.JsonValue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StorageTest {

	@TempDir
	Path root;

	@Test
	void listsDisks() throws IOException {
		// Index 0 of the storage list is expected to see the machine's real disks.
		var basic = new DefaultManagerContext(root, JsonValue.EMPTY_JSON_OBJECT).getStorageProviders().get(0);
		assertFalse(basic.getVolumeGroups().isEmpty());
		assertTrue(basic.getVolumeGroups().stream().allMatch(d -> Files.exists(d.getPath())));
		assertTrue(basic.getSize() > 0);
		// An unknown group name fails with FileNotFoundException.
		assertThrows(FileNotFoundException.class, () -> basic.getVolumeGroup("nosuch"));
	}

	@Test
	void makesListsAndRemovesVolumesOnAnAttachedImage() throws IOException {
		var context = new DefaultManagerContext(root, JsonValue.EMPTY_JSON_OBJECT);
		try (var disk = new Disk(context, 100 << 20)) {
			var group = disk.group;
			// A fresh group reports the whole image free: 100 << 20 is 104857600 bytes.
			assertEquals(100 << 20, context.getStorageProvider().getVolumeGroup(disk.name).getFree());
			var a = group.createVolume(20 << 20, UUID.randomUUID().toString(), sink()).getValue();
			var b = group.createVolume(30 << 20, UUID.randomUUID().toString(), sink());
			assertEquals(Set.of(a.getName() + " " + (20 << 20), b.getValue().getName() + " " + (30 << 20)),
					group.getVolumes().stream().map(v -> v.getName() + " " + v.getSize()).collect(Collectors.toSet()));
			// 100 minus 20 minus 30 leaves 50 MiB.
			assertEquals(50 << 20, group.getFree());
			// The volume's UUID is a partition UUID, so the by-partuuid link resolves to the same
			// device as the volume's path.
			assertEquals(a.getPath().toRealPath(), Path.of("/dev/disk/by-partuuid", a.getUuid()).toRealPath());

			// Removal works both through createVolume's undo and through Volume.remove, leaving
			// the group empty.
			b.undo();
			a.remove(sink());
			assertTrue(group.getVolumes().isEmpty());
		}
	}
}

/*
 * Runs the space manager against a fresh context and a 128 MiB attached image for each test. Tests
 * cover creation, listing, lookup by UUID text, growth, deletion, deletion after parts are already
 * gone, rollback of a failed creation, interrupts, and refusals. Teardown deletes only the spaces
 * on this test's disk, then closes the disk.
 */
package com.sshtools.volman.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sshtools.sequins.Progress;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.json.JsonValue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpaceManagerTest {

	@TempDir
	Path root;
	/**
	 * Rebuilt in attach for each test.
	 */
	ManagerContext context;
	/**
	 * One field per test instance, because JUnit creates a new instance for each test. It is
	 * initialised again in attach.
	 */
	SpaceManager manager = new DefaultSpaceManager();
	Disk disk;

	@BeforeEach
	void attach() throws IOException {
		context = new DefaultManagerContext(root, JsonValue.EMPTY_JSON_OBJECT);
		manager.init(context, JsonValue.EMPTY_JSON_OBJECT);
		disk = new Disk(context, 128 << 20);
	}

	/**
	 * Deletes only spaces found through spaces(), so spaces on other groups of the machine
	 * survive.
	 */
	@AfterEach
	void detach() throws IOException {
		for (var space : spaces()) {
			manager.deleteSpace(space.getUUID());
		}
		disk.close();
	}

	/**
	 * Keeps spaces whose volume lies in this test's group, which is named after the loop device.
	 */
	List<Space> spaces() throws IOException {
		return manager.getSpaces().stream().filter(s -> s.getVolume().getGroup().getName().equals(disk.name))
				.collect(Collectors.toList());
	}

	/**
	 * Makes a 32 MiB space with the given label on this disk. The manager chooses the UUID and
	 * file system type.
	 */
	Space create(String label) throws IOException {
		return manager.createSpace(Optional.of(disk.name), 32 << 20, Optional.empty(), Optional.of(label),
				Optional.empty());
	}

	@Test
	void createsASpace() throws IOException {
		var uuid = UUID.randomUUID();
		var space = manager.createSpace(Optional.of(disk.name), 32 << 20, Optional.of(uuid), Optional.of("Data"),
				Optional.of(FileSystemType.EXT3));
		assertEquals(uuid, space.getUUID());
		assertEquals("Data", space.getLabel());
		assertTrue(space.isMounted() && space.getSize() > 0);
		// The mount point is owned by the user whose name uuidToUsername derives from the space's
		// UUID.
		assertEquals(UserProvider.uuidToUsername(uuid), Files.getOwner(root.resolve(uuid.toString())).getName());
		// Every supported share provider must report the new space shared.
		for (var provider : context.getShareProviders()) {
			assertTrue(provider.isShared(space.getPath()));
		}
	}

	@Test
	void listsSpaces() throws IOException {
		var first = create("One");
		// No group is given. The expected set still holds both spaces under this disk's filter, so
		// here the manager must place the space on the attached image.
		var second = manager.createSpace(Optional.empty(), 16 << 20, Optional.empty(), Optional.empty(),
				Optional.empty());
		// An unlabelled space reports an empty label, hence the entry ending in a bare space.
		assertEquals(Set.of(first.getUUID() + " One", second.getUUID() + " "),
				spaces().stream().map(s -> s.getUUID() + " " + s.getLabel()).collect(Collectors.toSet()));
		assertTrue(spaces().stream().allMatch(s -> s.isMounted() && s.isShared() && s.getFree() > 0));
	}

	@Test
	void findsSpaces() throws IOException {
		var uuid = create("One").getUUID();
		create("Two");
		var text = uuid.toString();
		assertEquals(uuid, manager.getSpace(uuid).getUUID());
		// Matching ignores case, as an upper-cased eight-character prefix still finds exactly one
		// UUID.
		assertEquals(List.of(uuid), manager.matchUuids(text.substring(0, 8).toUpperCase()));
		// substring(24) is the last 12 hex digits, after the fourth hyphen at index 23, so a
		// suffix also matches.
		assertEquals(List.of(uuid), manager.matchUuids(text.substring(24)));
		// An empty pattern matches every space, so the two made here are included.
		assertTrue(manager.matchUuids("").size() >= 2);
		// An unknown UUID fails with FileNotFoundException rather than returning null.
		assertThrows(FileNotFoundException.class, () -> manager.getSpace(UUID.randomUUID()));
	}

	@Test
	void growsASpace() throws IOException {
		var space = create("Grow");
		// These machines cannot grow a mounted ext file system.
		context.getMountProvider().unmount(space.getVolume(), false);
		// 32 MiB plus 16 MiB is 48 MiB, or 50331648 bytes.
		manager.increaseSpace(space.getUUID(), 16 << 20);
		assertEquals(48 << 20, space.getVolume().getSize());
		manager.increaseSpaceTo(space.getUUID(), 64 << 20);
		assertEquals(64 << 20, space.getVolume().getSize());
		// Owner 0 is root. A size above 48 MiB shows the file system grew along with the volume.
		context.getMountProvider().mount(space.getVolume(), Optional.empty(), 0);
		assertTrue(space.getSize() > 48 << 20);
	}

	@Test
	void deletesASpace() throws IOException {
		var space = create("Gone");
		manager.deleteSpace(space.getUUID());
		assertTrue(spaces().isEmpty());
		assertFalse(context.getUserProvider().isUserExists(UserProvider.uuidToUsername(space.getUUID())));
		// Checks are made through the old Space object, whose path is gone too.
		assertFalse(space.isMounted() || Files.exists(space.getPath()));
		for (var provider : context.getShareProviders()) {
			assertFalse(provider.isShared(space.getPath()));
		}
	}

	@Test
	void deleteWarnsOfPartsAlreadyGoneAndRemovesTheRest() throws IOException {
		var space = create("Half");
		for (var provider : context.getShareProviders()) {
			provider.unshare(space.getPath());
		}
		context.getMountProvider().unmount(space.getVolume(), false);
		context.getUserProvider().delete(UserProvider.uuidToUsername(space.getUUID()));
		var warnings = new ArrayList<String>();
		// Collects warning patterns. newJob returns this, so messages from nested jobs land in the
		// same list.
		manager.deleteSpace(space.getUUID(), new Progress() {
			@Override
			public void message(Level level, String pattern, Object... args) {
				if (level == Level.WARNING) {
					warnings.add(pattern);
				}
			}

			@Override
			public Progress newJob(String pattern, Object... args) {
				return this;
			}

			@Override
			public void close() {
			}
		});
		// Exactly two warnings are expected, and the space is still fully removed.
		assertEquals(2, warnings.size());
		assertTrue(spaces().isEmpty());
	}

	@Test
	void aFailedStepUndoesTheFinishedOnes() throws IOException {
		var uuid = UUID.randomUUID();
		// Turns the mounts root into a plain file, so mkdir -p of a mount point under it fails
		// during creation.
		Files.delete(root);
		Files.createFile(root);
		try {
			assertThrows(IOException.class, () -> manager.createSpace(Optional.of(disk.name), 32 << 20,
					Optional.of(uuid), Optional.empty(), Optional.empty()));
		} finally {
			Files.delete(root);
		}
		// The volume and the user made before the failure must both be gone.
		assertTrue(disk.group.getVolumes().isEmpty());
		assertFalse(context.getUserProvider().isUserExists(UserProvider.uuidToUsername(uuid)));
	}

	@Test
	void anInterruptStopsCreationAndKeepsTheOtherSpaces() throws IOException {
		var kept = create("Kept");
		// With the flag set, Process.waitFor throws at once, which Commands reports as
		// IOException.
		Thread.currentThread().interrupt();
		assertThrows(IOException.class, () -> create("Other"));
		assertEquals(List.of(kept.getUUID()), spaces().stream().map(Space::getUUID).collect(Collectors.toList()));
	}

	@Test
	void makesNothingWithoutRoomOrGroup() throws IOException {
		// A request as large as the whole image fails, and so does one naming an unknown group.
		// Neither leaves a volume behind.
		assertThrows(IOException.class, () -> manager.createSpace(Optional.of(disk.name), 128 << 20,
				Optional.empty(), Optional.empty(), Optional.empty()));
		assertThrows(IOException.class, () -> manager.createSpace(Optional.of("nosuch"), 1 << 20,
				Optional.empty(), Optional.empty(), Optional.empty()));
		assertTrue(disk.group.getVolumes().isEmpty());
	}
}

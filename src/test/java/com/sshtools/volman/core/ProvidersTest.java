/*
 * Drives the providers directly on a 64 MiB image. It makes a 32 MiB volume named by a random
 * UUID, formats it ext3 and reads back the label, undoes that and reformats with the default type.
 * It then adds the space user, mounts, checks owner and sizes, and shares and unshares with every
 * supported share provider. Last it undoes the mount and the user. Each undo is checked by looking
 * at system state afterwards.
 */
package com.sshtools.volman.core;

import static com.sshtools.sequins.Progress.sink;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

import javax.json.JsonValue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProvidersTest {

	@TempDir
	Path root;

	@Test
	void formatsMountsSharesAndTakesEachStepBack() throws IOException {
		var context = new DefaultManagerContext(root, JsonValue.EMPTY_JSON_OBJECT);
		var mounts = context.getMountProvider();
		var users = context.getUserProvider();
		try (var disk = new Disk(context, 64 << 20)) {
			var uuid = UUID.randomUUID();
			var volume = disk.group.createVolume(32 << 20, uuid.toString(), sink()).getValue();
			var fs = mounts.format(volume, Optional.of(FileSystemType.EXT3), "three", uuid.toString());
			assertEquals(FileSystemType.EXT3, fs.getValue());
			assertEquals("three", mounts.getLabel(volume));
			fs.undo();
			// After wipefs no file system is left, so e2label fails.
			assertThrows(IOException.class, () -> mounts.getLabel(volume));
			// An empty type falls back to EXT4.
			assertEquals(FileSystemType.EXT4, mounts.format(volume, Optional.empty(), "four", uuid.toString()).getValue());

			var name = UserProvider.uuidToUsername(uuid);
			var user = users.add(name, volume);
			assertTrue(users.isUserExists(name));
			var mount = mounts.mount(volume, Optional.of(FileSystemType.EXT4), user.getValue());
			// The mount point is root/uuid because the volume's device file name is the UUID given
			// to createVolume.
			var path = root.resolve(uuid.toString());
			assertTrue(mounts.isMounted(volume));
			// The owner is checked by name, so the uid from add must map back to this user.
			assertEquals(name, Files.getOwner(path).getName());
			// A fresh file system already has metadata, so free space is below size but above
			// zero.
			assertTrue(mounts.getSize(volume) > mounts.getFree(volume) && mounts.getFree(volume) > 0);

			// Both exportfs and net have to be installed, and ServiceLoader has to yield NFS
			// before Samba.
			assertEquals("[NFS, Samba]", context.getShareProviders().toString());
			for (var provider : context.getShareProviders()) {
				var share = provider.share(name, path);
				assertTrue(provider.isShared(path));
				share.undo();
				assertFalse(provider.isShared(path));
			}

			mount.undo();
			assertFalse(mounts.isMounted(volume));
			assertFalse(Files.exists(path));
			// getSize refuses a volume that isMounted no longer finds.
			assertThrows(IOException.class, () -> mounts.getSize(volume));
			user.undo();
			assertFalse(users.isUserExists(name));
		}
	}
}

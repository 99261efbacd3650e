/*
 * Creates, lists, deletes and grows storage spaces, each a logical volume that is formatted, given
 * its own user, mounted under the context's mounts root and shared. createSpace runs these steps
 * in order, and when a step fails it undoes the earlier steps in reverse before rethrowing.
 * deleteSpace tears the steps down in the opposite order, logging a warning instead of failing
 * when a piece is absent. All work goes through the ManagerContext stored by init, so init must be
 * called first. Each public operation closes the Progress it is given when it ends.
 */
package com.sshtools.volman.core;

import static com.sshtools.sequins.Progress.Level.INFO;
import static com.sshtools.sequins.Progress.Level.WARNING;

import com.sshtools.sequins.Progress;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.json.JsonObject;

public class DefaultSpaceManager implements SpaceManager {

	/**
	 * Wraps one Volume and works out every other property on each call from that volume and the
	 * context's providers; the volume is its only field.
	 */
	class DefaultSpace implements Space {

		private Volume volume;

		DefaultSpace(Volume volume) {
			this.volume = volume;
		}

		@Override
		public UUID getUUID() {
			// The UUID is the last name element of the volume path. A name that does not parse as
			// a UUID yields ZERO_UUID rather than an exception, so every such volume reports that
			// same value.
			try {
				return UUID.fromString(getVolume().getPath().getFileName().toString());
			} catch (IllegalArgumentException iae) {
			}
			return ZERO_UUID;
		}

		@Override
		public String getLabel() {
			// Provider errors are swallowed here and in getSize and getFree: the label becomes
			// empty and sizes become 0, so a caller cannot tell a failure from a real empty value.
			try {
				return context.getMountProvider().getLabel(volume);
			} catch (IOException e) {
				return "";
			}
		}

		@Override
		public long getSize() {
			try {
				return context.getMountProvider().getSize(volume);
			} catch (IOException e) {
				return 0;
			}
		}

		@Override
		public long getFree() {
			try {
				return context.getMountProvider().getFree(volume);
			} catch (IOException e) {
				return 0;
			}
		}

		@Override
		public Volume getVolume() {
			return volume;
		}

		@Override
		public Path getPath() {
			// The mount point is built from getUUID, so a volume whose name is not a UUID maps to
			// the ZERO_UUID directory.
			return context.getMountsRoot().resolve(getUUID().toString());
		}

		@Override
		public boolean isMounted() {
			return context.getMountProvider().isMounted(volume);
		}

		@Override
		public boolean isShared() {
			// A share provider that throws UnsupportedOperationException is reported as not
			// shared.
			try {
				return context.getShareProvider().isShared(getPath());
			} catch (UnsupportedOperationException uoe) {
				return false;
			}
		}
	}

	private ManagerContext context;
	private FileSystemType fileSystemType;

	@Override
	public Space createSpace(Optional<String> volumeGroupName, long size, Optional<UUID> uuid, Optional<String> name,
			Optional<FileSystemType> fileSystemType, Progress progress) throws IOException {
		// Each step's UndoableResult is kept so that a later failure can roll it back. Each catch
		// undoes its own step and rethrows outward, so the outer catches undo the earlier steps in
		// turn; if createUser fails, the format is undone first and then the volume is removed.
		try {
			// Without a given UUID a random one is made; the same UUID names the volume, the user
			// and the mount point.
			var theUuid = uuid.orElse(UUID.randomUUID());
			var theLabel = name.orElse("");

			// Find the VG to create the LV on
			var vg = findSuitableVolumeGroup(volumeGroupName, size, progress);

			// Create the volume
			var volume = createVolume(size, theUuid, vg, progress);
			try {

				// Format the volume
				var fs = formatVolume(fileSystemType, theUuid, theLabel, volume.getValue(), progress);
				try {

					// Create the mount user
					var user = createUser(theUuid, volume.getValue(), progress);
					try {

						// Create the mount point
						var mount = createMount(Optional.of(fs.getValue()), theUuid, volume.getValue(), user.getValue(),
								progress);
						// The share's own undo result is dropped, because nothing after sharing
						// can fail inside this block.
						try {

							// Share the mount point
							createShare(theUuid, progress);

						} catch (RuntimeException | IOException ioe) {
							mount.undo();
							throw ioe;
						}
					} catch (RuntimeException | IOException ioe) {
						user.undo();
						throw ioe;
					}
				} catch (RuntimeException | IOException ioe) {
					fs.undo();
					throw ioe;
				}
			} catch (RuntimeException | IOException ioe) {
				volume.undo();
				throw ioe;
			}

			var space = new DefaultSpace(volume.getValue());
			progress.message(INFO, "Created Space {0}", space.getUUID().toString());
			return space;
		} finally {
			// Closing here finishes the caller's Progress whether creation succeeded or failed.
			progress.close();
		}
	}

	@Override
	public void init(ManagerContext context, JsonObject configuration) {
		// The context is the only thing kept from init, and every other method reads it.
		this.context = context;
	}

	@Override
	public List<Space> getSpaces() throws IOException {
		var l = new ArrayList<Space>();
		// Every volume in every group of every storage provider becomes a space, whether or not
		// createSpace made it.
		for (var prov : context.getStorageProviders()) {
			for (var vg : prov.getVolumeGroups()) {
				for (var vol : vg.getVolumes()) {
					l.add(new DefaultSpace(vol));
				}
			}
		}
		return l;
	}

	@Override
	public void deleteSpace(UUID uuid, Progress progress) throws IOException {
		try {
			// Get the space
			var space = getSpace(uuid);

			// Mount Point
			var mountPoint = space.getPath();

			// Unshare
			try (var j1 = progress.newJob("Unsharing")) {
				// Unsharing runs first, the reverse of createSpace, where sharing is the last
				// step. Only providers that report the mount point as shared are asked to unshare
				// it.
				var providers = context.getShareProviders();
				if (providers.isEmpty()) {
					j1.message(WARNING,
							"The space {0} was not shared to {1} (no supported sharing mechanism found).",
							space.getUUID(), mountPoint);
				} else {
					for (var sp : providers) {
						if (sp.isShared(mountPoint)) {
							try (var j2 = j1.newJob("Unsharing from {0}", sp)) {
								delay();
								sp.unshare(mountPoint);
							}
						}
					}
				}
			}

			// Unmount
			try (var j1 = progress.newJob("Unmounting")) {
				if (context.getMountProvider().isMounted(space.getVolume())) {
					delay();
					context.getMountProvider().unmount(space.getVolume(), true);
				} else {
					j1.message(WARNING, "The space {0} was not mounted.", uuid);
				}
			}

			// Mount user
			try (var j1 = progress.newJob("Removing user")) {
				// The username is derived from the UUID in the same way createUser derives it, so
				// the user made at creation is the one found here.
				var username = UserProvider.uuidToUsername(uuid);
				if (context.getUserProvider().isUserExists(username)) {
					delay();
					context.getUserProvider().delete(username);
				} else {
					j1.message(WARNING, "The user {0} did not exist.", username);
				}
			}

			// Volume
			try (var j1 = progress.newJob("Removing logical volume")) {
				// The volume is removed last, after it has been unshared and unmounted.
				space.getVolume().remove(j1);
			}

			progress.message(INFO, "Finished deleting space {0}", uuid);
		} finally {
			progress.close();
		}
	}

	@Override
	public void increaseSpace(UUID uuid, long amount, Progress progress) throws IOException {
		// Growth is handed entirely to the volume; the Progress is only closed, here and in
		// increaseSpaceTo.
		try {
			var space = getSpace(uuid);
			space.getVolume().increaseSpace(amount);
		} finally {
			progress.close();
		}
	}

	@Override
	public void increaseSpaceTo(UUID uuid, long size, Progress progress) throws IOException {
		try {
			var space = getSpace(uuid);
			space.getVolume().increaseSpaceTo(size);
		} finally {
			progress.close();
		}
	}

	public FileSystemType getFileSystemType() {
		return fileSystemType;
	}

	public void setFileSystemType(FileSystemType fileSystemType) {
		this.fileSystemType = fileSystemType;
	}

	private UndoableResult<Void> createMount(Optional<FileSystemType> type, UUID uuid, Volume volume, long owner,
			Progress progress) throws IOException {
		try (var p = progress.newJob("Mounting {0}", volume.getPath())) {
			// The mount provider's result is returned unchanged so that createSpace can undo the
			// mount.
			return context.getMountProvider().mount(volume, type, owner);
		}
	}

	private UndoableResult<Void> createShare(UUID uuid, Progress progress) throws IOException {
		// This is the same path that DefaultSpace.getPath gives for a volume named by this UUID.
		var mountPoint = context.getMountsRoot().resolve(uuid.toString());
		var name = UserProvider.uuidToUsername(uuid);
		try (var p = progress.newJob("Sharing {0} ({1})", mountPoint, name)) {
			var providers = context.getShareProviders();
			// With no share providers the space is still created, and only a warning is logged.
			if (providers.isEmpty()) {
				p.message(WARNING, "The space {0} was not shared (no supported sharing mechanism found).", uuid);
				return UndoableResult.defaultResult();
			} else {
				var res = new ArrayList<UndoableResult<Void>>();
				for (var sp : providers) {
					try (var p2 = p.newJob("Sharing using {0}", sp)) {
						delay();
						res.add(sp.share(name, mountPoint));
					}
				}

				// Reversing the list makes undo follow the opposite order to sharing: for
				// providers A then B, undo runs B and then A.
				Collections.reverse(res);

				return new UndoableResult<Void>() {

					@Override
					public Void getValue() {
						return null;
					}

					@Override
					public void undo() throws IOException {
						for (var u : res) {
							u.undo();
						}
					}
				};
			}
		}
	}

	private UndoableResult<Long> createUser(UUID uuid, Volume volume, Progress progress) throws IOException {
		var uname = UserProvider.uuidToUsername(uuid);
		try (var p = progress.newJob("Creating user {0}.", uname)) {
			delay();
			return context.getUserProvider().add(uname, volume);
		}
	}

	private UndoableResult<Volume> createVolume(long size, UUID uuid, VolumeGroup vg, Progress progress)
			throws IOException {
		try (var p = progress.newJob("Creating volume {0} of {1}", uuid, Formatters.formatSize(size))) {
			delay();
			// The UUID string is passed to the group here; DefaultSpace.getUUID later reads the
			// UUID back from the file name of the volume path.
			return vg.createVolume(size, uuid.toString(), p);
		}
	}

	private UndoableResult<FileSystemType> formatVolume(Optional<FileSystemType> type, UUID uuid, String name,
			Volume volume, Progress progress) throws IOException {
		// An empty type appears as DEFAULT in the job text and is passed on empty to the mount
		// provider.
		try (var p = progress.newJob("Formatting volume {0} as {1} and labelling it {2}", uuid,
				type.isEmpty() ? "DEFAULT" : type.get().name(), name)) {
			delay();
			return context.getMountProvider().format(volume, type, name, uuid.toString());
		}
	}

	private VolumeGroup findSuitableVolumeGroup(Optional<String> volumeGroupName, long size, Progress progress)
			throws IOException {
		try (var findVg = progress.newJob("Finding volume group with enough space.")) {
			// Only the single provider from getStorageProvider is searched, in its own order. The
			// first group that matches the name, when one is given, and has strictly more free
			// space than requested wins; a request of 10 GiB skips a group with exactly 10 GiB
			// free.
			for (var vg : context.getStorageProvider().getVolumeGroups()) {
				delay();
				if (!volumeGroupName.isEmpty() && !volumeGroupName.get().equals(vg.getName())) {
					continue;
				}
				if (size >= vg.getFree()) {
					continue;
				}
				return vg;
			}
		}
		// Reached when no group passes both checks, which includes a named group that does not
		// exist.
		throw new IOException("Not enough space on any volume groups.");
	}

	protected void delay() {
		try {
			// Each step sleeps for half a second first. An interrupt cuts the sleep short and sets
			// the thread's interrupt flag again so that callers can still see it.
			Thread.sleep(500);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}

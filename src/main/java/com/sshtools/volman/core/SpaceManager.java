/*
 * Defines the operations on spaces, where each overload without a Progress forwards to its
 * Progress form with Progress.sink(). Lookups by UUID are built on getSpaces, so every lookup
 * lists all spaces again.
 */
package com.sshtools.volman.core;

import com.sshtools.sequins.Progress;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

public interface SpaceManager extends Component {
	default Space createSpace(Optional<String> volumeGroupName, long size, Optional<UUID> uuid, Optional<String> name,
			Optional<FileSystemType> fileSystemType) throws IOException {
		return createSpace(volumeGroupName, size, uuid, name, fileSystemType, Progress.sink());
	}

	Space createSpace(Optional<String> volumeGroupName, long size, Optional<UUID> uuid, Optional<String> name,
			Optional<FileSystemType> fileSystemType, Progress progress) throws IOException;

	default void deleteSpace(UUID uuid) throws IOException {
		deleteSpace(uuid, Progress.sink());
	}

	void deleteSpace(UUID uuid, Progress progress) throws IOException;

	List<Space> getSpaces() throws IOException;

	default Space getSpace(UUID uuid) throws IOException {
		// This is a linear scan, and a missing UUID raises FileNotFoundException rather than
		// returning null.
		for (var space : getSpaces()) {
			if (space.getUUID().equals(uuid)) {
				return space;
			}
		}
		throw new FileNotFoundException(String.format("No space with UUID of %s.", uuid));
	}

	default List<UUID> matchUuids(String pattern) throws IOException {
		// The pattern is lowercased to match UUID.toString, which gives lowercase hex. It must
		// match as a prefix or a suffix: ABC matches a UUID that starts or ends with abc, but not
		// one that has it only in the middle.
		return getSpaces().stream().filter((s) -> {
			var pn = pattern.toLowerCase();
			var us = s.getUUID().toString();
			return us.startsWith(pn) || us.endsWith(pn);
		}).map((s) -> s.getUUID()).collect(Collectors.toList());
	}

	default void increaseSpace(UUID uuid, long amount) throws IOException {
		increaseSpace(uuid, amount, Progress.sink());
	}

	void increaseSpace(UUID uuid, long amount, Progress progress) throws IOException;

	default void increaseSpaceTo(UUID uuid, long size) throws IOException {
		increaseSpaceTo(uuid, size, Progress.sink());
	}

	void increaseSpaceTo(UUID uuid, long size, Progress progress) throws IOException;
}

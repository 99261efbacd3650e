/*
 * Walks a space manager through its whole cycle on the disk image named by the first argument. It
 * makes a volume group called loop77 on the image, creates two spaces, prints them, finds the
 * first by a UUID prefix, deletes every space and prints again. A temporary directory is the
 * mounts root. The finally block detaches /dev/loop77 and removes that directory whether or not
 * the steps succeed.
 */
import com.sshtools.sequins.Progress;
import com.sshtools.volman.core.DefaultManagerContext;
import com.sshtools.volman.core.DefaultSpaceManager;
import com.sshtools.volman.core.FileSystemType;
import com.sshtools.volman.core.OS;
import com.sshtools.volman.core.SpaceManager;

import java.nio.file.Files;
import java.util.Optional;

import javax.json.JsonValue;

/**
 * Makes two spaces on a disk image, lists and finds them, then deletes them. Run as root with the
 * image's path.
 */
public class Spaces {

	public static void main(String[] args) throws Exception {
		var mounts = Files.createTempDirectory("spaces");
		var context = new DefaultManagerContext(mounts, JsonValue.EMPTY_JSON_OBJECT);
		var manager = new DefaultSpaceManager();
		manager.init(context, JsonValue.EMPTY_JSON_OBJECT);

		var group = "loop77";
		context.getStorageProvider().createVolumeGroup(group, args[0], Progress.sink());
		try {
			// 64 << 20 is 67108864 bytes, 64 MiB. The second space asks for 32 MiB and names no
			// group, UUID, label or type.
			var first = manager.createSpace(Optional.of(group), 64 << 20, Optional.empty(), Optional.of("Projects"),
					Optional.of(FileSystemType.EXT3));
			manager.createSpace(Optional.empty(), 32 << 20, Optional.empty(), Optional.empty(), Optional.empty());
			list(manager);

			// The first eight characters of a UUID string are its first hex group.
			var found = manager.matchUuids(first.getUUID().toString().substring(0, 8));
			System.out.println("Found " + found);
			for (var space : manager.getSpaces()) {
				manager.deleteSpace(space.getUUID());
			}
			list(manager);
		} finally {
			OS.runSudoCommand("losetup", "-d", "/dev/" + group);
			Files.delete(mounts);
		}
	}

	static void list(SpaceManager manager) throws Exception {
		var spaces = manager.getSpaces();
		System.out.println(spaces.size() + " spaces");
		for (var s : spaces) {
			System.out.printf("%s label=%s size=%d free=%d mounted=%b shared=%b%n", s.getUUID(), s.getLabel(),
					s.getSize(), s.getFree(), s.isMounted(), s.isShared());
		}
	}
}

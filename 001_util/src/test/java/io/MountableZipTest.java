package io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An archive mounted twice would be rewritten by whichever mount closes last. */
class MountableZipTest {

	@Test
	void secondMountOfAnOpenArchiveIsRefusedAndNothingWrittenIsLost(@TempDir Path dir) throws Exception {
		Path zipPath = dir.resolve("settings.zip");
		try (MountableZip first = new MountableZip(zipPath, MountableZip.MountOptions.AUTO_MOUNT, MountableZip.MountOptions.CREATE)) {
			try (OutputStream out = first.write("a.txt")) {
				out.write('a');
			}
			MountableZip second = new MountableZip(zipPath, MountableZip.MountOptions.CREATE);
			assertThrows(MountableZip.MountedElseWhereException.class, second::mount);
			second.close();
		}
		// once unmounted, the archive mounts again and holds what the first mount wrote
		try (MountableZip again = new MountableZip(zipPath, MountableZip.MountOptions.AUTO_MOUNT)) {
			assertTrue(again.hasFile("a.txt"));
		}
	}
}

package resource;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Entries read from a zip archive: a key the archive does not hold fails as an I/O error. */
class ZipSourceTest {

	@Test
	void aKeyWithNoEntryFailsAsAnIOException(@TempDir Path dir) throws Exception {
		Path zipPath = dir.resolve("images.zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath.toFile()))) {
			zip.putNextEntry(new ZipEntry("a.png"));
			zip.write(new byte[] { 1, 2, 3 });
		}
		ZipSource source = new ZipSource(zipPath);
		assertThrows(IOException.class, () -> source.loadDataNow_Impl(Paths.get("b.png")));
	}
}

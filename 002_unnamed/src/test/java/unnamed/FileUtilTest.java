package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** FileUtil: file name handling, and folder and copy helpers that report success instead of throwing. */
class FileUtilTest {

	@TempDir
	Path dir;

	@Test
	void namesWithoutExtensionShortenedAndSanitized() {
		assertEquals("scan", FileUtil.baseName("/data/v1.2/scan.e57"));
		assertEquals("/data/v1.2/readme", FileUtil.stripExtension("/data/v1.2/readme"));
		assertEquals(".hidden", FileUtil.stripExtension(".hidden"));
		assertEquals("a_b_c_", FileUtil.sanitize(" a/b:c? "));
		String shortened = FileUtil.shorten(Paths.get("/abcdefghij/klmnopqrst"), 11);
		assertEquals("/abc...qrst", shortened);
		assertEquals("/a/b", FileUtil.shorten(Paths.get("/a/b"), 11));
	}

	@Test
	void prepareCleansFolderAndCopyIntoKeepsExistingTarget() throws Exception {
		Path sub = dir.resolve("out/deep");
		assertTrue(FileUtil.prepareDirectory(sub, false));
		Path a = Files.writeString(sub.resolve("a.txt"), "A");
		Path b = Files.writeString(dir.resolve("b.txt"), "B");

		assertFalse(FileUtil.copyInto(b.toFile(), a.toFile(), false));
		assertEquals("A", Files.readString(a));
		assertTrue(FileUtil.copyInto(b.toFile(), a.toFile(), true));
		assertEquals("B", Files.readString(a));

		assertTrue(FileUtil.prepareDirectory(sub, true));
		assertTrue(Files.isDirectory(sub));
		assertEquals(0, sub.toFile().list().length);
		assertTrue(FileUtil.delete(new File(dir.toFile(), "out"), true));
		assertFalse(Files.exists(dir.resolve("out")));
		assertTrue(FileUtil.delete(dir.resolve("missing"), false));
	}
}

package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ArchiveWriter.writeArchive: a header line, then one "name TAB path" line per entry. */
class ArchiveWriterTest {

	@TempDir
	Path dir;

	@Test
	void writesHeaderAndEntries() throws Exception {
		Path file = dir.resolve("list.txt");
		List<ExportSettings> entries = List.of(new ExportSettings("a", Path.of("x", "a.e57"), null),
				new ExportSettings("b", null, null));
		assertTrue(ArchiveWriter.writeArchive(entries, file.toFile(), "# export"));
		assertEquals(List.of("# export", "a\t" + Path.of("x", "a.e57"), "b\t"), Files.readAllLines(file));
		assertFalse(ArchiveWriter.writeArchive(entries, dir.resolve("no/such/dir/f.txt").toFile(), null));
	}
}

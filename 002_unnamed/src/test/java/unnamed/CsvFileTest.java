package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** CsvFile.read: header and rows, separator guessed from the header, quotes removed, blank lines skipped. */
class CsvFileTest {

	@TempDir
	Path dir;

	@Test
	void readsSemicolonFileWithQuotes() throws Exception {
		Path f = dir.resolve("a.csv");
		Files.writeString(f, "name; x ;y\n\n\"a \"\"b\"\"\";1.5;\n c ;2\n");
		CsvFile csv = CsvFile.read(f);
		assertEquals(List.of("name", "x", "y"), csv.getHeaders());
		assertEquals(2, csv.getRows().length);
		assertEquals("a \"b\"", csv.getCell(0, 0));
		assertEquals("1.5", csv.getCell(0, 1));
		assertEquals("", csv.getCell(0, 2));
		assertEquals("c", csv.getCell(1, 0));
		assertEquals("", csv.getCell(1, 2)); // short row
	}

	@Test
	void commaSeparatorAndMissingFile() throws Exception {
		Path f = dir.resolve("b.csv");
		Files.writeString(f, "a,b\n1,2\n");
		assertEquals("2", CsvFile.read(f).getCell(0, 1));
		CsvFile none = CsvFile.read(dir.resolve("missing.csv"));
		assertEquals(0, none.getValueCount());
		assertEquals(0, none.getRows().length);
	}
}

package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ProjectItem.save without a file name: the file is named after the item, in the folder given. */
class ProjectItemTest {

	@TempDir
	Path dir;

	@Test
	void aNameWithASlashIsSavedInTheFolder() throws Exception {
		TickConfig item = new TickConfig(null, null);
		item.setName("Level 1/2", false);
		assertTrue(item.save(dir, null, true, false, false, true));
		assertTrue(Files.isRegularFile(dir.resolve("Level 1_2.txt")));
	}
}

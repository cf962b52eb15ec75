package admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import syvaNia.PropertyEntry;
import syvaNia.PropertyEntry.Section;

/** The admin's save folder, once chosen, is kept where the admin start looks for it. */
class DataHelperTest {

	@Test
	void savedConfigurationIsWhereTheStartReadsIt(@TempDir Path dir) {
		MySurveyAdminConfiguration conf = new MySurveyAdminConfiguration();
		conf.set_HOSTUSER_SETTINGSPATH(dir.toString());
		DataHelper.save_UserConfigurationFile(null, conf);
		// MySurveyAdminProject_Application reads this file, and asks for the folder without it
		assertTrue(Files.exists(conf.get_OS_USER_APPLICATION_DATAPATH().resolve(Definitions.userAdmin_configFileName)));
	}

	@Test
	void fileDescriptionSurvivesASaveAndReload(@TempDir Path dir) throws Exception {
		Section root = new Section("system.conf");
		root.setTooltip("Settings of the program\n");
		PropertyEntry first = new PropertyEntry("LANGUAGE", "fr");
		first.setTooltip("Language of the menus\n");
		root.add(first);
		File file = dir.resolve("system.conf").toFile();
		DataHelper.writeConfigurationFile(root, file);

		Section read = DataHelper.importFromFile(file);
		assertEquals("Settings of the program\n", read.getTooltip());
		assertEquals("Language of the menus\n", read.get(0).getTooltip());
		assertEquals("fr", read.get(0).getCurrentValue());
	}
}

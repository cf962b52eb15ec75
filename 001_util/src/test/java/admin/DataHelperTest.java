package admin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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
}

package util.config;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

import settings.RvGraphicalSettings;
import system.MySurveyConfiguration;

/** The machine-level user file gives back the settings its writer writes. */
class RvConfigurationTest {

	@Test
	void userSettingsSurviveARestart() throws Exception {
		RvConfiguration config = MySurveyConfiguration.getcurrent();
		RvGraphicalSettings.SETTING_SHOW_3D_FOV_ON_PLAN = true;
		RvGraphicalSettings.AUTOCOMPUTE_PRECISE_BEST_LOCATOR = true;
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		config.writeUserConfig(file);
		RvGraphicalSettings.SETTING_SHOW_3D_FOV_ON_PLAN = false;
		RvGraphicalSettings.AUTOCOMPUTE_PRECISE_BEST_LOCATOR = false;
		config.loadAppdataConfig(new ByteArrayInputStream(file.toByteArray()), "MySurvey.conf");
		assertTrue(RvGraphicalSettings.SETTING_SHOW_3D_FOV_ON_PLAN);
		assertTrue(RvGraphicalSettings.AUTOCOMPUTE_PRECISE_BEST_LOCATOR);
	}

	@Test
	void theExportFolderHasItsVariablesSolved() {
		RvConfiguration config = MySurveyConfiguration.getcurrent();
		// the default value is "<USER_PATH>/EXPORTS"
		String folder = config.get_EXPORTFOLDER_PATH(null).toString();
		assertFalse(folder.contains("<USER_PATH>"), folder);
	}
}

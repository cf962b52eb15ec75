package settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import app.project.MySurveyProject;
import app.project.RvProject;
import app.project.RvProjectManager;
import main.MySurveyAppState;
import system.MySurveyConfiguration;

@ExtendWith(app.appstate.AppStateReset.class)
class RvGraphicalSettingsTest {

	@Test
	void startSettingsApplyAUserFileWithNoFovItem(@TempDir Path dir) {
		MySurveyAppState appState = new MySurveyAppState();
		RvProjectManager.initMainProject(RvProject.createBarebones("p", dir, MySurveyProject.class), MySurveyConfiguration.getcurrent(), null);
		RvGraphicalSettings settings = new RvGraphicalSettings(appState);
		// a setting read after SETTING_SHOW_3D_FOV_ON_PLAN; the load shows an error dialog on failure
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> settings.load_ConfigurationGraphical(appState,
				new ByteArrayInputStream("SETTING_BWINTENSITY_MIN:: 7\n".getBytes())));
		assertEquals(7, RvGraphicalSettings.SETTING_BWINTENSITY_MIN);
	}
}

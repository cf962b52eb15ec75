package admin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.project.MySurveyProject;
import app.project.RvProject;
import main.launch.MySurvey_ProjectLaunchFile.OutputFormat;
import projectlist.MySurveyAdminProject;

/** The save folder chosen at the admin's first start is the one its next start uses. */
class MySurveyAdminConfigurationTest {

	@Test
	void chosenSaveFolderHoldsTheProjectAdminFolders(@TempDir Path dir) throws Exception {
		String home = System.getProperty("user.home");
		System.setProperty("user.home", dir.resolve("home").toString()); // the default documents folder
		try {
			Path chosen = Files.createDirectories(dir.resolve("chosen/MYSURVEYADMIN"));
			// as PromptSaveFolder_Dialog.applyModifications does
			MySurveyAdminConfiguration first = new MySurveyAdminConfiguration();
			first.set_HOSTUSER_SETTINGSPATH(dir.toString());
			first.set_USER_DOCUMENTSPATH(chosen);
			DataHelper.save_UserConfigurationFile(null, first);
			// the next start reads the user's admin.conf
			MySurveyAdminConfiguration next = new MySurveyAdminConfiguration();
			next.loadSystemConfigFile(first.get_OS_USER_APPLICATION_DATAPATH().resolve(Definitions.userAdmin_configFileName));

			Path folder = Files.createDirectories(dir.resolve("projB"));
			RvProject.createBarebones("projB", folder, MySurveyProject.class).saveLaunchFile(folder, OutputFormat.MYP);
			MySurveyProject real = MySurveyProject.readProjectAt(folder, true);
			assertTrue(DataHelper.getAdminFolderForProject(null, next, real).toPath().startsWith(chosen));
			assertTrue(new MySurveyAdminProject(real).getPath().startsWith(chosen));
		} finally {
			System.setProperty("user.home", home);
		}
	}
}

package panels;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import admin.MySurveyAdminConfiguration;
import app.project.MySurveyProject;
import app.project.RvProject;
import main.launch.MySurvey_ProjectLaunchFile.OutputFormat;
import projectlist.MySurveyAdminProject;

/** The admin's configuration tab shows the administered project's project.conf. */
class Panel_ProjectConfigTest {

	@Test
	void configurationTabShowsTheProjectsUsers(@TempDir Path dir) throws Exception {
		String home = System.getProperty("user.home");
		System.setProperty("user.home", dir.resolve("admin").toString()); // the admin's documents folder
		try {
			Path folder = Files.createDirectories(dir.resolve("projB/DATA")).getParent();
			RvProject.createBarebones("projB", folder, MySurveyProject.class).saveLaunchFile(folder, OutputFormat.MYP);
			Files.writeString(folder.resolve("DATA/project.conf"), "USERS:: {TESTER2;ALICE=VALIDATOR}\n");
			MySurveyAdminProject admin = new MySurveyAdminProject(MySurveyProject.readProjectAt(folder, true));
			Panel_ProjectConfig panel = new Panel_ProjectConfig();
			panel.setProject(admin, new MySurveyAdminConfiguration());
			assertTrue(panel.getPropertyList()[0].data().stream().anyMatch(e -> "USERS".equals(e.getName())));
		} finally {
			System.setProperty("user.home", home);
		}
	}
}

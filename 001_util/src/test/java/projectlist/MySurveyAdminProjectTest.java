package projectlist;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.project.MySurveyProject;
import app.project.RvProject;
import main.launch.MySurvey_ProjectLaunchFile.OutputFormat;

/** The admin's project shows the name and the modification date of the project it administers. */
class MySurveyAdminProjectTest {

	@Test
	void adminProjectShowsTheNameAndDateOfItsProject(@TempDir Path dir) throws Exception {
		String home = System.getProperty("user.home");
		System.setProperty("user.home", dir.resolve("admin").toString()); // the admin's documents folder
		try {
			Path folder = Files.createDirectories(dir.resolve("projB"));
			RvProject.createBarebones("projB", folder, MySurveyProject.class).saveLaunchFile(folder, OutputFormat.MYP);
			MySurveyProject real = MySurveyProject.readProjectAt(folder, true);
			MySurveyAdminProject admin = new MySurveyAdminProject(real);
			assertEquals("projB", admin.getDisplayName());
			assertEquals(real.getDateModified(), admin.getDateModified());
			assertNotEquals(0, admin.getDateModified().getTime());
		} finally {
			System.setProperty("user.home", home);
		}
	}
}

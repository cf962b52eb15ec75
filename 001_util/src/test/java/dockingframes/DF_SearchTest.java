package dockingframes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import app.project.MySurveyProject;
import app.project.RvProject;
import app.project.RvProjectManager;
import main.MySurveyAppState;
import main.MySurvey_Core;
import system.MySurveyConfiguration;

@ExtendWith(app.appstate.AppStateReset.class)
class DF_SearchTest {

	@Test
	void savedRequestPickedInANewProjectRunsItsSearch(@TempDir Path dir) throws Exception {
		System.setProperty("user.home", dir.resolve("home").toString());
		MySurveyAppState appState = new MySurveyAppState();
		MySurveyConfiguration config = MySurveyConfiguration.getcurrent();
		MySurveyProject project = RvProject.createBarebones("search33", dir.resolve("search33"), MySurveyProject.class);
		RvProjectManager.initMainProject(project, config, null);
		RvProjectManager.getCurrent().initAllProjects(appState, "DE", "DATABASES", "MSDB", config);
		Files.createDirectories(project.getDE().dirDE());
		Files.writeString(project.getDE().dirDE().resolve("request.json"), "[{\"name\":\"r\",\"saveTime\":\"10:00:00 19-12-2026\",\"searchItems\":"
				+ "[{\"propertyType\":\"BaseProperty\",\"searchType\":\"NAME\",\"searchValue\":\"S1\",\"operator\":\"EQUALS\"}]}]");
		DF_Search[] search = new DF_Search[1];
		MySurvey_Core core = new MySurvey_Core(config);
		appState.setCore(core);
		SwingUtilities.invokeAndWait(() -> search[0] = new DF_Search(core, new bibliothek.util.Path("searchbrowser")));
		// the filter models, as doShow computes them when the dock is shown
		Method updateModels = DF_Search.class.getDeclaredMethod("updateModels");
		updateModels.setAccessible(true);
		updateModels.invoke(search[0]);
		Field models = DF_Search.class.getDeclaredField("m_setModelFiltersComputation");
		models.setAccessible(true);
		((CompletableFuture<?>) models.get(search[0])).join();
		SwingUtilities.invokeAndWait(() -> search[0].getRequestList().setSelectedIndex(0));
		Field table = DF_Search.class.getDeclaredField("m_resultTable");
		table.setAccessible(true);
		assertEquals(0, ((JTable) table.get(search[0])).getModel().getRowCount());
	}
}

package app.project;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tasks.RvTask;

/** Projects added and removed after start-up. */
class RvProjectManagerTest {

	@Test
	void projectsAddedAndRemovedLaterCanBeLoaded(@TempDir Path dir) {
		RvProjectManager pm = new RvProjectManager();
		RvProject a = new RvProject("a", dir.resolve("a"));
		RvProject b = new RvProject("b", dir.resolve("b"));
		pm.addProject(a, false);
		pm.addProject(b, false);
		pm.removeProject(a, false);

		assertDoesNotThrow(() -> pm.loadProjectsAccordingToInitialStates(new RvTask(), 90, false));
		assertEquals(1, pm.getProjects(RvProject.class).size());
	}
}

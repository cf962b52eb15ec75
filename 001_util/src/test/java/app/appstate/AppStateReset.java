package app.appstate;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Path;

import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import app.project.MySurveyProject;
import app.project.RvProject;
import app.project.RvProjectManager;
import main.MySurveyAppState;
import main.MySurvey_Core;
import main.launch.MySurvey_Application;
import system.MySurveyConfiguration;
import tasks.RvTask;
import util.orga.LicenceVersion;
import util.orga.RvFunctionManager;
import util.resource.Rv_Resourceloader;

/**
 * Drops the single application state and project manager a test made, so the next test (or test
 * class) can make its own and the others see none.
 */
public class AppStateReset implements AfterEachCallback {

	@Override
	public void afterEach(ExtensionContext context) throws Exception {
		for (Class<?> c : new Class<?>[] { RvAppState.class, RvProjectManager.class }) {
			Field current = c.getDeclaredField("s_current");
			current.setAccessible(true);
			current.set(null, null);
		}
	}

	/**
	 * The start as MySurvey_Application.setupRun and MySurvey_Core join it, minus the licence step,
	 * at the EXPERT level a granted licence sets, with its home under dir: a new barebones project
	 * "Site", active.
	 */
	public static MySurveyProject startOnNewProject(Path dir) throws Exception {
		System.setProperty("user.home", dir.resolve("home").toString());
		RvFunctionManager.set_versiontype(LicenceVersion.EXPERT);
		Constructor<MySurvey_Application> app = MySurvey_Application.class.getDeclaredConstructor();
		app.setAccessible(true);
		app.newInstance();
		MySurveyConfiguration conf = MySurveyConfiguration.getcurrent();
		conf.initialize_ApplicationPaths(MySurvey_Application.class);
		MySurveyProject project = RvProject.createBarebones("Site", dir.resolve("site"), MySurveyProject.class);
		MySurveyAppState appState = new MySurveyAppState();
		RvProjectManager.initMainProject(project, conf, null);
		assertTrue(appState.init(new MySurvey_Core(conf), conf.get_APPLICATION_DATAPATH().resolve("config.xml").toString(), Rv_Resourceloader.getPathResDir(), null));
		conf.set_USER_BASEPATH(dir.resolve("home").toString()); // its default is the user.home of the first use in the JVM
		RvProjectManager.getCurrent().initAllProjects(appState, "DE", "DATABASES", "MSDB", conf);
		RvProjectManager.getCurrent().setActiveProject(project, new RvTask(), 0, false);
		return project;
	}
}

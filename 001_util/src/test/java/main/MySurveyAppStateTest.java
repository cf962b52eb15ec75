package main;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import app.appstate.AppStateReset;
import app.appstate.ConsumerCaptioned;
import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.project.MySurveyProject;
import app.project.RvProject;
import inout.ImportListingBox;
import main.launch.MySurveyTaskLoadApplication;
import main.launch.MySurvey_ProjectLaunchFile.OutputFormat;
import preferences.PerformanceRepresentation;
import preferences.Quality;
import settings.RvGraphicalSettings;
import system.MySurveyConfiguration;
import system.MySurveyUser;
import system.UserHostconfig;
import tasks.IRvTaskProgressListener;
import util.RvNonTranslation;
import util.config.RvConfiguration;
import util.orga.RvMessageManager;

/** The start's choice of project and user, and the headless load. */
@ExtendWith(AppStateReset.class)
class MySurveyAppStateTest {

	@Test
	void reopeningByItsUserKeepsTheUser(@TempDir Path dir) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		Path folder = Files.createDirectories(dir.resolve("projB/DATA")).getParent();
		RvProject.createBarebones("projB", folder, MySurveyProject.class).saveLaunchFile(folder, OutputFormat.MYP);
		Files.writeString(folder.resolve("DATA/Site_Structure.xml"), "<SiteStructure></SiteStructure>");
		Files.writeString(folder.resolve("DATA/project.conf"), "USERS:: {TESTER2;ALICE=VALIDATOR}\n");
		MySurveyConfiguration config = MySurveyConfiguration.getcurrent();
		config.set_HOSTUSER_SETTINGSPATH(dir.resolve("home").toString());
		config.set_USER_BASEPATH(dir.resolve("home").toString());
		// first run: TESTER2 was typed in the first-launch dialog, the start wrote the .msuser
		config.set_USER_NAME("TESTER2");
		MySurveyProject project = MySurveyProject.readProjectAt(folder, true);
		MySurveyUser first = new MySurveyUser("os", "");
		first.setMSUserName("TESTER2");
		UserHostconfig host = first.getOrCreateConfig(config, project);
		host.setLastProjectPath(folder);
		Files.createDirectories(host.getUserPath());
		Files.createDirectories(config.get_OS_USER_APPLICATION_DATAPATH());
		first.writeMySurveyXMLUser(project, false, config.get_HOSTCOMPUTER_NAME(), config.get_OS_USER_APPLICATION_DATAPATH());

		// second run of the same user
		config.set_USER_NAME("");
		Map<String, String> args = new HashMap<>(Map.of("project", folder.toString()));
		MySurveyProject reopened = new MySurveyAppState().findOrAskForProject(args, config, new MySurveyUser("os", ""));
		assertEquals("TESTER2", config.get_USER_NAME());
		assertTrue(reopened.getAccessConfig().isUserAllowed(config.get_USER_NAME()));
		assertEquals(host.getUserPath(), config.get_COMPUTED_USER_PATH(reopened, false));
	}

	@Test
	void reopeningReadsTheUserDataStoredInTheProjectFolder(@TempDir Path dir) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		Path folder = Files.createDirectories(dir.resolve("projB/DATA")).getParent();
		RvProject.createBarebones("projB", folder, MySurveyProject.class).saveLaunchFile(folder, OutputFormat.MYP);
		Files.writeString(folder.resolve("DATA/Site_Structure.xml"), "<SiteStructure></SiteStructure>");
		MySurveyConfiguration config = MySurveyConfiguration.getcurrent();
		config.set_HOSTUSER_SETTINGSPATH(dir.resolve("home").toString());
		config.set_USER_BASEPATH(dir.resolve("home").toString());
		// first run: TESTER2 chose "store in the project folder" in the first-launch dialog
		config.set_USER_NAME("TESTER2");
		MySurveyProject project = MySurveyProject.readProjectAt(folder, true);
		MySurveyUser first = new MySurveyUser("os", "");
		first.setMSUserName("TESTER2");
		UserHostconfig host = first.getOrCreateConfig(config, project);
		host.setLastProjectPath(folder);
		host.setUserPathInProject(true);
		config.set_USER_BASEPATH(RvConfiguration.MSVariableKey.PROJECT_PATH.key());
		Path written = Files.createDirectories(config.get_COMPUTED_USER_PATH(project, false));
		host.setPathUser(written);
		Files.createDirectories(config.get_OS_USER_APPLICATION_DATAPATH());
		first.writeMySurveyXMLUser(project, false, config.get_HOSTCOMPUTER_NAME(), config.get_OS_USER_APPLICATION_DATAPATH());

		// second run starts from the configured base again
		config.set_USER_BASEPATH(dir.resolve("home").toString());
		config.set_USER_NAME("");
		Map<String, String> args = new HashMap<>(Map.of("project", folder.toString()));
		MySurveyProject reopened = new MySurveyAppState().findOrAskForProject(args, config, new MySurveyUser("os", ""));
		assertEquals(written, config.get_COMPUTED_USER_PATH(reopened, false));
	}

	@Test
	void headlessSplashFollowsTheLoad() {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		MySurveyConfiguration config = MySurveyConfiguration.getcurrent();
		MySurveyProject project = new MySurveyProject("1_Site_Owner_ABCD2301157");
		IRvTaskProgressListener splash = new HeadlessAppState().createSplash(config, "MySurvey", project);
		MySurveyTaskLoadApplication load = new MySurveyTaskLoadApplication(config, null, splash, "MySurvey", new HashMap<>(), project);
		assertTrue(load.setPercent(50f));
	}

	@Test
	@SuppressWarnings("unchecked")
	void startInQuickModeLeavesTheQueueRunning() throws Exception {
		RvGraphicalSettings.START_IN_QUICK_MODE = true;
		MySurveyAppState appState = new MySurveyAppState();
		appState.performAfterAction(RvAppState.OperationType.LOAD_GRAPHICAL_SETTINGS, null);
		Field queue = RvAppState.class.getDeclaredField("s_queueReady");
		queue.setAccessible(true);
		// appReady runs these in order, stopping at the first exception; the main window's launch
		// is queued after the quick-mode warning, before the status label is linked
		for (ConsumerCaptioned<RvAppState> c : (java.util.List<ConsumerCaptioned<RvAppState>>) queue.get(null))
			c.accept(appState);
	}

	@Test
	void performanceSettingsImportedInQuickModeAreInForceOnceOutOfIt(@TempDir Path home) {
		RvGraphicalSettings.START_IN_QUICK_MODE = true;
		MySurveyAppState appState = new MySurveyAppState();
		appState.performAfterAction(RvAppState.OperationType.LOAD_GRAPHICAL_SETTINGS, null);
		PerformanceRepresentation.init(home); // the start: quick mode, then the user's performance.conf
		// the import's performance.conf, as UserSettingsExporterImporter reads it
		PerformanceRepresentation.load(new ByteArrayInputStream("IMAGE QUALITY::LOW\nMIPMAP LIMIT::8\n".getBytes()), false);
		StringWriter saved = new StringWriter(); // what the import saves and an export writes
		PerformanceRepresentation.getUserClone().write(new PrintWriter(saved, true));
		assertTrue(saved.toString().contains("IMAGE QUALITY::LOW"), saved.toString());

		RvGraphicalSettings.START_IN_QUICK_MODE = false;
		appState.performAfterAction(RvAppState.OperationType.LOAD_GRAPHICAL_SETTINGS, null); // out of quick mode
		assertEquals(Quality.LOW, PerformanceRepresentation.getCurrentClone().imgQuality());
		assertEquals(8, PerformanceRepresentation.getCurrentClone().m_mipmapLimit);
	}

	@Test
	void headlessConfirmationEndsWhenTheInputIsClosed() {
		InputStream in = System.in;
		System.setIn(new ByteArrayInputStream(new byte[0])); // standard input already at its end
		try {
			assertFalse(assertTimeoutPreemptively(Duration.ofSeconds(20),
					() -> new HeadlessAppState().askForConfirm(new RvNonTranslation("Delete?"), null, RvAppState.MessageTypes.WARNING)));
		} finally {
			System.setIn(in);
		}
	}

	@Test
	void deletingAnItemIsAllowedWhenNoConfirmationIsAsked(@TempDir Path dir) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		MySurveyProject project = AppStateReset.startOnNewProject(dir);
		Path csv = Files.writeString(dir.resolve("boxes.csv"), "NAME;CENTER_X;CENTER_Y;CENTER_Z;LENGTH_U;LENGTH_V;LENGTH_W\nb1;1;2;3;4;5;6\n");
		assertEquals(1, ImportListingBox.importBoxes(csv, project, null, new RvMessageManager()));
		RvDEItem box = project.getDE().getDefaultGroup().items().get(0);
		// the step askToDeleteItem asks before deleting: nothing to confirm, so the deletion goes on
		assertEquals(Boolean.TRUE, MySurveyAppState.getCurrent().processChangeInApplication(RvAppState.OperationType.BEFORE_DELETE_ITEMS,
				new ArrayList<>(List.of(box))));
	}
}

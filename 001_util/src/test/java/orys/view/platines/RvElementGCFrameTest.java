package orys.view.platines;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import app.appstate.AppStateReset;
import app.deitem.RvDEItemGroup;
import app.project.MySurveyProject;
import app.project.RvProject;
import app.project.RvProjectManager;
import main.MySurveyAppState;
import main.MySurvey_Core;
import main.launch.MySurvey_Application;
import orys.io.RvIoElementGC;
import orys.orga.RvDUS;
import system.MySurveyConfiguration;
import tasks.RvTask;
import util.RvSystemDef;
import util.orga.LicenceVersion;
import util.orga.RvConfigurationManager;
import util.orga.RvFunctionManager;
import util.orga.RvMessageManager;
import util.resource.Rv_Resourceloader;

/** With the shipped CONFIG_DAC.xml the DAC window lists the elements imported after it opened, in columns. */
@ExtendWith(AppStateReset.class)
class RvElementGCFrameTest {

	private static void tables(Container c, List<JTable> out) {
		for (Component child : c.getComponents()) {
			if (child instanceof JTable t)
				out.add(t);
			if (child instanceof Container cc)
				tables(cc, out);
		}
	}

	@Test
	void importedElementsAreListedInTheShippedColumns(@TempDir Path dir) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		System.setProperty("user.home", dir.resolve("home").toString());
		RvFunctionManager.set_versiontype(LicenceVersion.EXPERT);
		// the start as MySurvey_Application.setupRun and MySurvey_Core join it, minus the licence step
		Constructor<MySurvey_Application> app = MySurvey_Application.class.getDeclaredConstructor();
		app.setAccessible(true);
		app.newInstance();
		MySurveyConfiguration conf = MySurveyConfiguration.getcurrent();
		conf.initialize_ApplicationPaths(MySurvey_Application.class);
		MySurveyProject project = RvProject.createBarebones("Site", dir.resolve("site"), MySurveyProject.class);
		MySurveyAppState appState = new MySurveyAppState();
		RvProjectManager.initMainProject(project, conf, null);
		assertTrue(appState.init(new MySurvey_Core(conf), conf.get_APPLICATION_DATAPATH().resolve("config.xml").toString(), Rv_Resourceloader.getPathResDir(), null));
		RvProjectManager.getCurrent().initAllProjects(appState, "DE", "DATABASES", "MSDB", conf);
		RvProjectManager.getCurrent().setActiveProject(project, new RvTask(), 0, false);
		RvConfigurationManager dac = new RvConfigurationManager();
		assertTrue(dac.readXML(conf.get_APPLICATION_DATAPATH().resolve("CONFIG_DAC.xml").toUri().toURL()));
		RvDUS.set(dac);

		RvElementGCFrame[] frame = new RvElementGCFrame[1];
		SwingUtilities.invokeAndWait(() -> frame[0] = new RvElementGCFrame(appState, new RvConfigurationManager(), "", dac));
		// the window's import, into the DAC system group
		RvDEItemGroup group = project.getDE().getSystemGroup_createIfNeeded(RvSystemDef.SystemGroup.DacElements);
		Path file = Files.writeString(dir.resolve("plates.xml"), "<r><el famille=\"PLATINE ANCRAGE\" ID=\"P1\" U=\"1 0 0\" V=\"0 1 0\" CENTER=\"1 2 3\">"
				+ "<item name=\"LENGTH U\" value=\"0.2\"/><item name=\"LENGTH V\" value=\"0.2\"/><item name=\"LENGTH N\" value=\"0.3\"/></el></r>");
		SwingUtilities.invokeAndWait(() -> assertTrue(new RvIoElementGC(appState, new RvMessageManager()).load(file.toString(), group.getGroupStructureNode(), null)));

		List<JTable> browsers = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> tables(frame[0].getContentPane(), browsers));
		JTable plates = browsers.get(0);
		// the group structure tells the window's structures of the new item on its own time
		for (int i = 0; i < 100 && plates.getRowCount() == 0; i++)
			Thread.sleep(100);
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals(1, plates.getRowCount());
		assertEquals("Name", plates.getColumnName(0));
		assertEquals("P1", plates.getValueAt(0, 0).toString());
		assertEquals("PLATINE ANCRAGE", plates.getValueAt(0, 1));
	}
}

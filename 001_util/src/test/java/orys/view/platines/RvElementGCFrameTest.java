package orys.view.platines;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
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
import main.MySurveyAppState;
import orys.io.RvIoElementGC;
import orys.orga.RvDUS;
import system.MySurveyConfiguration;
import util.RvSystemDef;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;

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
		MySurveyProject project = AppStateReset.startOnNewProject(dir);
		MySurveyAppState appState = MySurveyAppState.getCurrent();
		MySurveyConfiguration conf = MySurveyConfiguration.getcurrent();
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

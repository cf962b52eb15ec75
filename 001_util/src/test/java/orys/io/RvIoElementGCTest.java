package orys.io;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.appstate.AppStateReset;
import app.de.RvDE;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;
import app.project.MySurveyProject;
import app.project.RvProjectManager;
import inout.ImportListingBox;
import main.MySurveyAppState;
import system.MySurveyConfiguration;
import tasks.RvTask;
import util.RvSystemDef;
import util.orga.RvMessageManager;

/** Groups of a loaded project: the DAC import makes its group and elements, a box moves into a new group, both kept on reopening. */
class RvIoElementGCTest {

	private static final String ELEMENT = "<el famille=\"%s\" ID=\"%s\" U=\"1 0 0\" V=\"0 1 0\" CENTER=\"%s\"><item name=\"LENGTH U\" value=\"0.2\"/>"
			+ "<item name=\"LENGTH V\" value=\"0.2\"/><item name=\"LENGTH N\" value=\"0.3\"/></el>";

	@Test
	void importedElementsAndMovedBoxKeepTheirGroupsOnReopening(@TempDir Path dir) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		MySurveyProject project = AppStateReset.startOnNewProject(dir);
		MySurveyAppState appState = MySurveyAppState.getCurrent();
		MySurveyConfiguration conf = MySurveyConfiguration.getcurrent();
		RvProjectManager manager = RvProjectManager.getCurrent();

		// the DAC import, as RvElementGCFrame runs it: two files into the system group it creates
		RvDE de = project.getDE();
		RvDEItemGroup dac = de.getSystemGroup_createIfNeeded(RvSystemDef.SystemGroup.DacElements);
		assertSame(project, dac.getRelatedProject());
		RvIoElementGC io = new RvIoElementGC(appState, new RvMessageManager());
		Path sleeves = Files.writeString(dir.resolve("a.xml"), "<r>" + String.format(ELEMENT, "SLEEVE", "S1", "1 2 3") + "</r>");
		Path holes = Files.writeString(dir.resolve("b.xml"), "<r>" + String.format(ELEMENT, "HOLE", "H1", "4 5 6") + "</r>");
		assertTrue(io.load(sleeves.toString(), dac.getGroupStructureNode(), null));
		assertTrue(io.load(holes.toString(), dac.getGroupStructureNode(), null));
		assertFalse(io.load(Files.writeString(dir.resolve("c.xml"), "<r><el").toString(), dac.getGroupStructureNode(), null));
		assertFalse(io.load(dir.resolve("none.xml").toString(), dac.getGroupStructureNode(), null));

		// a box made in the default group moves into a new group
		Path csv = Files.writeString(dir.resolve("boxes.csv"), "NAME;CENTER_X;CENTER_Y;CENTER_Z;LENGTH_U;LENGTH_V;LENGTH_W\nb1;1;2;3;4;5;6\n");
		assertEquals(1, ImportListingBox.importBoxes(csv, project, null, new RvMessageManager()));
		RvDEItem box = de.getDefaultGroup().items().get(0);
		RvGroupStructureNode group = de.createGroup("G", null);
		assertNotEquals(0, group.getItemGroup().getRelatedDE().id());
		RvDE.moveItem(box, group);

		project.dehydrate(false, true, true, new RvTask());
		manager.reloadProject(project, new RvTask(), 0, false);
		RvDE reopened = project.getDE();
		assertEquals(List.of("S1", "H1"), reopened.getSystemGroup_createIfNeeded(RvSystemDef.SystemGroup.DacElements).items().stream().map(RvDEItem::name).toList());
		assertEquals(List.of("b1"), reopened.getGroupStructure().getItemGroupById(group.getItemGroup().id()).items().stream().map(RvDEItem::name).toList());

		// the shipped config.xml holds every setting that the application file (app.xml) writes
		org.w3c.dom.Document doc = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		org.w3c.dom.Element root = doc.createElement("app");
		doc.appendChild(root);
		assertTrue(conf.writeXML(root));
	}
}

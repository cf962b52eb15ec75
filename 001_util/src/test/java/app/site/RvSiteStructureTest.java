package app.site;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.project.MySurveyProject;
import notifications.NullNotification;
import tasks.RvTask;
import util.georef.RvMapGeoRef;

/** The site structure of a project: levels added, saved to the project's XML, loaded again. */
class RvSiteStructureTest {

	@Test
	void levelsAreSavedAndLoadedAgain(@TempDir Path dir) throws Exception {
		MySurveyProject project = new MySurveyProject("p", dir);
		File xml = RvSiteStructure.getSiteStructurePlainFile(project, false);
		xml.getParentFile().mkdirs();
		Files.writeString(xml.toPath(), "<SiteStructure><origin>1 2 3</origin></SiteStructure>");

		RvSiteStructure ss = new RvSiteStructure(project);
		assertTrue(ss.load());
		RvSiteStructureNode root = ss.operationalRoot();
		assertNotNull(root);
		RvSiteStructureNode building = ss.createSiteStructureNode(true, "Building A", null);
		assertTrue(ss.addNode(building));
		// a second level of the same name is renamed to stay unique
		RvSiteStructureNode twin = ss.createSiteStructureNode(true, "Building A", null);
		ss.addNode(twin);
		assertEquals("Building A1", twin.name());
		// a level inside a level: written after its parent
		RvSiteStructureNode floor = ss.createSiteStructureNode(true, "Floor 1", null);
		assertTrue(ss.addNode(floor, building));
		assertTrue(ss.writeToFiles(xml, null, NullNotification.NULL, false));
		// the origin is written back as it was read (real coordinates)
		assertTrue(Files.readString(xml.toPath()).contains("<origin>1.0 2.0 3.0</origin>"));

		RvSiteStructure again = new RvSiteStructure(project);
		assertTrue(again.load());
		RvSiteStructureNode buildingRead = again.getNodeByName("Building A");
		assertNotNull(buildingRead);
		assertNotNull(again.getNodeByName("Building A1"));
		assertSame(again.operationalRoot(), buildingRead.getParent());
		RvSiteStructureNode floorRead = again.getNodeByName("Floor 1");
		assertNotNull(floorRead);
		assertSame(buildingRead, floorRead.getParent());
		assertEquals(List.of(floorRead), buildingRead.children());
		assertNull(again.getNodeByName("Building B"));
	}

	@Test
	void structureWithoutOriginIsSavedWithTheZeroOrigin(@TempDir Path dir) throws Exception {
		MySurveyProject project = new MySurveyProject("p", dir);
		File xml = RvSiteStructure.getSiteStructurePlainFile(project, false);
		xml.getParentFile().mkdirs();
		Files.writeString(xml.toPath(), "<SiteStructure></SiteStructure>");

		RvSiteStructure ss = new RvSiteStructure(project);
		assertTrue(ss.load());
		ss.addNode(ss.createSiteStructureNode(true, "Building A", null));
		assertTrue(ss.writeToFiles(xml, null, NullNotification.NULL, false));
		Matcher origin = Pattern.compile("<origin>(.*)</origin>").matcher(Files.readString(xml.toPath()));
		assertTrue(origin.find());
		// real (x, y, z) = (0, 0, 0) whatever the sign of the zeros
		for (String coord : origin.group(1).split(" "))
			assertEquals(0.0, Double.parseDouble(coord), 0.0);

		RvSiteStructure again = new RvSiteStructure(project);
		assertTrue(again.load());
		assertNotNull(again.getNodeByName("Building A"));
	}

	@Test
	void publishingFailsWhenALevelIsIncomplete(@TempDir Path dir) throws Exception {
		MySurveyProject project = new MySurveyProject("p", dir);
		File xml = RvSiteStructure.getSiteStructurePlainFile(project, false);
		xml.getParentFile().mkdirs();
		Files.writeString(xml.toPath(), "<SiteStructure></SiteStructure>");

		RvSiteStructure ss = new RvSiteStructure(project);
		assertTrue(ss.load());
		RvSiteStructureNode building = ss.createSiteStructureNode(true, "Building A", null);
		assertTrue(ss.addNode(building));
		assertTrue(ss.addNode(ss.createSiteStructureNode(true, "Level 0", null), building));
		// a level whose key plan was never given
		RvSiteStructureNode level = ss.createSiteStructureNode(true, "Level 1", new RvMapGeoRef());
		assertTrue(ss.addNode(level, building));
		assertTrue(level.isIncomplete());

		RvTask task = new RvTask();
		task.setNotif(NullNotification.NULL);
		assertFalse(ss.batchPublishNodes(task, (RvEditableSiteStructureNode) building));
	}

	@Test
	void copiedMapConvertsLikeItsSource() {
		RvMapGeoRef map = new RvMapGeoRef();
		RvMapGeoRef copy = new RvMapGeoRef(map);
		assertEquals(map.mapPixelsPerMeter(), copy.mapPixelsPerMeter(), 1e-9);
	}
}

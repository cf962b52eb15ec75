package view.threed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import app.appstate.RvAppState;
import io.xml.RvXmlHelper;
import main.MySurveyAppState;
import octree.RvPointCloudOctree;
import util.indexation.RvOctreeSerializer;
import util.pointcloud.RvUtilPointCloud;
import main.MySurvey_Core;
import system.MySurveyConfiguration;

@ExtendWith(app.appstate.AppStateReset.class)
class RvPanel3DTest {

	@Test
	void appXmlNamesTheMainThreeDViewByItsNumber() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		MySurveyAppState appState = new MySurveyAppState();
		appState.setCore(new MySurvey_Core(MySurveyConfiguration.getcurrent()));
		appState.configurationManager().readXML(RvPanel3DTest.class.getResource("/PROGRAMDATA/config.xml"));
		// as the main window's 3D dock makes its panel, the first of its 3D views
		RvPanel3D panel = new RvPanel3D(appState, RvAppState.PanelContentMode.AUTOMATIC, true, null);
		panel.setCustomId(0);
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement("ApplicationContext");
		doc.appendChild(root);
		panel.writeXML(doc, root);
		// the start reads it back into the 3D view of this index
		assertEquals(0, RvXmlHelper.getIntValue((Element) root.getElementsByTagName("view3D").item(0), "index"));
	}

	/** A saved view looking level along the file's second axis is saved again level, not tilted upward. */
	@Test
	void aLevelViewIsSavedLevel() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		MySurveyAppState appState = new MySurveyAppState();
		appState.setCore(new MySurvey_Core(MySurveyConfiguration.getcurrent()));
		appState.configurationManager().readXML(RvPanel3DTest.class.getResource("/PROGRAMDATA/config.xml"));
		RvPanel3D panel = new RvPanel3D(appState, RvAppState.PanelContentMode.AUTOMATIC, true, null);
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element saved = doc.createElement("view3D");
		for (String[] e : new String[][] { { "direction", "0 1 0" }, { "position", "10 20 1.5" } }) {
			Element child = doc.createElement(e[0]);
			child.appendChild(doc.createTextNode(e[1]));
			saved.appendChild(child);
		}
		panel.readXML(saved, null);
		Element root = doc.createElement("ApplicationContext");
		panel.writeXML(doc, root);
		String[] direction = RvXmlHelper.getTextValue((Element) root.getElementsByTagName("view3D").item(0), "direction").split(" ");
		// written as (-x, z, y): still along the second axis, with no vertical part
		assertEquals(1.0, Double.parseDouble(direction[1]), 0.01);
		assertEquals(0.0, Double.parseDouble(direction[2]), 0.01);
	}

	/** A 3D view shown before its window is laid out (as the start restores it) chooses the cloud to show once it has its size. */
	@Test
	void aViewShownAtNoSizeChoosesItsCloudOnceLaidOut(@TempDir Path dir) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		MySurveyAppState appState = new MySurveyAppState();
		appState.setCore(new MySurvey_Core(MySurveyConfiguration.getcurrent()));
		appState.configurationManager().readXML(RvPanel3DTest.class.getResource("/PROGRAMDATA/config.xml"));
		// 1,000 points of a 10 m cube around the camera
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 1000; i++)
			sb.append(String.format(Locale.ROOT, "%d %d %d 0.5 200 100 50\n", i % 10 - 5, i / 10 % 10 - 5, i / 100 % 10 - 5));
		assertTrue(RvUtilPointCloud.createOctreeFromFile(dir.resolve("ws"), Files.writeString(dir.resolve("cloud.xyz"), sb), dir.resolve("sioc"), null, 100));
		RvPointCloudOctree octree = new RvOctreeSerializer<>(RvPointCloudOctree.class, dir.resolve("sioc")).buildOctreeFromFolder();
		RvPanel3D[] panel = new RvPanel3D[1];
		JFrame frame = new JFrame();
		SwingUtilities.invokeAndWait(() -> {
			panel[0] = new RvPanel3D(appState, RvAppState.PanelContentMode.AUTOMATIC, true, null);
			panel[0].setShown(true);
			panel[0].plugToPointCloudOctree(octree);
			panel[0].updateOctreeItemAndPointCloudDisplayed(false);
		});
		Thread.sleep(1000);
		SwingUtilities.invokeAndWait(() -> {
			frame.add(panel[0]);
			frame.setSize(400, 400);
			frame.setVisible(true);
		});
		// the points of the cloud chosen for the view's frustum
		octree.OctreeTask task = panel[0].canvas().getSceneGraphManager().getOctreeTask();
		for (int i = 0; i < 50 && task.latestScores().getNumPointsAccepted() == 0; i++)
			Thread.sleep(100);
		long chosen = task.latestScores().getNumPointsAccepted();
		SwingUtilities.invokeAndWait(frame::dispose);
		assertTrue(chosen > 0);
	}
}

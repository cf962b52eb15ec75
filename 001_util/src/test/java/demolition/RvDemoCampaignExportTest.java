package demolition;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import app.appstate.AppStateReset;
import app.appstate.RvAppState;
import app.project.MySurveyProject;
import lorranix.RegionContainer;
import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvGenericExtrudedPolygonItem;
import tuples.Matrices;
import util.orga.LicenceVersion;
import util.orga.RvFunctionManager;

/** A demolition campaign written by the dock's export reads back through the dock's import. */
@ExtendWith(AppStateReset.class)
class RvDemoCampaignExportTest {

	@Test
	void exportedCampaignOfTwoBoxesImportsWithItsVolumes(@TempDir Path dir) throws Exception {
		MySurveyProject project = AppStateReset.startOnNewProject(dir);
		RvFunctionManager.set_versiontype(LicenceVersion.MANAGER);
		RvDemoManager man = RvDemoManager.getInstance();
		RvDemoCampaign camp = man.getActiveCampaign();
		File file = exportTwoBoxes(dir, project);
		camp.setName("kept");

		// on the dock's import: a file it cannot read makes it ask whether to set the file aside, answered by closing
		boolean[] imported = new boolean[1];
		Thread importer = new Thread(() -> imported[0] = man.importCampaigns(file));
		importer.start();
		while (importer.isAlive()) {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					SwingUtilities.invokeAndWait(w::dispose);
			importer.join(100);
		}
		assertTrue(imported[0]);
		List<RvDemoCampaign> camps = man.getCampaigns();
		assertEquals(2, camps.size());
		List<RegionContainer> conts = camps.get(1).getContainers();
		assertEquals(2, conts.size());
		for (int i = 0; i < 2; i++) {
			// the legacy format the file is written in carries a box as an extruded polygon
			RvGenericExtrudedPolygonItem vol = (RvGenericExtrudedPolygonItem) conts.get(i).getItem();
			assertEquals(0.6 * (1 + i), vol.volume(), 1e-4);
			assertTrue(vol.contains_raw(4 * i, 0, 0));
		}
	}

	/** Puts two boxes in the active campaign as the item menu does and exports the campaigns. */
	static File exportTwoBoxes(Path dir, MySurveyProject project) {
		RvDemoManager man = RvDemoManager.getInstance();
		RvDemoCampaign camp = man.getActiveCampaign();
		// two boxes 1 x 2 x 0.3 and 2 x 2 x 0.3, centred on x = 0 and x = 4, put in the campaign as the item menu does
		for (int i = 0; i < 2; i++) {
			RvGenericBoxItem box = new RvGenericBoxItem(RvAppState.getCurrent(), project);
			box.set_DUM(1 + i, 2, 0.3f, true);
			Matrices.Mat4f mtx = new Matrices.Mat4f();
			mtx.setIdentity();
			mtx.m03 = 4 * i;
			box.setTransformationMatrix_DUM(mtx);
			box.calculateInnerFields();
			box.setFullyCreated(true);
			project.getDE().processAddItem(box, project.getDE().addNewTopGroup("boxes" + i, true));
			assertTrue(camp.setGlobalStatus(box, project, camp.getStatus(), true));
		}
		File file = dir.resolve("campaign." + RvDemoManager.EXT_STANDALONE.getExt()).toFile();
		assertTrue(man.exportCampaigns(file));
		return file;
	}
}

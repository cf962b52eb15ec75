package demolition;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.File;
import java.nio.file.Path;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import app.appstate.AppStateReset;
import app.project.MySurveyProject;
import util.orga.LicenceVersion;
import util.orga.RvFunctionManager;

/** An import with merge answered Yes: a same-named campaign is merged and compiled, the others are added. */
@ExtendWith(AppStateReset.class)
class RvDemoCampaignMergeTest {

	@Test
	void campaignMergedIntoTheActiveOneIsCompiled(@TempDir Path dir) throws Exception {
		MySurveyProject project = AppStateReset.startOnNewProject(dir);
		RvFunctionManager.set_versiontype(LicenceVersion.MANAGER);
		RvDemoManager man = RvDemoManager.getInstance();
		RvDemoCampaign camp = man.getActiveCampaign();
		File file = RvDemoCampaignExportTest.exportTwoBoxes(dir, project);
		// the active campaign becomes a new empty one of the exported campaign's name
		man.setActiveCampaign(man.getCampaigns().indexOf(man.addCampaign(-1, camp.getName())), false, false);
		camp.setName("kept");

		// on the dock's import, "merge" answered Yes
		importAnsweringYes(man, file);
		assertEquals(2, man.getActiveCampaign().getContainers().size());
		// the compile takes the locators touching these
		assertEquals(2, man.getDemoContainersWithStatus(RvDemoManager.DEMO_STATUS.AS_IS).size());
	}

	@Test
	void campaignWithoutConflictIsAddedWhenTheOthersAreMerged(@TempDir Path dir) throws Exception {
		AppStateReset.startOnNewProject(dir);
		RvFunctionManager.set_versiontype(LicenceVersion.MANAGER);
		RvDemoManager man = RvDemoManager.getInstance();
		RvDemoCampaign other = man.addCampaign(-1, "new");
		File file = dir.resolve("campaign." + RvDemoManager.EXT_STANDALONE.getExt()).toFile();
		assertTrue(man.exportCampaigns(file));
		// the file holds the campaigns here by name and a campaign "new" no longer here
		other.setName("renamed");
		int count = man.getCampaigns().size();

		// on the dock's import, "merge" answered Yes
		importAnsweringYes(man, file);
		assertEquals(count + 1, man.getCampaigns().size());
		assertEquals("new", man.getCampaigns().get(count).getName());
	}

	/** Imports the file on another thread, answering Yes to each dialog shown, until the import ends. */
	private static void importAnsweringYes(RvDemoManager man, File file) throws Exception {
		Thread importer = new Thread(() -> man.importCampaigns(file));
		importer.start();
		while (importer.isAlive()) {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					SwingUtilities.invokeAndWait(() -> ((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).setValue(JOptionPane.YES_OPTION));
			importer.join(100);
		}
	}
}

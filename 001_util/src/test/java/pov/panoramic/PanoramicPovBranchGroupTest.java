package pov.panoramic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import converter.FileTableManager;
import converter.ImportFileObject;
import converter.ImportOptions;
import main.MySurveyAppState;
import main.MySurvey_Core;
import main.launch.MySurvey_Application;
import pov.RvLocator;
import system.MySurveyConfiguration;
import tasks.RvTask;
import util.RvMutable;
import util.orga.LicenceVersion;
import util.orga.RvFunctionManager;
import util.resource.Rv_Resourceloader;
import view.pov.RvPanelPointOfView;

@ExtendWith(app.appstate.AppStateReset.class)
class PanoramicPovBranchGroupTest {

	/** At a level granting the demolition view, with no demolition campaign, a station's panorama loads, with its key plan. */
	@Test
	void aStationShowsWithoutADemolitionCampaign(@TempDir Path dir) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		RvFunctionManager.set_versiontype(LicenceVersion.EXPERT);
		MySurveyConfiguration conf = MySurveyConfiguration.getcurrent();
		conf.initialize_ApplicationPaths(MySurvey_Application.class);
		MySurveyAppState appState = new MySurveyAppState();
		appState.setCore(new MySurvey_Core(conf));
		appState.init(conf.get_APPLICATION_DATAPATH().resolve("config.xml").toString(), Rv_Resourceloader.getPathResDir(), null);
		// a JPG panorama converted by the import tool's steps
		File jpg = dir.resolve("st1.jpg").toFile();
		ImageIO.write(new BufferedImage(2048, 1024, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
		ImportOptions options = new ImportOptions();
		ImportFileObject station = ImportFileObject.importFile(jpg, new RvMutable.Int(1), options, new FileTableManager(), true, false, true, false, true, true).get(0);
		station.doAnalyzeImportFile(options);
		station.doConversion(dir, "tester", options, false, RvTask.NULL());
		RvLocator loc = RvLocator.createLocator(dir.resolve("st1/st1.loc"), null, true);

		RvPanelPointOfView[] pov = new RvPanelPointOfView[1];
		JFrame frame = new JFrame();
		SwingUtilities.invokeAndWait(() -> {
			frame.add(pov[0] = new RvPanelPointOfView(null, appState, false, true));
			frame.setSize(800, 600);
			frame.setVisible(true);
			pov[0].showLocator(loc);
		});
		for (int i = 0; i < 300 && pov[0].getCurrentLocator() != loc; i++)
			Thread.sleep(100);
		assertSame(loc, pov[0].getCurrentLocator());
		// with its key plan, at its size, once the panel is laid out
		SwingUtilities.invokeAndWait(() -> {
			assertEquals(new Dimension(200, 200), pov[0].keyplan().getSize());
			assertTrue(pov[0].keyplan().isShowing());
			frame.dispose();
		});
	}
}

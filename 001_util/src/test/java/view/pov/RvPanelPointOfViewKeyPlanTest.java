package view.pov;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Robot;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import main.MySurveyAppState;
import main.MySurvey_Core;
import main.launch.MySurvey_Application;
import system.MySurveyConfiguration;
import util.orga.LicenceVersion;
import util.orga.RvFunctionManager;
import util.resource.Rv_Resourceloader;

@ExtendWith(app.appstate.AppStateReset.class)
class RvPanelPointOfViewKeyPlanTest {

	/** With mixing off, as the program runs, the key plan's map shows over the panel's own canvas. */
	@Test
	void theKeyPlanShowsOverThePanorama() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		new MySurvey_Application() {}; // its static block turns AWT mixing off, as at the start
		RvFunctionManager.set_versiontype(LicenceVersion.EXPERT);
		MySurveyConfiguration conf = MySurveyConfiguration.getcurrent();
		conf.initialize_ApplicationPaths(MySurvey_Application.class);
		MySurveyAppState appState = new MySurveyAppState();
		appState.setCore(new MySurvey_Core(conf));
		appState.init(conf.get_APPLICATION_DATAPATH().resolve("config.xml").toString(), Rv_Resourceloader.getPathResDir(), null);
		RvPanelPointOfView[] pov = new RvPanelPointOfView[1];
		JFrame frame = new JFrame();
		SwingUtilities.invokeAndWait(() -> {
			frame.add(pov[0] = new RvPanelPointOfView(null, appState, false, true));
			frame.setSize(800, 700);
			frame.setVisible(true);
		});
		Thread.sleep(3000);
		Point[] at = new Point[2];
		SwingUtilities.invokeAndWait(() -> {
			// the middle of the key plan's map, and the panel's canvas at the same height beside it
			at[0] = pov[0].keyplan().siteLevelPanel().canvas().getLocationOnScreen();
			at[0].translate(pov[0].keyplan().siteLevelPanel().canvas().getWidth() / 2, pov[0].keyplan().siteLevelPanel().canvas().getHeight() / 2);
			at[1] = new Point(pov[0].canvas().getLocationOnScreen().x + pov[0].canvas().getWidth() - 20, at[0].y);
		});
		Robot robot = new Robot();
		Color map = robot.getPixelColor(at[0].x, at[0].y), panorama = robot.getPixelColor(at[1].x, at[1].y);
		SwingUtilities.invokeAndWait(frame::dispose);
		assertNotEquals(panorama, map);
	}
}

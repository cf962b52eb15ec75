package view.pov;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import main.MySurveyAppState;
import main.MySurvey_Core;
import main.launch.MySurvey_Application;
import system.MySurveyConfiguration;
import tuples.Matrices;
import util.orga.LicenceVersion;
import util.orga.RvFunctionManager;
import util.resource.Rv_Resourceloader;
import view.gen.CameraManipulator;
import view.gen.RvCanvas3D;
import view.gen.RvPanel;

@ExtendWith(app.appstate.AppStateReset.class)
class RvPanelPointOfViewKeyPlanTest {

	/** With mixing off, as the program runs, the key plan's map shows over the panel's own canvas. */
	@Test
	void theKeyPlanShowsOverThePanorama() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		JFrame frame = new JFrame();
		RvPanelPointOfView[] pov = showPointOfView(frame);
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

	/** The locked position keeps the eye on the station while a drag turns the view and the wheel zooms. */
	@Test
	void aDragTurnsTheViewInPlaceAndTheWheelZooms() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		JFrame frame = new JFrame();
		boolean optimize = RvPanel.optimizeMouseActions;
		RvPanel.optimizeMouseActions = false; // each event handled at once, on the event thread
		RvPanelPointOfView[] pov = showPointOfView(frame);
		RvCanvas3D c = pov[0].canvas();
		Matrices.Mat4d before = c.getLookAtInCommonSystem();
		double fov = c.fieldOfView();
		long t = System.currentTimeMillis();
		SwingUtilities.invokeAndWait(() -> {
			c.requestFocusInWindow();
			c.dispatchEvent(new MouseWheelEvent(c, MouseEvent.MOUSE_WHEEL, t, 0, 400, 300, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -1));
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, t + 1, MouseEvent.BUTTON1_DOWN_MASK, 400, 300, 1, false, MouseEvent.BUTTON1));
			for (int k = 1; k <= 8; k++)
				c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, t + 1 + k, MouseEvent.BUTTON1_DOWN_MASK, 400 + 10 * k, 300, 0, false, MouseEvent.NOBUTTON));
		});
		Thread.sleep(1000); // the manipulator turns the camera before each frame drawn while the button is down
		SwingUtilities.invokeAndWait(() -> {
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, t + 10, 0, 480, 300, 1, false, MouseEvent.BUTTON1));
			CameraManipulator.MoveActionType.MOVE_BACKWARD.apply(pov[0]); // as "-" or the toolbar's step back
		});
		Matrices.Mat4d after = c.getLookAtInCommonSystem();
		double zoomed = c.fieldOfView();
		RvPanel.optimizeMouseActions = optimize;
		SwingUtilities.invokeAndWait(frame::dispose);
		assertTrue(zoomed < fov && zoomed >= c.fieldOfViewMin(), "field of view " + fov + " -> " + zoomed);
		assertFalse(before.epsilonEquals(after, 1e-6), "the drag did not turn the view");
		assertEquals(before.m03, after.m03, 1e-9);
		assertEquals(before.m13, after.m13, 1e-9);
		assertEquals(before.m23, after.m23, 1e-9);
	}

	/** A closed point-of-view panel leaves the list of panels, and comes back to it when shown again. */
	@Test
	void aClosedPanelIsNoLongerListed() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		JFrame frame = new JFrame();
		RvPanelPointOfView[] pov = showPointOfView(frame);
		boolean[] listed = new boolean[2];
		SwingUtilities.invokeAndWait(() -> {
			pov[0].processClosureOperations(); // as its window is closed
			listed[0] = Arrays.asList(RvPanelPointOfView.all()).contains(pov[0]);
			pov[0].setShown(true); // as its dock view is shown again
			listed[1] = Arrays.asList(RvPanelPointOfView.all()).contains(pov[0]);
		});
		SwingUtilities.invokeAndWait(frame::dispose);
		assertFalse(listed[0]);
		assertTrue(listed[1]);
	}

	/** the start's state at EXPERT, and a point-of-view panel without a station shown at 800x700 in the frame */
	private static RvPanelPointOfView[] showPointOfView(JFrame frame) throws Exception {
		new MySurvey_Application() {}; // its static block turns AWT mixing off, as at the start
		RvFunctionManager.set_versiontype(LicenceVersion.EXPERT);
		MySurveyConfiguration conf = MySurveyConfiguration.getcurrent();
		conf.initialize_ApplicationPaths(MySurvey_Application.class);
		MySurveyAppState appState = new MySurveyAppState();
		appState.setCore(new MySurvey_Core(conf));
		appState.init(conf.get_APPLICATION_DATAPATH().resolve("config.xml").toString(), Rv_Resourceloader.getPathResDir(), null);
		RvPanelPointOfView[] pov = new RvPanelPointOfView[1];
		SwingUtilities.invokeAndWait(() -> {
			frame.add(pov[0] = new RvPanelPointOfView(null, appState, false, true));
			frame.setSize(800, 700);
			frame.setVisible(true);
		});
		Thread.sleep(3000);
		return pov;
	}
}

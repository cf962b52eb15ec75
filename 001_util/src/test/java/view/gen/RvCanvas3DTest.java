package view.gen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.jogamp.java3d.VirtualUniverse;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import app.appstate.AppStateReset;
import app.appstate.RvAppState;

import main.MySurveyAppState;
import main.MySurvey_Core;
import system.MySurveyConfiguration;
import util.RvNonTranslation;
import util.components.RvPopupContent;
import util.components.popup.RvMenuTitleItem;
import view.keyplan.RvPanelKeyPlan;
import view.ortho.RvPanelOrtho;

@ExtendWith(app.appstate.AppStateReset.class)
class RvCanvas3DTest {

	@Test
	void redrawOfAKeyPlanNotYetSizedLeavesItsCanvasToAwt() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		MySurveyAppState appState = new MySurveyAppState();
		appState.setCore(new MySurvey_Core(MySurveyConfiguration.getcurrent()));
		appState.configurationManager().readXML(RvCanvas3DTest.class.getResource("/PROGRAMDATA/config.xml"));
		List<String> errors = new CopyOnWriteArrayList<>();
		VirtualUniverse.addRenderingErrorListener(e -> errors.add(e.getErrorMessage()));
		JFrame frame = new JFrame();
		SwingUtilities.invokeAndWait(() -> {
			// the key plan of a point-of-view panel opened without a station is never given a size
			frame.getContentPane().setLayout(null);
			RvPanelKeyPlan keyPlan = new RvPanelKeyPlan(appState, null, null);
			frame.getContentPane().add(keyPlan);
			frame.setBounds(0, 0, 300, 300);
			frame.setVisible(true);
			keyPlan.siteLevelPanel().forcePanelToRedraw();
		});
		Thread.sleep(3000);
		SwingUtilities.invokeAndWait(frame::dispose);
		assertEquals(List.of(), errors);
	}

	@Test
	void overlayOfTheMouseRingsDoesNotWaitForTheAwtTreeLock() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		MySurveyAppState appState = new MySurveyAppState();
		appState.setCore(new MySurvey_Core(MySurveyConfiguration.getcurrent()));
		appState.configurationManager().readXML(RvCanvas3DTest.class.getResource("/PROGRAMDATA/config.xml"));
		JFrame frame = new JFrame();
		RvPanelOrtho[] panel = new RvPanelOrtho[1];
		SwingUtilities.invokeAndWait(() -> {
			panel[0] = showKeyPlan(frame, appState);
			panel[0].setAdjustCursorOnMouseMove(true);
			RvCanvas3D c = panel[0].canvas();
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_ENTERED, System.currentTimeMillis(), 0, 20, 20, 0, false));
		});
		Thread.sleep(1000);
		// the renderer draws the overlay holding the toolkit lock, which the event thread takes under the
		// tree lock (a dialog packed, as at Ctrl+B): drawing the mouse rings must not wait for the tree lock
		boolean blocked = false;
		synchronized (frame.getTreeLock()) {
			for (int k = 0; k < 30 && !blocked; k++) {
				panel[0].canvas().getView().repaint();
				Thread.sleep(100);
				blocked = Thread.getAllStackTraces().keySet().stream()
						.anyMatch(t -> t.getName().startsWith("J3D-Renderer") && t.getState() == Thread.State.BLOCKED);
			}
		}
		assertFalse(blocked);
		SwingUtilities.invokeAndWait(frame::dispose);
	}

	@Test
	void dragStartedAtOnceAfterAMoveEndsWithTheRelease(@TempDir Path dir) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		AppStateReset.startOnNewProject(dir);
		RvAppState appState = RvAppState.getCurrent();
		JFrame frame = new JFrame();
		boolean optimize = RvPanel.optimizeMouseActions;
		RvPanel.optimizeMouseActions = false; // each event handled at once, on the event thread
		RvPanelOrtho[] panel = new RvPanelOrtho[1];
		boolean[] tooltipShown = new boolean[1];
		SwingUtilities.invokeAndWait(() -> {
			panel[0] = showKeyPlan(frame, appState);
			frame.toFront();
			panel[0].setMovementType(CameraManipulator.ManipTypes.BIRDS_EYE);
		});
		Thread.sleep(1000);
		RvCanvas3D c = panel[0].canvas();
		long t = System.currentTimeMillis();
		SwingUtilities.invokeAndWait(() -> {
			panel[0].mousePressed(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, t, MouseEvent.BUTTON1_DOWN_MASK, 50, 50, 1, false, MouseEvent.BUTTON1));
			// the hover tooltip of the move just before the press comes after it: not shown while the button is down
			RvPopupContent tip = new RvPopupContent().setTooltip(true);
			tip.addContent(new RvMenuTitleItem(new RvNonTranslation("item")));
			Popups.show(tip, c, 50, 50);
			tooltipShown[0] = Popups.Tooltip.isVisible();
			Popups.show(null, c, 0, 0);
			for (int k = 1; k <= 20; k++)
				panel[0].mouseDragged(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, t + k, MouseEvent.BUTTON1_DOWN_MASK, 50 + 4 * k, 50, 0, false, MouseEvent.NOBUTTON));
			panel[0].mouseReleased(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, t + 21, 0, 130, 50, 1, false, MouseEvent.BUTTON1));
		});
		RvPanel.optimizeMouseActions = optimize;
		Field manipulator = RvPanel.class.getDeclaredField("m_manipulator");
		manipulator.setAccessible(true);
		boolean dragging = ((CameraManipulator) manipulator.get(panel[0])).m_isDragging;
		SwingUtilities.invokeAndWait(frame::dispose);
		assertFalse(tooltipShown[0], "tooltip shown while the button is down");
		// the release reaches the manipulator: the drag ends and the pivot marker goes
		assertFalse(dragging, "still dragging after the release");
	}

	/** shows a key plan of 250x250 in the frame; its site-level panel */
	private static RvPanelOrtho showKeyPlan(JFrame frame, RvAppState appState) {
		frame.getContentPane().setLayout(null);
		RvPanelKeyPlan keyPlan = new RvPanelKeyPlan(appState, null, null);
		keyPlan.setBounds(0, 0, 250, 250);
		frame.getContentPane().add(keyPlan);
		frame.setBounds(0, 0, 300, 300);
		frame.setVisible(true);
		return keyPlan.siteLevelPanel();
	}
}

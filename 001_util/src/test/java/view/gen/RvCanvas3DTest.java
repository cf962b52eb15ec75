package view.gen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.jogamp.java3d.VirtualUniverse;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import main.MySurveyAppState;
import main.MySurvey_Core;
import system.MySurveyConfiguration;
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
			frame.getContentPane().setLayout(null);
			RvPanelKeyPlan keyPlan = new RvPanelKeyPlan(appState, null, null);
			keyPlan.setBounds(0, 0, 250, 250);
			frame.getContentPane().add(keyPlan);
			frame.setBounds(0, 0, 300, 300);
			frame.setVisible(true);
			panel[0] = keyPlan.siteLevelPanel();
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
}

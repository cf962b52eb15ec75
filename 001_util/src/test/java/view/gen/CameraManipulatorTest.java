package view.gen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.nio.file.Path;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import app.appstate.AppStateReset;
import app.appstate.RvAppState;
import tuples.Points;
import view.threed.RvPanel3D;

/** A class of its own: the program is started once in each test class's JVM. */
@ExtendWith(app.appstate.AppStateReset.class)
class CameraManipulatorTest {

	/** "=" typed with the focus in a 3D view's canvas, through the application's key dispatcher, steps its eye forward. */
	@Test
	void equalsTypedWithTheFocusInAThreeDViewStepsItsEye(@TempDir Path dir) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		AppStateReset.startOnNewProject(dir);
		JFrame frame = new JFrame();
		RvPanel3D[] panel = new RvPanel3D[1];
		SwingUtilities.invokeAndWait(() -> {
			panel[0] = new RvPanel3D(RvAppState.getCurrent(), RvAppState.PanelContentMode.AUTOMATIC, true, null);
			frame.add(panel[0]);
			frame.setBounds(0, 0, 300, 300);
			frame.setVisible(true);
			frame.toFront();
			panel[0].canvas().requestFocus();
		});
		Thread.sleep(1000);
		RvCanvas3D c = panel[0].canvas();
		Object focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		Points.Point3d before = panel[0].getEyePosition();
		// as the keyboard gives it to the focused canvas
		SwingUtilities.invokeAndWait(() -> {
			long t = System.currentTimeMillis();
			c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, t, 0, KeyEvent.VK_EQUALS, '='));
			c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_RELEASED, t + 1, 0, KeyEvent.VK_EQUALS, '='));
		});
		Points.Point3d after = panel[0].getEyePosition();
		SwingUtilities.invokeAndWait(frame::dispose);
		assertEquals(c, focusOwner);
		assertNotEquals(before, after, "eye unchanged");
	}
}

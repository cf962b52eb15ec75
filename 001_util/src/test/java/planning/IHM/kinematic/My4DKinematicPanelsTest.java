package planning.IHM.kinematic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import app.site.RvTransformations;
import main.MySurveyAppState;
import planning.RvMy4DPlanning;
import planning.my4DElement.kinematics.My4DynKinematic;
import tuples.Points;
import tuples.Vectors;

@ExtendWith(app.appstate.AppStateReset.class)
class My4DKinematicPanelsTest {

	static JTable table(Container c) {
		for (Component child : c.getComponents()) {
			JTable t = child instanceof JTable ? (JTable) child : child instanceof Container ? table((Container) child) : null;
			if (t != null)
				return t;
		}
		return null;
	}

	static double[] firstRow(JFrame panel) {
		JTable t = table(panel.getContentPane());
		return new double[] { (double) t.getValueAt(0, 1), (double) t.getValueAt(0, 2), (double) t.getValueAt(0, 3), (double) t.getValueAt(0, 4) };
	}

	@Test
	void kinematicPanelsShowTheRealTranslationAndTheAngleInDegrees() throws Exception {
		RvMy4DPlanning planning = new RvMy4DPlanning(new MySurveyAppState());
		My4DynKinematic kinematic = new My4DynKinematic(1, "crane");
		// a move of X+2 m, Z+1.5 m and 90 degrees about Z, stored as the edition panel stores it
		Vectors.Vector3d motor = RvTransformations.realToMotorVector(2, 0, 1.5);
		kinematic.addKinematicElement(0, motor, Math.PI / 2, new Vectors.Vector3f(0, 0, 1), new Points.Point3d(), 1000, "");
		double[] expected = { 2, 0, 1.5, 90 };
		double[][] rows = new double[3][];
		SwingUtilities.invokeAndWait(() -> {
			rows[0] = firstRow(new My4DKinematicEditionPanel(planning, kinematic));
			rows[1] = firstRow(new My4DKinematicVisualizationPanel(planning, kinematic));
			rows[2] = firstRow(new My4DKinematicSmartEditionPanel(planning, kinematic));
		});
		for (double[] row : rows)
			assertArrayEquals(expected, row, 1e-9);
	}

	@Test
	void rightClickOnTheIdColumnOfTheSmartEditionTableDoesNotThrow() throws Exception {
		RvMy4DPlanning planning = new RvMy4DPlanning(new MySurveyAppState());
		My4DynKinematic kinematic = new My4DynKinematic(1, "crane");
		kinematic.addKinematicElement(0, new Vectors.Vector3d(1, 0, 0), 0, new Vectors.Vector3f(0, 0, 1), new Points.Point3d(), 1000, "");
		SwingUtilities.invokeAndWait(() -> {
			My4DKinematicSmartEditionPanel panel = new My4DKinematicSmartEditionPanel(planning, kinematic);
			panel.setVisible(true);
			JTable t = table(panel.getContentPane());
			t.changeSelection(0, 0, false, false); // the id cell of the first row
			MouseEvent press = new MouseEvent(t, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3);
			for (MouseListener l : t.getMouseListeners())
				if (l.getClass().getEnclosingClass() == My4DKinematicSmartEditionPanel.class)
					assertDoesNotThrow(() -> l.mousePressed(press));
			panel.dispose();
		});
	}
}

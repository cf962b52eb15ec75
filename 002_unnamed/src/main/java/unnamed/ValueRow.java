package unnamed;

import javax.swing.JLabel;
import javax.swing.JTextField;

import tuples.Matrices.Mat4f;

/** The controls of one matrix row of a settings panel: its label, the x, y and z fields and their change from the matrix. */
public class ValueRow {

	public JLabel label;
	public String format;
	public boolean showDelta;
	public Mat4f matrix;
	public JTextField xField;
	public JTextField yField;
	public JTextField zField;
	public JLabel xDelta;
	public JLabel yDelta;
	public JLabel zDelta;
}

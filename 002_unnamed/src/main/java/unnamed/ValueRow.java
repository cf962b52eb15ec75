package unnamed;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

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

	/** The text kept with the value (a record's name); made by {@link #build}. */
	public JTextField textField;

	/**
	 * Completes the row: a text field after its other fields, in the panel holding the row, and the
	 * matrix (a copy of the one shown) following the x, y and z typed in its fields.
	 */
	public void build() {
		textField = new JTextField();
		textField.setColumns(10);
		if (label != null && label.getParent() != null) {
			label.getParent().add(textField);
		}
		if (matrix == null) {
			return;
		}
		matrix = new Mat4f(matrix);
		DocumentListener follow = new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				readFields();
			}

			public void removeUpdate(DocumentEvent e) {
				readFields();
			}

			public void changedUpdate(DocumentEvent e) {
				readFields();
			}
		};
		for (JTextField f : new JTextField[] { xField, yField, zField }) {
			if (f != null) {
				f.getDocument().addDocumentListener(follow);
			}
		}
	}

	/** Puts the numbers typed in the x, y and z fields in the matrix's translation; a field that holds none is skipped. */
	private void readFields() {
		matrix.m03 = read(xField, matrix.m03);
		matrix.m13 = read(yField, matrix.m13);
		matrix.m23 = read(zField, matrix.m23);
	}

	private static float read(JTextField field, float old) {
		try {
			return field != null ? Float.parseFloat(field.getText().trim()) : old;
		} catch (NumberFormatException e) {
			return old;
		}
	}

	/** Lets the user change the x, y and z fields or not. */
	public void setValueEditable(boolean editable) {
		for (JTextField f : new JTextField[] { xField, yField, zField }) {
			if (f != null) {
				f.setEditable(editable);
			}
		}
	}

	/** Lets the user change the text field or not. */
	public void setTextEditable(boolean editable) {
		if (textField != null) {
			textField.setEditable(editable);
		}
	}
}

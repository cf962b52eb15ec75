package unnamed;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;

/**
 * Edits the starting placement of a clip version relative to its element: the three rows of the placement
 * (rotation and scale, then translation), taken when confirmed.
 */
public class TransformEditPanel extends JDialog {

	private static final long serialVersionUID = 1L;

	private final ClipVersion version;
	private final JSpinner[] fields = new JSpinner[12];

	public TransformEditPanel(MainFrame2 owner, ClipVersion version) {
		super(owner);
		this.version = version;
		Mat4f offset = version.getOffsetMatrix();
		JPanel grid = new JPanel(new GridLayout(3, 4, 4, 4));
		for (int i = 0; i < this.fields.length; i++) {
			double value = offset != null ? offset.getElement(i / 4, i % 4) : (i / 4 == i % 4 ? 1d : 0d);
			this.fields[i] = new JSpinner(new SpinnerNumberModel(value, -1e9, 1e9, 0.1));
			grid.add(this.fields[i]);
		}
		JButton ok = new JButton(UIManager.getString("OptionPane.okButtonText"));
		ok.addActionListener(e -> apply());
		JButton cancel = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
		cancel.addActionListener(e -> dispose());
		JPanel buttons = new JPanel();
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().add(grid, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setLocationRelativeTo(owner);
	}

	/** Takes the values as the version's starting placement and closes. */
	private void apply() {
		Mat4d offset = new Mat4d();
		offset.setIdentity();
		for (int i = 0; i < this.fields.length; i++) {
			offset.setElement(i / 4, i % 4, ((Number) this.fields[i].getValue()).doubleValue());
		}
		this.version.setOffsetMatrix(offset);
		this.version.setModified(true);
		dispose();
	}
}

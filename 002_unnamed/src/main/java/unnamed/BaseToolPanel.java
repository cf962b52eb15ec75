package unnamed;

import javax.swing.BorderFactory;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;

import org.jogamp.vecmath.Tuple3d;
import org.jogamp.vecmath.Tuple3f;

import tuples.Point3;
import tuples.Points.Point3d;
import util.components.RvPointPanel.TupleProperty;

/**
 * A panel editing a 3D position in three number fields, with a row of tool buttons below them. Subclasses lay
 * the fields out, add their buttons and start pick tools; the base keeps whether a tool is running.
 */
public class BaseToolPanel extends JPanel {

	protected final LocalizedMessage legend;
	protected final ColumnKind kind;
	protected EditMode editMode;
	/** How many columns the fields take. */
	protected int sectionCount = 3;
	protected ComponentSpec spec;
	protected JPanel buttonPanel;
	/** The position shown, as last set or read. */
	protected Point3d offset = new Point3d();
	private final JFormattedTextField[] fields = new JFormattedTextField[3];
	private boolean toolActive;

	public BaseToolPanel(LocalizedMessage legend, boolean bordered, ColumnKind kind, EditMode editMode, JPanel mainPanel) {
		this.legend = legend;
		this.kind = kind;
		this.editMode = editMode;
		if (bordered && legend != null) {
			setBorder(BorderFactory.createTitledBorder(legend.toString()));
		}
		buildDescription();
		for (int i = 0; i < fields.length; i++) {
			fields[i] = new JFormattedTextField(Double.valueOf(0));
			fields[i].setColumns(8);
			add(fields[i]);
		}
		initButtons();
		add(buttonPanel);
		updateButtons();
		if (mainPanel != null) {
			mainPanel.add(this);
		}
	}

	/** Sets the layout: one column per section. */
	protected void buildDescription() {
		spec = new ComponentSpec("insets 0", "[grow]".repeat(sectionCount), "[][]");
		setLayout(spec.toLayout());
	}

	protected void initButtons() {
		buttonPanel = new JPanel();
	}

	/** The fields can be typed in only when the panel is editable. */
	public void updateButtons() {
		boolean editable = editMode == EditMode.ENABLED;
		for (JFormattedTextField field : fields) {
			if (field != null) {
				field.setEditable(editable);
			}
		}
	}

	public EditMode getEditMode() {
		return editMode;
	}

	public void setEditMode(EditMode mode) {
		this.editMode = mode;
		updateButtons();
	}

	/** The position in the fields. */
	public Point3d getValue() {
		double[] v = new double[3];
		for (int i = 0; i < 3; i++) {
			Object value = fields[i].getValue();
			v[i] = value instanceof Number ? ((Number) value).doubleValue() : 0;
		}
		offset = new Point3d(v[0], v[1], v[2]);
		return new Point3d(offset);
	}

	/** Shows {@code p} in the fields (a point of neither double nor float coordinates shows as the origin). */
	public void setValue(Point3 p) {
		if (p instanceof Tuple3d) {
			offset = new Point3d(((Tuple3d) p).x, ((Tuple3d) p).y, ((Tuple3d) p).z);
		} else if (p instanceof Tuple3f) {
			offset = new Point3d(((Tuple3f) p).x, ((Tuple3f) p).y, ((Tuple3f) p).z);
		} else {
			offset = new Point3d();
		}
		fields[0].setValue(offset.x);
		fields[1].setValue(offset.y);
		fields[2].setValue(offset.z);
	}

	/** Sets the whole tuple of the property (POINT3, ANGLE3 or DIR3, as RvPointPanel.setValue) and shows it. */
	protected void move(TupleProperty property, Tuple3d value, boolean notify) {
		setValue(new Point3d(value));
	}

	// Tools

	public boolean isActive() {
		return toolActive;
	}

	public void beginTool() {
		toolActive = true;
	}

	/** Ends the running tool; {@code pickResult}: whether it ended on a pick. */
	protected synchronized void deactivate(boolean pickResult) {
		toolActive = false;
	}

	protected void releaseTool(boolean pickResult) {
		deactivate(pickResult);
	}

	/** Ends the running tool after its pick. */
	protected void finishTool() {
		deactivate(true);
	}

	/** Takes a click on a scene object while a tool runs; false: not taken. */
	protected synchronized boolean handleClick(SceneObject object) {
		return false;
	}

	protected boolean handlePress(SceneObject object) {
		return false;
	}
}

/*
 * Builds a Swing editor for one layer's list of motion steps. It lists the controller's scene
 * nodes and keeps a reference translation and rotation. Picking a node resets that reference to
 * the node's pose. The add button turns the change from the reference to the chosen node into a
 * new motion step on the layer and a new table row, then moves the reference forward. Save writes
 * the layer name back and adds or updates the layer through the controller; save and cancel both
 * reapply every node's transform with its cached material and hide the frame.
 */
package unnamed;

import tuples.Vectors.Vector3f;
import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Vectors.Vector3d;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

public class TransformFrame extends JFrame implements KeyHandler, MouseListener {

	/**
	 * Content pane holding the control panel, the scrollable step table and the save/cancel panel.
	 */
	private JPanel projectField;
	/**
	 * Holds the step duration as a number; the add button parses it and converts it with the unit
	 * chosen in the unit combo.
	 */
	private JTextField nameField;
	JTable table;
	Controller project;
	/**
	 * Each row mirrors one motion step: index, x, y, z translation, rotation, axis, formatted
	 * duration and value.
	 */
	private DefaultTableModel tableModel;
	Clip selector;
	/**
	 * Filled from the controller only when one is given; otherwise stays null.
	 */
	private List<SceneDocument> nodes;
	/**
	 * Reference translation; the add button subtracts it from the chosen node's translation and
	 * then replaces it, so each step is relative to the previous one.
	 */
	private Vector3f origin;
	/**
	 * Reference Euler angles in radians, as returned by MatUtil.toAngles; the add button converts
	 * to degrees only for display.
	 */
	private double[] rotation;
	/**
	 * Keyed by node name, so with duplicate names the last node in the list wins.
	 */
	HashMap<String, SceneDocument> nodesByName;
	/**
	 * Materials captured when the frame is built; refreshNodes reapplies transforms with these
	 * rather than with current materials.
	 */
	private HashMap<String, PropertyMap> materialsByName;
	HashMap<String, Detail> layersByName;
	/**
	 * Free text stored unchanged as the step's value.
	 */
	private JTextField valueField;
	Detail layer = null;
	/**
	 * Built once by the static initializer; indices are used for the title, labels, button texts,
	 * column names and MigLayout constraints.
	 */
	private static final String[] strings;
	// decodes the string table
	static {
		// Room for 58 entries; count is the next free slot.
		String[] tmp = new String[58];
		int count = 0;

		String joined = "";
		int length = joined.length();
		char op = 2;
		int index = -1;
		main: while (true) {
			int bias = 125;

			// op is the length of the group to read; after each group, the character that follows
			// gives the next group's length.
			String group = joined.substring(++index, index + op);
			int type = -1;
			while (true) {
				char[] cipher = group.toCharArray();
				int n3 = cipher.length;
				int j = 0;
				// groups of at most one character skip the bounds check on the first pass
				boolean isBlock = n3 > 1;
				while (!isBlock || j < n3) {
					char c = cipher[j];
					int mask;
					switch (j % 7) {
					case 0:
						mask = 84;
						break;
					case 1:
						mask = 93;
						break;
					case 2:
						mask = 48;
						break;
					case 3:
						mask = 119;
						break;
					case 4:
						mask = 62;
						break;
					case 5:
						mask = 116;
						break;
					default:
						mask = 26;
					}
					// Each character is XORed with bias combined with one of seven masks, chosen
					// by its position modulo 7.
					cipher[j] = (char) (c ^ (bias ^ mask));
					j++;
					isBlock = true;
				}
				String tempStr = new String(cipher).intern();
				switch (type) {
				case 0:
					tmp[count++] = tempStr;
					index += op;
					if (index < length) {
						op = joined.charAt(index);
						break;
					}
					break main;
				default:
					tmp[count++] = tempStr;
					index += op;
					if (index < length) {
						op = joined.charAt(index);
						continue main;
					}
					joined = "";
					length = joined.length();
					op = 12;
					index = -1;
					break;
				}
				group = joined.substring(++index, index + op);
				type = 0;
			}
		}
		// Published only after the loop finishes, so every later read sees the full table.
		strings = tmp;
	}

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Swing components are built on the event dispatch thread through invokeLater.
		EventQueue.invokeLater(new EmptyTask3());
	}

	public Controller getProject() {
		return this.project;
	}

	public void setProject(Controller project) {
		this.project = project;
	}

	public HashMap<String, SceneDocument> getNodesByName() {
		return this.nodesByName;
	}

	public HashMap<String, Detail> getLayersByName() {
		return this.layersByName;
	}

	public List<Detail> getLayers() {
		return this.project.getLayers();
	}

	/**
	 * Returns the same list as getLayers; save uses it only to check that the controller has a
	 * layer list.
	 */
	public List<Detail> getLayerList() {
		return this.project.getLayers();
	}

	/**
	 * Create the frame.
	 */
	public TransformFrame(final Controller project, final Detail layer) {
		// Cleared here and assigned from the parameter a few steps later.
		this.project = null;

		this.origin = new Vector3f();
		this.rotation = new double[3];
		// Read once for the whole constructor; a non-null key changes how the loops start and
		// leaves the node combo empty.
		String key = LayerFeatureWindow.getKey();

		this.nodesByName = new HashMap<String, SceneDocument>();
		this.materialsByName = new HashMap<String, PropertyMap>();
		this.layersByName = new HashMap<String, Detail>();
		this.layer = null;
		this.setTitle(strings[27]);
		this.project = project;
		this.layer = layer;
		// A null layer argument falls back to the controller's selected layer. Save still checks
		// the original argument to decide between adding and updating.
		if (this.layer == null) {
			this.layer = this.project.getSelectedLayer();
		}

		this.setAlwaysOnTop(true);
		this.setBounds(100, 100, 450, 300);
		this.projectField = new JPanel();
		this.projectField.setBorder(new EmptyBorder(5, 5, 5, 5));
		this.setContentPane(this.projectField);
		this.projectField.setLayout(new MigLayout("", strings[6], strings[28]));
		// The focus listener gets both this frame and the controller.
		this.addWindowFocusListener(new ThirdFocusListener(this, this.project));
		final JPanel panel = new JPanel();
		this.projectField.add(panel, strings[31]);
		panel.setLayout(new MigLayout("", strings[37], strings[53]));
		this.nodes = null;
		if (this.project != null) {
			this.nodes = this.project.getNodes();
		}
		panel.add(new JLabel(strings[54]), strings[25]);
		final JTextField textField = new JTextField();
		textField.setText(this.layer.getName());
		textField.setColumns(10);
		panel.add(textField, strings[19]);
		String[] nodeDataArray = null;
		// One pass fills the combo's name array and both name maps from the same node, so all
		// three stay aligned.
		if (this.nodes != null) {
			nodeDataArray = new String[this.nodes.size()];
			int i = 0;
			// a non-null key skips the bounds check on the first pass
			for (boolean skipCheck = key != null; skipCheck || i < this.nodes.size(); ++i) {
				SceneDocument mapNode = this.nodes.get(i);
				nodeDataArray[i] = mapNode.getName();
				this.nodesByName.put(mapNode.getName(), mapNode);
				this.materialsByName.put(mapNode.getName(), mapNode.getMaterial());
				skipCheck = false;
			}
		}
		// The combo gets the names only when there is at least one and the key is null; otherwise
		// it starts empty.
		JComboBox node = nodeDataArray != null && nodeDataArray.length > 0 && key == null
				? new JComboBox(nodeDataArray) : new JComboBox();
		final JComboBox nodeCombo = node;
		// Resets the reference pose. For a ProjectDocument, computeRotation takes the angles from
		// the linked node and the translation from the world transform; with a null key it stops
		// there. Otherwise the node's own transform supplies the translation column (m03, m13,
		// m23) and the angles.
		node.addActionListener(actionEvent -> {
            String string = LayerFeatureWindow.getKey();
            String nodeName = (String) nodeCombo.getSelectedItem();
            String flag = string;
            SceneDocument selectedNode = TransformFrame.this.nodesByName.get(nodeName);
            if (selectedNode instanceof ProjectDocument) {
                TransformFrame.this.rotation = TransformFrame.this.computeRotation(selectedNode, TransformFrame.this.origin);
                if (flag == null) {
                    return;
                }
            }
            Mat4f matrix = selectedNode.getTransform();
            TransformFrame.this.origin.set(matrix.m03, matrix.m13, matrix.m23);
            TransformFrame.this.rotation = MatUtil.toAngles(new Mat4d(matrix));
        });
		panel.add(new JLabel(strings[43]), strings[13]);
		panel.add(node, strings[36]);
		JButton button = new JButton(strings[7]);
		final JComboBox nodeCombo2 = node;
		// Passes the selected node, looked up by name, to MainFrame2.dispatchEvent.
		button.addActionListener(actionEvent -> {
            String string = (String) nodeCombo2.getSelectedItem();
            SceneDocument selectedNode = TransformFrame.this.nodesByName.get(string);
            MainFrame2.dispatchEvent(selectedNode);
        });
		panel.add(button, strings[1]);
		JButton button2 = new JButton(strings[41]);
		final JComboBox nodeCombo3 = node;
		button2.addActionListener(actionEvent -> {
            TransformFrame.this.showNodeDetails(nodeCombo3);
        });
		panel.add(button2, strings[24]);
		panel.add(new JLabel(strings[46]), strings[51]);
		String[] comboData = new String[] { "", "", "" };
		JComboBox axisCombo = new JComboBox(comboData);
		panel.add(axisCombo, strings[40]);
		panel.add(new JLabel(strings[45]), strings[50]);
		this.nameField = new JTextField();
		panel.add(this.nameField, strings[3]);
		this.nameField.setColumns(10);
		this.nameField.setText("");
		// Offers every DurationUnit constant as the unit for the duration field.
		JComboBox unitCombo = new JComboBox(DurationUnit.values());
		panel.add(unitCombo, strings[17]);
		panel.add(new JLabel(strings[9]), strings[55]);
		this.valueField = new JTextField();
		panel.add(this.valueField, strings[42]);
		this.valueField.setColumns(10);
		JButton show = new JButton(strings[22]);
		final JComboBox nodeCombo4 = node;
		// Adds one motion step from the reference pose to the pose of the selected node.
		show.addActionListener(actionEvent -> {
            // The current row count becomes the new step's index, so indices match row positions
            // while rows are only appended.
            int rowCount = TransformFrame.this.tableModel.getRowCount();
            String flag = LayerFeatureWindow.getKey();
            String string = (String) nodeCombo4.getSelectedItem();
            SceneDocument tmpNode = TransformFrame.this.nodesByName.get(string);
            double[] angles = new double[3];
            Vector3f newOrigin = new Vector3f();
            double[] rotation2;
            // Same pose logic as the selection listener, but written to locals so the reference
            // stays unchanged until the step is recorded.
            compute: {
                if (tmpNode instanceof ProjectDocument) {
                    rotation2 = TransformFrame.this.computeRotation(tmpNode, newOrigin);
                    if (flag == null) {
                        break compute;
                    }
                }
                Mat4f matrix = tmpNode.getTransform();
                newOrigin.set(matrix.m03, matrix.m13, matrix.m23);
                rotation2 = MatUtil.toAngles(new Mat4d(matrix));
            }
            // Non-numeric text makes parseDouble throw NumberFormatException, and nothing after
            // this line runs: no step, no row, no reference change.
            double d = Double.parseDouble(TransformFrame.this.nameField.getText());
            DurationUnit type = (DurationUnit) unitCombo.getSelectedItem();
            // The converted duration is cast to long, so any fractional part is truncated.
            long time = (long) DurationUnit.convert(Double.valueOf(d), type);
            String value = TransformFrame.this.valueField.getText();
            String axis = (String) axisCombo.getSelectedItem();
            float change = 0.0f;
            // The change is the new angle minus the reference angle on the branch that applies, in
            // radians; if no branch applies, it stays 0.0f.
            axisChange: {
                if (axis.equalsIgnoreCase("")) {
                    float f = (float) rotation2[0];
                    change = (float) (f - TransformFrame.this.rotation[0]);
                    if (flag == null) {
                        break axisChange;
                    }
                }
                if (axis.equalsIgnoreCase("")) {
                    float f = (float) rotation2[1];
                    change = (float) (f - TransformFrame.this.rotation[1]);
                    if (flag == null) {
                        break axisChange;
                    }
                }
                if (axis.equalsIgnoreCase("")) {
                    float f = (float) rotation2[2];
                    change = (float) (f - TransformFrame.this.rotation[2]);
                }
            }
            // Example: reference (1, 2, 3) and new origin (4, 2, 0) give a delta of (3, 0, -3).
            Vector3f delta = new Vector3f();
            delta.set(newOrigin.x - TransformFrame.this.origin.x, newOrigin.y - TransformFrame.this.origin.y,
                    newOrigin.z - TransformFrame.this.origin.z);
            // The row shows the translation read back from the returned step, not the local delta.
            MotionStep motion = TransformFrame.this.layer.addMotion(rowCount, delta, change, axis, time, value);
            double x = motion.getTranslation().x;
            double y = motion.getTranslation().y;
            double z = motion.getTranslation().z;
            // Rotation is shown in degrees; a change of π/2 radians appears as 90.0.
            Object[] objectArray = new Object[] { rowCount, x, y, z, change * 180.0f / Math.PI, axis, UiHelper.format(time), value };
            TransformFrame.this.tableModel.addRow(objectArray);
            // Moves the reference to the new pose so the next step chains from this one.
            TransformFrame.this.origin.set(newOrigin);
            TransformFrame.this.rotation = rotation2;
        });
		panel.add(show, strings[20]);
		JScrollPane tableScroll = new JScrollPane();
		this.projectField.add(tableScroll, strings[10]);
		Object[] columnNames = new Object[] { strings[0], strings[35],
				strings[21], strings[33], strings[56], strings[44], strings[5], strings[8] };
		// Starts with no data and the eight column names above.
		this.tableModel = new ReadOnlyTableModel(this, null, columnNames);
		// Preloads one row per motion step already on the layer, using each step's stored index.
		if (this.layer.getMotions().size() > 0) {
			Iterator iterator = this.layer.getMotions().iterator();
			// a non-null key skips the hasNext check on the first pass
			boolean skipCheck = key != null;
			while (skipCheck || iterator.hasNext()) {
				MotionStep mapEl = (MotionStep) iterator.next();
				double d = mapEl.getTranslation().x;
				double y = mapEl.getTranslation().y;
				double z = mapEl.getTranslation().z;
				double change = mapEl.getRotation();
				String action = mapEl.getAxis();
				mapEl.getDuration();
				mapEl.getValue();
				Object[] row = new Object[] { mapEl.getIndex(), d, y, z, change, action, UiHelper.format(mapEl.getDuration()),
						mapEl.getValue() };
				this.tableModel.addRow(row);
				skipCheck = false;
			}
		}
		// The table takes both this frame and the model; clicks on it go to
		// OpenDetailsMouseListener.
		this.table = new ResultTable(this, this.tableModel);
		tableScroll.setViewportView(this.table);
		this.table.addMouseListener(new OpenDetailsMouseListener(this));
		final JPanel buttonPanel = new JPanel();
		this.projectField.add(buttonPanel, strings[26]);
		JButton save = new JButton(strings[38]);
		save.addActionListener(actionEvent -> {
            TransformFrame.this.layer.setName(textField.getText());
            String string = LayerFeatureWindow.getKey();
            TransformFrame.this.layer.update();
            // This layer is the constructor argument captured by the lambda, not the field. When
            // it is null the frame was opened for the selected layer, which is added to the
            // controller; otherwise the layer is updated.
            if (layer == null) {
                if (TransformFrame.this.getLayerList() != null) {
                    project.addLayer(TransformFrame.this.layer);
                    if (string != null) {
                        TransformFrame.this.project.updateLayer(TransformFrame.this.layer);
                    }
                }
            } else {
                TransformFrame.this.project.updateLayer(TransformFrame.this.layer);
            }
            // The frame is hidden, not disposed, so it can be shown again with its state intact.
            TransformFrame.this.refreshNodes();
            TransformFrame.this.setVisible(false);
        });
		buttonPanel.setLayout(new MigLayout("", strings[34], strings[15]));
		buttonPanel.add(save, strings[14]);
		JButton cancel = new JButton(strings[32]);
		cancel.addActionListener(actionEvent -> {
            TransformFrame.this.refreshNodes();
            TransformFrame.this.setVisible(false);
        });
		buttonPanel.add(cancel, strings[11]);
		if (Logger2.getInstance() == null) {
			LayerFeatureWindow.setKey("");

		}
	}

	private double[] computeRotation(final SceneDocument aMapNode, final Vector3f out) {
		// Angles come from the linked node's local transform; translation comes from this node's
		// world transform and is written into out. The cast fails for any other node type, so
		// callers check instanceof first.
		Mat4f matrix = ((ProjectDocument) aMapNode).getLink().getTransform();
		Mat4f matrix2 = aMapNode.getWorldTransform();
		out.set(matrix2.m03, matrix2.m13, matrix2.m23);
		return MatUtil.toAngles(new Mat4d(matrix));
	}

	private void showNodeDetails(final JComboBox nodeCombo) {
		// Unlike the selection and add listeners, the non-project path here uses the world
		// transform, so the shown pose can differ from the one used for steps.
		String tmpString = (String) nodeCombo.getSelectedItem();
		SceneDocument tmpNode = this.nodesByName.get(tmpString);
		String open = LayerFeatureWindow.getKey();
		double[] rotation = new double[3];
		String aName = open;
		Vector3f tmpOrigin = new Vector3f();
		double[] rotation3;
		compute: {
			if (tmpNode instanceof ProjectDocument) {
				rotation3 = this.computeRotation(tmpNode, tmpOrigin);
				if (aName == null) {
					break compute;
				}
			}
			Mat4f matrix = tmpNode.getWorldTransform();
			tmpOrigin.set(matrix.m03, matrix.m13, matrix.m23);
			rotation3 = MatUtil.toAngles(new Mat4d(matrix));
		}
		Vector3d tmpTranslation = Filters.toVector(tmpOrigin.x, tmpOrigin.y, tmpOrigin.z);
		JFrame tmpFrame = new JFrame(strings[16]);
		// Closing this details window disposes only it and leaves the editor open.
		tmpFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		tmpFrame.getContentPane().setLayout(new MigLayout("", strings[23], strings[47]));
		JPanel panel = new JPanel();
		panel.setLayout(new MigLayout("", strings[23], strings[29]));
		panel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null), strings[16], TitledBorder.CENTER, TitledBorder.TOP, null, null));
		tmpFrame.getContentPane().add(panel, strings[2]);
		panel.add(new JLabel(strings[39]), strings[2]);
		JTextField transX = new JTextField();
		transX.setText("" + UiHelper.format(tmpTranslation.x));
		transX.setColumns(10);
		panel.add(transX, strings[48]);
		JTextField transY = new JTextField();
		transY.setText("" + UiHelper.format(tmpTranslation.y));
		transY.setColumns(10);
		panel.add(transY, strings[30]);
		JTextField transZ = new JTextField();
		transZ.setText("" + UiHelper.format(tmpTranslation.z));
		transZ.setColumns(10);
		panel.add(transZ, strings[49]);
		panel.add(new JLabel(strings[57]), strings[52]);
		JTextField rotX = new JTextField();
		// Angles are stored in radians and shown in degrees; 0.5236 rad shows as about 30.0.
		rotX.setText("" + UiHelper.format(rotation3[0] * 180.0 / Math.PI));
		rotX.setColumns(10);
		panel.add(rotX, strings[12]);
		JTextField rotY = new JTextField();
		rotY.setText("" + UiHelper.format(rotation3[1] * 180.0 / Math.PI));
		rotY.setColumns(10);
		panel.add(rotY, strings[18]);
		JTextField rotZ = new JTextField();
		rotZ.setText("" + UiHelper.format(rotation3[2] * 180.0 / Math.PI));
		rotZ.setColumns(10);
		panel.add(rotZ, strings[4]);
		tmpFrame.pack();
		tmpFrame.setVisible(true);
	}

	private void refreshNodes() {
		// Each node's transform is rebuilt from an identity matrix using the material captured at
		// construction.
		String key = LayerFeatureWindow.getKey();
		int i = 0;
		// a non-null key skips the bounds check on the first pass
		for (boolean skipCheck = key != null; skipCheck || i < this.nodes.size(); ++i) {
			SceneDocument node = this.nodes.get(i);
			PropertyMap material = this.materialsByName.get(node.getName());
			Mat4d matrix = new Mat4d();
			matrix.setIdentity();
			node.applyTransform(matrix, material, true, true, true);
			skipCheck = false;
		}
	}

	@Override
	public boolean handleKey(final KeyEvent e) {
		// Both branches return true, so every key event is reported as handled.
		switch (e.getKeyCode()) {
		case KeyEvent.VK_CONTROL:
			return true;
		default:
			return true;
		}
	}

	/**
	 * The mouse callbacks are empty; the table's clicks are handled by the listener attached in
	 * the constructor.
	 */
	@Override
	public void mouseClicked(final MouseEvent event) {
	}

	@Override
	public void mouseEntered(final MouseEvent event) {
	}

	@Override
	public void mouseExited(final MouseEvent event) {
	}

	@Override
	public void mousePressed(final MouseEvent event) {
	}

	@Override
	public void mouseReleased(final MouseEvent event) {
	}
}

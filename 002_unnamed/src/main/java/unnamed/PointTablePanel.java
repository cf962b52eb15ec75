/*
 * Swing panel that edits one clip version: its name, linked scene item, detail category, duration
 * and unit, option, linked groups, and a position in local coordinates. The constructor takes the
 * controller, main frame and settings from the dialog, converts the clip's origin matrix to local
 * coordinates, builds the rows in initComponents, then fills them from the clip version in
 * refreshFields. Position, offset and origin are kept in step: typing a coordinate sets position
 * and derives offset as position minus origin, and a workspace origin change moves the fields to
 * origin plus offset. apply writes the edited values back to the clip version and asks the
 * controller to update the clip. Task and selection events rebuild the item, detail and option
 * lists, and every label text and layout constraint is read from the static strings table.
 */
package unnamed;

import rv3D.NotNull;

import tuples.Matrices.Mat3f;
import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

public class PointTablePanel extends JPanel implements
	KeyframeListener, TreeModelListener2, SelectionObserver, DialogListener, KeyHandler {

	protected BaseDialog dialog = null;
	protected MainFrame2 mainFrame = null;
	protected Controller controller = null;
	protected ApplicationState settings = null;
	protected Clip clip;
	protected ClipVersion clipVersion;
	private LinkDialog linkDialog = null;
	/**
	 * Maps each option name shown in optionCombo to its ModuleOption; it is rebuilt whenever the
	 * option list is rebuilt, so apply can turn the selected name back into an option.
	 */
	private HashMap<String, ModuleOption> optionsByName = new HashMap<String, ModuleOption>();

	private JTextField xField;
	private JTextField yField;
	private JTextField zField;

	/**
	 * Detail chosen in the category combo; the properties button opens its window and apply passes
	 * it to the clip version.
	 */
	private Detail detail = null;

	private JComboBox itemCombo;
	private JComboBox categoryCombo;
	JComboBox optionCombo = null;
	public ClipVersion getClipVersion() {
	    return this.clipVersion;
	}
	private JComboBox unitCombo;
	private JTextField nameField;
	private JTextField lengthField;

	/**
	 * Clip origin in local coordinates; it stays at (0,0,0) when the clip has no origin matrix,
	 * and onChanged replaces it.
	 */
	private Point3d origin = new Point3d();

	private JLabel zLabel;
	private JLabel yLabel;
	private JLabel xLabel;
	/**
	 * Edited position in local coordinates; the coordinate listeners, the item combo and
	 * onTaskResumed all write it.
	 */
	private Point3d position = new Point3d();
	/**
	 * Position minus origin, shown in the x, y and z labels. For example, origin.x 10 and a typed
	 * x of 12.5 give offset.x 2.5.
	 */
	private Point3d offset = new Point3d();

	private JCheckBox groupsBox;
	private JPanel topPanel;
	JPanel enablePanel;
	private JCheckBox enableBox;

/**
 * The clip version's own item takes precedence; the item combo is consulted only when the clip
 * version has none, so changing the combo has no effect while such an item exists.
 */
private SceneDocument currentItem() {
	if (this.clipVersion == null) return null;
	if (this.clipVersion.getItem() != null) return this.clipVersion.getItem();
	return itemFromCombo();
}

/**
 * Looks up the item by the name selected in the combo, so itemCombo must already exist when this
 * runs.
 */
private SceneDocument itemFromCombo() {
	String name = (String) this.itemCombo.getSelectedItem();

	return this.controller.findItem(name);
}


	/**
	 * If the dialog, main frame or controller is missing, the constructor returns before any
	 * component is built and every UI field stays null, so later calls such as apply or the event
	 * handlers would find no components.
	 */
	public PointTablePanel(BaseDialog dialog, @NotNull ClipVersion version2) {
		this.dialog = dialog;

		if (this.dialog == null) {
			return;
		}
		this.mainFrame = dialog.getPageView();
		this.controller = (Controller) dialog.getSession();

		this.settings= dialog.getSettings();
		this.clipVersion = version2;
		this.clip = this.clipVersion.getClip();
		if (this.clipVersion == null) {
			return;
		}
		if (this.mainFrame == null) {
			return;
		}
		if (this.controller == null) {
			return;
		}
		setBounds(100, 100, 450, 300);
		setLayout(new MigLayout("", strings[71], strings[16]));
		{
			this.setBorder(new TitledBorder(new EtchedBorder(
				EtchedBorder.LOWERED, Color.WHITE, null),
					strings[73],
					TitledBorder.CENTER, TitledBorder.TOP, null, null));
		}

		// The link dialog is created only when the clip version has groups; addGroupsRow checks
		// the same condition before adding the button that opens it.
		if (!this.clipVersion.getGroups().isEmpty()) {
			this.linkDialog = new LinkDialog(strings[37],this.controller, clipVersion);

		}
		// Only the translation column (m03, m13, m23) of the origin matrix is used; it is
		// converted to local coordinates.
		Mat4f matrix = this.clip.getOriginMatrix();

		ProjectInfo2 info=SessionContext.getInstance().getProjectInfo();
		if (matrix != null) {
			this.origin = info.toLocal(matrix.m03, matrix.m13, matrix.m23, true);
		}

		// refreshFields writes into the fields and combos, so it has to run after initComponents
		// has created them.
		initComponents();
		refreshFields();
	}

/**
 * Copies the clip version's state into the widgets: item and detail selection, duration, position,
 * offset labels and option.
 */
private void refreshFields() {

	if (this.clipVersion == null) return;
	if (this.clipVersion.getItem() != null) {
		this.itemCombo.setSelectedItem(this.clipVersion.getItem().getName());
	}
	if (this.clipVersion.getDetail() != null) {
		this.categoryCombo.setSelectedItem(
			this.clipVersion.getDetail().getName());
	}
	Detail detail = this.clipVersion.getDetail();
	if (detail != null) {
		this.detail = detail;
	}

	// The duration is shown in the largest unit UiHelper picks. For instance, if one such unit is
	// 1000 base units, a duration of 2500 is shown as 2.5.
	long duration = this.clipVersion.getDuration();

	DurationUnit unit = UiHelper.largestUnit(duration);
	double lengthInUnits = (double) duration / DurationUnit.toBaseUnits(1, unit);
	this.lengthField.setText("" + lengthInUnits);
	this.unitCombo.setSelectedItem(unit);

	// The position matrix drives the x, y and z fields, and the offset matrix drives the x, y and
	// z labels. When there is no position matrix the fields are left empty and the earlier
	// position is kept.
	Mat4f projectMatrix = this.clipVersion.getPositionMatrix();
	Mat4f matrix = this.clipVersion.getOffsetMatrix();
	ProjectInfo2 info=SessionContext.getInstance().getProjectInfo();
	if (projectMatrix != null) {
		this.position = info.toLocal(projectMatrix.getM03(),
			projectMatrix.getM13(), projectMatrix.getM23(), true);
	}
	// Without an offset matrix the offset is reset to (0,0,0) instead of keeping the previous
	// value.
	Point3d matrix2 = new Point3d();
	if (matrix != null) {

		matrix2 = info.toLocal(matrix.getM03(),
			matrix.getM13(), matrix.getM23(), true);
	}
	this.offset = matrix2;

	this.xField.setText(projectMatrix != null ? "" + UiHelper.truncate3(this.position.x) : "");
	this.yField.setText(projectMatrix != null ? "" + UiHelper.truncate3(this.position.y) : "");
	this.zField.setText(projectMatrix != null ? "" + UiHelper.truncate3(this.position.z) : "");
	// strings[76] is placed before the number only when the value is zero or positive.
	this.xLabel.setText(strings[48] + (matrix2.x >= 0 ? strings[76] : "") + UiHelper.truncate3(matrix2.x) + "");
	this.yLabel.setText(strings[44] + (matrix2.y >= 0 ? strings[76] : "") + UiHelper.truncate3(matrix2.y) + "");
	this.zLabel.setText(strings[74] + (matrix2.z >= 0 ? strings[76] : "") + UiHelper.truncate3(matrix2.z) + "");

	if (this.clipVersion.hasOption()) {
		this.optionCombo.setSelectedItem(this.clipVersion.getSelectedOption());
	}
}

	/**
	 * Builds the top rows first, because addOptionCombo and addCoordinateFields call currentItem,
	 * which can read the item combo.
	 */
	protected void initComponents() {

		topPanel = new JPanel();
		topPanel.setLayout(new MigLayout("",
			strings[62],
			strings[8]));
		this.add(this.topPanel,
			strings[21]);

		this.enableBox =
			new JCheckBox(strings[7]);
		this.add(this.enableBox,
			strings[32]);
		this.enableBox.addActionListener(
			new CheckBoxToggleListener(
				this));

		// The enable panel holds the duration, groups, coordinate and option rows that
		// setEnabledState builds.
		this.enablePanel = new PointTableEnablePanel(this);
		this.enablePanel.setLayout(new MigLayout("",
			strings[62],
			strings[56]));

		addTopRows();
		setEnabledState(true);

		this.validate();
		this.repaint(50);
	}
/**
 * The name field starts with the clip version's name; selecting another item later overwrites it
 * with that item's name.
 */
private void addNameField() {
	JLabel nameLabel = new JLabel(strings[50]);
	this.topPanel.add(nameLabel, strings[77]);

	this.nameField = new JTextField();
	this.nameField.setText(this.clipVersion != null ?
		this.clipVersion.getName() : "");
	this.nameField.setColumns(10);
	this.topPanel.add(this.nameField, strings[59]);
}
private void addTopRows() {
	addNameField();
	addItemRow();
	addDetailRow();
}
/**
 * Builds the rows of the enable panel and sets their enabled state from the argument; each call
 * adds new components, which is why initComponents calls it only once.
 */
private void setEnabledState(boolean state) {
	addUnitRow(state);
	addGroupsRow(state);
	addCoordinateRow(state);
	addOptionRow(state);
}

/**
 * Adds the option label, the option combo, and a button that opens the item selected in the item
 * combo in an editor.
 */
private void addOptionRow(boolean state) {
	// A ProjectItem is opened with openItem and a ProjectDocument with openDocument.
	final Consumer<ConfigEvent> consumer = (ConfigEvent cfg)->{
		String[] flags = CameraEditDialog.getStrings();
		if (cfg instanceof ProjectItem) {
			controller.getEditors().openItem((ProjectItem)cfg, this.dialog);
			if (flags != null) return;
		}
		if (cfg instanceof ProjectDocument) {
			controller.getEditors().openDocument((ProjectDocument)cfg, this.dialog);
		}
	};
	JLabel optionLbl = new JLabel(strings[47]);
	optionLbl.setEnabled(state);
	this.enablePanel.add(optionLbl,
		strings[27]);

	addOptionCombo(state);

	JButton optionsBtn = new JButton(strings[20]);
	optionsBtn.setEnabled(true);
	// The button acts on the combo's selection and not on currentItem, so it can open an item
	// other than the clip version's own.
	optionsBtn.addActionListener(
		(evt) -> {
		SceneDocument itemFromCombo = itemFromCombo();
		if (itemFromCombo instanceof ConfigEvent) {
			consumer.accept((ConfigEvent) itemFromCombo);
		}
	});
	optionsBtn.setEnabled(state);
	this.enablePanel.add(optionsBtn,
		strings[75]);
}

/**
 * Adds the duration row; refreshFields fills the text field and unit later, and apply reads them
 * back.
 */
private void addUnitRow(boolean state) {
	JLabel timeLabel = new JLabel(strings[61]);
	timeLabel.setEnabled(state);
	this.enablePanel.add(timeLabel,
		strings[70]);

	this.lengthField = new JTextField();
	this.lengthField.setEnabled(state);
	this.enablePanel.add(this.lengthField, strings[42]);
	this.lengthField.setColumns(10);
	this.lengthField.setText("");

	this.unitCombo = new JComboBox(DurationUnit.values());
	this.unitCombo.setEnabled(state);
	this.enablePanel.add(this.unitCombo, strings[82]);
}

/**
 * Adds the category combo and a button that opens a LayerFeatureWindow for the detail that is
 * selected at the moment of the click.
 */
private void addDetailRow() {
	JLabel categoryLabel = new JLabel(strings[35]);
	this.topPanel.add(categoryLabel, strings[40]);

	fillDetailCombo();

	JButton propertiesBtn = new JButton(strings[26]);
	propertiesBtn.addActionListener((evt)->{
		LayerFeatureWindow frame = new LayerFeatureWindow(controller, detail);
		frame.setVisible(true);
	});
	this.topPanel.add(propertiesBtn,
		strings[79]);
}

/**
 * With no groups there is no link dialog, so the row is skipped entirely and groupsBox stays null;
 * apply checks for that null.
 */
private void addGroupsRow(boolean state) {
	if (this.clipVersion.getGroups().size() == 0) return;
	this.groupsBox = new JCheckBox(strings[65]);
	JButton linkBtn = new JButton(strings[45]);
	linkBtn.setEnabled(false);
	if (!this.clipVersion.getGroups().isEmpty()) {
		linkBtn.setEnabled(true);
		this.groupsBox.setSelected(true);
	}
	// Clearing the check box disables the link button, and apply then passes null groups.
	this.groupsBox.addActionListener(evt -> {
		linkBtn.setEnabled(
			((JCheckBox) evt.getSource())
				.isSelected());
	});

	this.groupsBox.setEnabled(state);
	this.enablePanel.add(this.groupsBox,
		strings[46]);

	linkBtn.addActionListener(evt -> {
		this.linkDialog.setVisible(true);
		this.linkDialog.pack();
	});
	this.enablePanel.add(linkBtn,
		strings[51]);
}

/**
 * Adds the coordinate fields and a button that moves the current item to the edited position.
 */
@Deprecated
private void addCoordinateRow(boolean state) {
	JLabel coordinatesLbl = new JLabel(strings[14]);
	coordinatesLbl.setEnabled(state);
	this.enablePanel.add(coordinatesLbl,
		strings[68]);

	addCoordinateFields(state);

	JButton refreshBtn = new JButton(strings[36]);
	refreshBtn.addActionListener(
		(evt) -> {
			SessionContext.getInstance().getProjectInfo();
			// The new matrix takes its translation from the edited position and its rotation from
			// the item's current matrix.
			Mat4f matrix = MatUtil.identity();
			matrix.setTranslation(new tuples.Vectors.Vector3f(this.position));
			SceneDocument item = this.currentItem();
			if (item != null) {
				PropertyMap values = item.getProperties();
				// keep the item's current rotation, only the translation changes
				Mat4f itemMatrix = ClipVersion.computeMatrix(values, item);
				Mat3f rotation = new Mat3f();
				itemMatrix.getRotationScale(rotation);
				matrix.setRotation(rotation);
				AppLog.logger.error(strings[2]);
				// Once the placement is applied, the item is dispatched so that other views can
				// pick up the change.
				item.applyPlacement(new Mat4d(matrix), values, true, true);
				MainFrame2.dispatchEvent(item);
			}
		});
	refreshBtn.setEnabled(state);
	this.enablePanel.add(refreshBtn, strings[23]);
}
/**
 * Adds the item combo and a button that resets the current item's transform to the identity
 * matrix.
 */
private void addItemRow() {
	JLabel itemLbl = new JLabel(strings[9]);
	this.topPanel.add(itemLbl, strings[25]);

	fillItemCombo();
	JButton resetBtn = new JButton(strings[39]);
	resetBtn.addActionListener(
		(evt) -> {
			SceneDocument item =
			    this.currentItem();
			if (item != null) {
				PropertyMap values =
						this.controller.propertiesFor(
							item.getPropertiesKey());
				// An identity matrix clears both the translation and the rotation of the item.
				Mat4d matrix = new Mat4d();
				matrix.setIdentity();
				item.applyTransform(matrix, values, true, true, true);
				MainFrame2.dispatchEvent(item);
			}
		});
	this.topPanel.add(resetBtn, strings[5]);
}
	/**
	 * Writes the edits into the clip version that the panel was built for.
	 */
	public void applyChanges() {
		this.apply(this.clipVersion);
	}
	/** Applies the edited values to the clip version (the dialog's OK). */
	public void commit() {
		this.applyChanges();
	}
	/** Stops listening to the dialog and its key events. */
	public void close() {
		if (this.settings != null) this.settings.unregister(this);
		if (this.dialog != null) this.dialog.removeDialogListener(this);
	}
	/** The panel takes no keys of its own: its fields handle them. */
	@Override
	public boolean handleKey(java.awt.event.KeyEvent event) {
		return false;
	}
	/**
	 * Parses the length, converts it from the selected unit to base units, then updates the clip
	 * version and the controller. A length that is not a number makes Double.parseDouble throw
	 * before anything is changed.
	 */
	public void apply(ClipVersion clipVersion) {

		double millis = Double.parseDouble(
			this.lengthField.getText());

		DurationUnit unit = (DurationUnit) this.unitCombo.getSelectedItem();
		// Example: 1.5 in a unit worth 1000 base units gives 1500.0, and the cast that follows
		// drops any fraction.
		millis = DurationUnit.toBaseUnits(millis, unit);

		long duration = (long)millis;
		SessionContext.getInstance().getProjectInfo();

		String optionKey = (String) this.optionCombo.getSelectedItem();
		ModuleOption option = this.optionsByName.get(optionKey);
		if (clipVersion != null) {
			SceneDocument item = this.currentItem();
			// Groups come from the link dialog only when the groups check box exists and is
			// ticked; in every other case null is passed.
			ArrayList groups = null;
			if (this.groupsBox != null && this.groupsBox.isSelected()) {
				groups = this.linkDialog.getItems();
			}
			PropertyMap values =
					item != null ?
						this.controller.propertiesFor(
						item.getPropertiesKey()) : null;
			// The offset that is passed comes from MatUtil.newMatrix, not from the offset fields.
			Mat4d offset =MatUtil.newMatrix();
			clipVersion.update(duration, this.nameField.getText(),
				detail, item, values, offset, groups);
		}
		if (clipVersion != null) {
			this.controller.updateClip(clipVersion.getClip());
		}
	}
	/** Takes a record added to the sequence: it starts at the position being edited. */
	public void addRecord(DetailRecord record) {
		// The record gets the current edited position before it is applied.
		record.setPoint(this.position);
		record.apply();
	}

/**
 * Lists the options of the current item and fills optionsByName. A combo holding those names is
 * added only when names were found and CameraEditDialog.getStrings is non-null; in every other
 * case an empty combo is added.
 */
private void addOptionCombo(boolean state) {
	String[] flags = CameraEditDialog.getStrings();
	List<ModuleOption> options =
			(this.currentItem() != null ?
					this.currentItem().getOptions() : null);

	String[] keys = null;
	if (options != null) {
		keys = new String[options.size()];
		for (int i = 0; (i == 0 && flags == null) || i < options.size(); i++) {
			ModuleOption mo =
				options.get(i);
			keys[i] = mo.getName();
			this.optionsByName.put(
				mo.getName(), mo);
		}
	}
	if (keys != null && keys.length > 0) {
		this.optionCombo =
				new JComboBox(keys);
		if (flags != null) {
			this.optionCombo.setEnabled(state);
			this.enablePanel.add(
					this.optionCombo, strings[60]);
			return;
		}
	}
	this.optionCombo =	new JComboBox();
	this.optionCombo.setEnabled(state);
	this.enablePanel.add(this.optionCombo, strings[60]);
}

/**
 * Builds the x, y and z fields, their listeners and their offset labels. The labels are created
 * after the listeners that use them, which works because the listeners run only on a later text
 * change.
 */
private void addCoordinateFields(boolean state) {
	this.xField = new JTextField();
	this.xField.setEnabled(state);
	this.enablePanel.add(this.xField,
		strings[57]);
	this.xField.setColumns(10);
	this.xField.setText(this.currentItem() != null ? "" +
			UiHelper.truncate3(this.position.x) : "");
	// Each edit re-parses the field, so text that is not a number makes Float.parseFloat throw
	// inside the listener. The offset on that axis is recalculated as position minus origin.
	ChangeListener cl = (final ChangeEvent chg) -> {
		this.position.x = Float.parseFloat(this.xField.getText());
		this.offset.x = this.position.x - this.origin.x;
		this.xLabel.setText(strings[69] + (this.offset.x >= 0 ?
			strings[76] : "") + UiHelper.truncate3(this.offset.x) + "");

	};
	SwingStyles.listenTextChanges(this.xField, cl);

	this.xLabel =	new JLabel(strings[38] +
			(this.offset.x >= 0 ? strings[76] : "") +
			UiHelper.truncate3(this.offset.x) + "");
	this.xLabel.setEnabled(state);
	this.enablePanel.add(this.xLabel, strings[81]);

	this.yField = new JTextField();
	this.yField.setEnabled(state);
	this.enablePanel.add(this.yField, strings[49]);
	this.yField.setColumns(10);
	this.yField.setText(this.currentItem() != null ? "" +
			UiHelper.truncate3(this.position.y) : "");
	cl = (ChangeEvent chg) -> {
		this.position.y = Float.parseFloat(this.yField.getText());
		this.offset.y = this.position.y - this.origin.y;
		this.yLabel.setText(strings[12] + (this.offset.y >= 0 ?
			strings[80] : "") + UiHelper.truncate3(this.offset.y) + "");

	};
	SwingStyles.listenTextChanges(this.yField, cl);

	this.yLabel =	new JLabel(strings[41] +
			(this.offset.y >= 0 ? strings[76] : "") +
			UiHelper.truncate3(this.offset.y) + "");
	this.yLabel.setEnabled(state);
	this.enablePanel.add(this.yLabel, strings[13]);

	this.zField = new JTextField();
	this.zField.setEnabled(state);
	this.enablePanel.add(this.zField, strings[24]);
	this.zField.setColumns(10);
	this.zField.setText(this.currentItem() != null ? "" +
			UiHelper.truncate3(this.position.z) : "");
	cl = (ChangeEvent chg) -> {
		this.position.z = Float.parseFloat(this.zField.getText());
		this.offset.z = this.position.z - this.origin.z;
		this.zLabel.setText(strings[58] + (this.offset.z >= 0 ? strings[76] : "")
			+ UiHelper.truncate3(this.offset.z) + "");

	};
	SwingStyles.listenTextChanges(this.zField, cl);
	this.zLabel = new JLabel(strings[17] + (this.offset.z >= 0 ?
			strings[76] : "") +
			UiHelper.truncate3(this.offset.z) + "");
	this.zLabel.setEnabled(state);
	this.enablePanel.add(this.zLabel, strings[78]);

}
/**
 * Fills the category combo from the controller's details and sets detail from the selection it
 * starts with.
 */
private void fillDetailCombo() {
	String[] flags = CameraEditDialog.getStrings();
	List<Detail> categories = this.controller.getDetails();
	String[] keys = null;
	if (categories != null) {
		keys = new String[categories.size()];
		for (int i = 0; (i == 0 && flags == null) || i < categories.size(); i++) {
			Detail category = categories.get(i);
			keys[i] = category.getName();
		}
	}
	if (keys != null && keys.length > 0) {
		this.categoryCombo =
				new JComboBox(keys);
		if (flags == null) {
			this.categoryCombo = new JComboBox();
		}
	} else {
		this.categoryCombo = new JComboBox();
	}
	String name = (String) this.categoryCombo.getSelectedItem();
	this.detail =
			this.controller.findDetail(name);
	// Each new selection replaces detail by looking up the selected name.
	this.categoryCombo.addActionListener((ActionEvent evt) -> {
		String name2 = (String) this.categoryCombo.getSelectedItem();
		this.detail = this.controller.findDetail(name2);
	});
	this.topPanel.add(this.categoryCombo, strings[18]);
}
/**
 * Fills the item combo from the controller's items. Its listener copies the selected item's name,
 * position and options into the panel.
 */
private void fillItemCombo() {
	String[] flags = CameraEditDialog.getStrings();
	List<SceneDocument> items = this.controller.getItems();
	String[] keys = null;
	if (items != null) {
		keys = new String[items.size()];
		for (int i = 0; (i == 0 && flags == null) || i < items.size(); i++) {
			SceneDocument item = items.get(i);
			keys[i] = item.getName();
		}
	}
	if (keys != null && keys.length > 0) {
		itemCombo =
				new JComboBox(keys);
		if (flags == null) {
			this.itemCombo =
					new JComboBox();
		}
	} else {
		this.itemCombo =
				new JComboBox();
	}
	this.topPanel.add(this.itemCombo, strings[67]);
	this.itemCombo.addActionListener(
		(evt)->{
			String[] flags2 = CameraEditDialog.getStrings();
			SceneDocument item = itemFromCombo();
			this.nameField.setText(item != null ? item.getName() : "");
			// When the item has no transform, position keeps its previous value, but the fields
			// are still rewritten.
			Mat4f matrix = item != null ? item.getTransform() : null;
			ProjectInfo2 info = SessionContext.getInstance().getProjectInfo();
			if (matrix != null) {
				this.position = info.toLocal(matrix.getM03(),
					matrix.getM13(), matrix.getM23(), true);
			}
			this.xField.setText(item != null ? "" + UiHelper.truncate3(this.position.x) : "");
			this.yField.setText(item != null ? "" + UiHelper.truncate3(this.position.y) : "");
			this.zField.setText(item != null ? "" + UiHelper.truncate3(this.position.z) : "");

			// The option list is rebuilt for the newly selected item; with no item the combo and
			// optionsByName are left empty.
			List<ModuleOption> options = item != null ? item.getOptions() : null;
			String[] keys2 = new String[0];
			this.optionsByName.clear();
			if (options != null) {
				keys2 = new String[options.size()];
				for (int i = 0; (i == 0 && flags2 == null) || i < options.size(); i++) {
					ModuleOption mo = options.get(i);
					keys2[i] = mo.getName();
					this.optionsByName.put(mo.getName(), mo);
				}
			}
			this.optionCombo.setModel(new DefaultComboBoxModel(keys2));
	});
}
/**
 * Joins entries of the strings table into one text; the entry in strings[10] is wrapped in
 * strings[31] and strings[22] only when it is not null.
 */
public String summaryText() {
	CameraEditDialog.getStrings();
	String text = strings[10];
	String title = strings[52] + strings[0];
	if (text != null) {
		title += (strings[31] + text + strings[22]);
	}
	title += (strings[55]);
	title += (strings[3]);
	title += (strings[66]);
	title += (strings[11]);
	title += (strings[63]);
	title += (strings[54]);
	title += (strings[34]);
	title += (strings[4]);
	title += (strings[19]);
	title += (strings[53]);
	title += (strings[15]);
	title += (strings[4]);
	title += (strings[30]);
	title += (strings[64]);
	title += (strings[33]);
	title += (strings[4]);
	title += (strings[72]);
	title += (strings[1]);
	title += (strings[4]);
	title += (strings[83]);
	title += (strings[29]);

	// When there is no current Logger2, a two-element array is stored in CameraEditDialog, so
	// later getStrings calls return a non-null value.
	if (Logger2.current() == null) {
		CameraEditDialog.setStrings(new String[2]);
	}
	return title;
}
/**
 * Gives every item from the controller an identity transform. Unlike the reset button, it
 * dispatches no event.
 */
public void resetItemTransforms() {
	String[] flags = CameraEditDialog.getStrings();
	List<SceneDocument> items = this.controller.getItems();
	for (int i = 0; (i == 0 && flags == null) || i < items.size(); i++) {
		SceneDocument item = items.get(i);

		PropertyMap values =
				this.controller.propertiesFor(item.getPropertiesKey());
		Mat4d offset = new Mat4d();
		offset.setIdentity();
		item.applyTransform(offset, values, true, true, true);

	}

}

	/**
	 * Rebuilds the item list and reselects the name that was selected before, so a refresh keeps
	 * the user's choice.
	 */
	private void refreshItemCombo() {
		String[] flags = CameraEditDialog.getStrings();
		List<SceneDocument> items = this.controller.getItems();
		String[] keys = null;
		if (items != null) {
			keys = new String[items.size()];
			for (int i = 0; (i == 0 && flags == null) || i < items.size(); i++) {
				SceneDocument item = items.get(i);
				keys[i] = item.getName();
			}
		}
		String itemKey = (String) this.itemCombo.getSelectedItem();
		this.itemCombo.setModel(new DefaultComboBoxModel(keys));
		this.itemCombo.setSelectedItem(itemKey);
	}
/**
 * Same as refreshItemCombo, but for the detail names in the category combo.
 */
private void refreshDetailCombo() {
	String[] flags = CameraEditDialog.getStrings();
	List<Detail> categories = this.controller.getDetails();
	String[] keys = null;
	if (categories != null) {
		keys = new String[categories.size()];
		for (int i = 0; (i == 0 && flags == null) || i < categories.size(); i++) {
			Detail category = categories.get(i);
			keys[i] = category.getName();
		}
	}
	String selectedKey = (String) this.categoryCombo.getSelectedItem();

	this.categoryCombo.setModel(new DefaultComboBoxModel(keys));
	this.categoryCombo.setSelectedItem(selectedKey);

}
	/**
	 * If the updated item is the current one (same reference), the coordinate fields are reloaded
	 * from its matrix.
	 */
	@Override
	public void onTaskResumed(EventData event) {
		Controller c = (Controller)event.get(strings[28]);
		ProjectItem updatedItem = (ProjectItem)event.get(strings[43]);
		if (this.currentItem() == updatedItem) {
			Mat4f matrix = this.currentItem().getMatrix();
			ProjectInfo2 info=SessionContext.getInstance().getProjectInfo();
			this.position = info.toLocal(matrix.getM03(),
					matrix.getM13(), matrix.getM23(), true);
			this.xField.setText("" + UiHelper.truncate3(this.position.x));
			this.yField.setText("" + UiHelper.truncate3(this.position.y));
			this.zField.setText("" + UiHelper.truncate3(this.position.z));
		}
	}
	/**
	 * The task events below that have empty bodies need no change to the panel.
	 */
	@Override
	public void onTaskStarted(EventData event) {

	}
	@Override
	public void onTaskStopped(EventData event) {

	}
	@Override
	public void onTaskProgress(EventData event) {

	}
	@Override
	public void onTaskPaused(EventData event) {

	}
	@Override
	public void onTaskFailed(EventData event) {

	}
	@Override
	public void onTaskCancelled(EventData event) {

	}
	@Override
	public void onTaskCompleted(EventData event) {

	}
	@Override
	public void onTaskQueued(EventData event) {

	}
	@Override
	public void onTaskRetried(EventData event) {

	}
	@Override
	public void onTaskSkipped(EventData event) {

	}
	@Override
	public void onTaskTimeout(EventData event) {

	}
	/**
	 * Finished and aborted tasks can change the details, so the category list is rebuilt.
	 */
	@Override
	public void onTaskFinished(EventData event) {

		this.refreshDetailCombo();
	}
	@Override
	public void onTaskStep(EventData event) {

	}
	@Override
	public void onTaskAborted(EventData event) {

		this.refreshDetailCombo();
	}
	/**
	 * Updated and changed tasks rebuild the item list.
	 */
	@Override
	public void onTaskUpdated(EventData event) {

		this.refreshItemCombo();
	}
	@Override
	public void onTaskIdle(EventData event) {

	}
	@Override
	public void onTaskChanged(EventData event) {

		this.refreshItemCombo();
	}
	@Override
	public void onTaskReset(EventData event) {

	}
	@Override
	public void onTaskSaved(EventData event) {

	}
	@Override
	public void onTaskLoaded(EventData event) {

	}
	@Override
	public void onTaskClosed(EventData event) {

	}
	@Override
	public void onTaskOpened(EventData event) {

	}
	/**
	 * Workspace events other than onChanged leave the panel unchanged.
	 */
	@Override
	public void onAdded(WorkspaceEvent event) {

	}
	@Override
	public void onRemoved(WorkspaceEvent event) {

	}
	@Override
	public void onCleared(WorkspaceEvent event) {

	}
	@Override
	public void onUpdated(final WorkspaceEvent event) {

	}
	@Override
	public void onRefresh(WorkspaceEvent event) {

	}
	/**
	 * Keeps the offset and moves the fields to the new origin. For example, offset.x 2.5 with a
	 * new origin.x of 20 shows 22.5.
	 */
	@Override
	public void onChanged(WorkspaceEvent event) {
		this.origin = (Point3d) event.get(strings[6]);
		this.xField.setText("" + UiHelper.truncate3(this.origin.x + this.offset.x));
		this.yField.setText("" + UiHelper.truncate3(this.origin.y + this.offset.y));
		this.zField.setText("" + UiHelper.truncate3(this.origin.z + this.offset.z));
	}
	/**
	 * Only SPECIFIC_DATA_MODIFIED is handled. An event for an item other than the current one
	 * gives a null option list, so the option combo and optionsByName are cleared.
	 */
	@Override
	public void onSelectionChanged(ItemChangeEvent e) {
		String[] flags = CameraEditDialog.getStrings();
		switch (e.getType()) {
			case SPECIFIC_DATA_MODIFIED: {
			ProjectItem data = e.getItem();
			List<ModuleOption> options =
					(data != null && this.currentItem() == data ?
						data.getOptions() : null);

			String[] keys = new String[0];
			this.optionsByName.clear();
			if (options != null) {
				keys = new String[options.size()];
				for (int i = 0; (i == 0 && flags == null) || i < options.size(); i++) {
					ModuleOption mo = options.get(i);
					keys[i] = mo.getName();
					this.optionsByName.put(mo.getName(), mo);

				}
			}
			this.optionCombo.setModel(
				new DefaultComboBoxModel(keys));
			break;
		}
		default:
			break;
	}
}

/**
 * Table of label texts and MigLayout constraints for this panel, filled by the static initializer.
 */
private static final String[] strings;

/**
 * Starts the launcher on the Swing event thread.
 */
public static void main(String[] args) {
	EventQueue.invokeLater(new PointTablePanelLauncher());
}

// Decodes the encoded string table used by this panel.
static {
	// Eighty-four slots are reserved; count is the next slot to fill, in the order the chunks are
	// read.
	String[] decoded = new String[84];
	int count = 0;
	String encoded = "";
	int encodedLength = "".length();
	char chunkLength = 8;
	int index = -1;
	decode: while (true) {
		int key = 53;
		// Each chunk is chunkLength characters long, and the character just after it holds the
		// length of the next chunk.
		String chunk = encoded.substring(++index, index + chunkLength);
		int pass = -1;
		while (true) {
			char[] chars = chunk.toCharArray();
			int pos = 0;
			do {
				int mask;
				// The mask repeats every seven positions and is combined with the key, so equal
				// characters at different positions change differently.
				switch (pos % 7) {
					case 0:
						mask = 56;
						break;
					case 1:
						mask = 33;
						break;
					case 2:
						mask = 70;
						break;
					case 3:
						mask = 89;
						break;
					case 4:
						mask = 61;
						break;
					case 5:
						mask = 60;
						break;
					default:
						mask = 4;
						break;
				}
				chars[pos] = (char) (chars[pos] ^ (key ^ mask));
				pos++;
			} while (pos < chars.length);
			// Interning lets equal entries share a single String instance.
			String value = new String(chars).intern();
			// The first encoded text is decoded with key 53 while pass is -1; after it ends, a
			// second text is decoded with key 106 while pass is 0, and its end finishes the loop.
			if (pass == 0) {
				decoded[count++] = value;
				if ((index += chunkLength) >= encodedLength) {
					break decode;
				}
				chunkLength = encoded.charAt(index);
			} else {
				decoded[count++] = value;
				if ((index += chunkLength) < encodedLength) {
					chunkLength = encoded.charAt(index);
					continue decode;
				}
				// Switches to the second encoded text and resets the index so that the next chunk
				// starts at its beginning.
				encoded = "";
				encodedLength = "".length();
				chunkLength = '\u0014';
				index = -1;
			}
			key = 106;
			chunk = encoded.substring(++index, index + chunkLength);
			pass = 0;
		}
	}
	// The table is published only after the loop has finished.
	strings = decoded;
}
}

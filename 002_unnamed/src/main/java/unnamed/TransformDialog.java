/*
 * A Swing dialog that collects a transform from a base position, an offset, a reference point,
 * scale factors, and source and target frames and units, then applies the resulting matrix to a
 * SceneDocument. The constructor takes two document snapshots and builds the panels in a fixed
 * order, then calls updateVisibility and pack. FREE mode gives a modeless utility window with
 * editable position and visible apply and cancel buttons. Other modes are application-modal, show
 * the position read-only and lock the scale to unit conversion. commit composes the matrix via
 * Filters.compose and applies it against currentSnapshot; apply reapplies an identity matrix
 * against savedSnapshot.
 */
package unnamed;

import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Also acts as a KeyHandler; handleKey only reports whether this window is active.
 */
public class TransformDialog extends JDialog implements KeyHandler {
	private static final long serialVersionUID = -2448291289378697311L;
	/**
	 * Set once, at the end of the static block, to the same table entry that the scale labels use
	 * as their format.
	 */
	private static final String defaultText;
	/**
	 * The only source for getPosition; it is editable only in FREE mode and is reloaded from the
	 * view cursor by loadPosition.
	 */
	private BaseToolPanel positionEditor;
	private JRadioButton directRadio;
	private JTextField offsetXField;
	private JTextField offsetYField;
	private JTextField offsetZField;
	private JLabel offsetXLabel;
	private JLabel offsetYLabel;
	private JLabel offsetZLabel;
	private JTextField pointXField;
	private JTextField pointYField;
	private JTextField pointZField;
	private JRadioButton noneRadio;
	private JRadioButton rangeRadio;
	private JRadioButton valueRadio;
	private JTextField scalarField;
	private JTextField factorXField;
	private JTextField factorYField;
	private JLabel scalarLabel;
	private JLabel factorXLabel;
	private JLabel factorYLabel;
	private JComboBox<Element2> originFrameCombo;
	private JComboBox<Element2> targetFrameCombo;
	private JComboBox<LengthUnit> originUnitCombo;
	private JComboBox<LengthUnit> targetUnitCombo;
	/**
	 * Starts at 2 and is only ever written as 0 afterwards, by commit, markClean and the OK
	 * button; callers read it through getState.
	 */
	private int state = 0x2;
	private JLabel unitXLabel;
	private JLabel unitYLabel;
	private SceneDocument document;
	/**
	 * The state that the next applyTransform call starts from; commit refreshes it after each
	 * successful application.
	 */
	private PropertyMap currentSnapshot;
	/**
	 * The state that apply returns to; markClean moves it forward to currentSnapshot.
	 */
	private PropertyMap savedSnapshot;
	private Project2 solver;
	private TransformMode mode;
	/**
	 * Bound to Escape in the constructor, so Escape behaves like the done button: apply, then
	 * dispose.
	 */
	ActionListener escapeListener = this::onEscape;
	private JButton applyButton;
	private JButton okButton;

	public TransformDialog(Window window, SceneDocument document, Project2 solver, TransformMode mode) {
		// FREE mode leaves the rest of the application usable; every other mode blocks it until
		// the dialog closes.
		super(window, mode == TransformMode.FREE ? Dialog.ModalityType.MODELESS : Dialog.ModalityType.APPLICATION_MODAL);
		boolean phase = TransformMode.getPhase() != 0;
		this.mode = mode;
		if (this.mode == TransformMode.FREE) {
			setType(Window.Type.UTILITY);
		}
		this.solver = solver;
		// A null document is allowed: both snapshots stay null, and commit, apply, the OK button
		// and loadPosition each skip their document work.
		if (document != null) {
			this.document = document;
			// Two separate takeSnapshot calls, so the current and saved fields start as distinct
			// objects that are replaced independently later.
			this.currentSnapshot = this.document.takeSnapshot();
			this.savedSnapshot = this.document.takeSnapshot();
		}
		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0x0);
		// WHEN_IN_FOCUSED_WINDOW makes Escape fire no matter which child component has focus.
		this.rootPane.registerKeyboardAction(this.escapeListener, ks, JComponent.WHEN_IN_FOCUSED_WINDOW);
		String prefix = "";
		if (this.document != null) {
			// The file-name prefix is added to the title only when both the document and its file
			// name are present.
			if (this.document.getFileName() != null) {
				prefix = this.document.getFileName() + strings[15];
			}
		}
		setTitle(prefix + LocalizedMessage.format(strings[0]));
		setResizable(false);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		addWindowListener(new MenuCloseListener(this));
		JPanel contentPane = new JPanel();
		getContentPane().setLayout(new BorderLayout());
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPane, strings[55]);
		contentPane.setLayout(new MigLayout("", strings[77], strings[61]));
		// Order matters: createScalePanel may call updateVisibility, which reads directRadio and
		// the offset labels, so the offset panel must already exist. createFramePanel and
		// loadPosition also call into solver, which must be non-null.
		JPanel positionPanel = this.createPositionPanel();
		contentPane.add(positionPanel, strings[80]);
		JPanel offsetPanel = this.createOffsetPanel();
		contentPane.add(offsetPanel, strings[85]);
		JPanel pointPanel = this.createPointPanel();
		contentPane.add(pointPanel, strings[10]);
		JPanel scalePanel = this.createScalePanel();
		contentPane.add(scalePanel, strings[19]);
		JPanel framePanel = this.createFramePanel();
		contentPane.add(framePanel, strings[88]);
		// The button panel creates applyButton and okButton, which setButtonsEnabled needs, so it
		// must be built before any commit.
		JPanel buttonPanel = this.createButtonPanel();
		getContentPane().add(buttonPanel, strings[56]);
		// Syncs the field states with the default radio selections before pack, so the first
		// layout matches them.
		this.updateVisibility();
		pack();
		if (phase) {
			Logger2.log("");
		}
	}

	private JPanel createFramePanel() {
		JPanel framePanel = new JPanel();
		// When this is zero, a preselected frame still leaves both combos disabled.
		boolean visible = TransformMode.getTick() != 0;
		JLabel label = new JLabel(strings[74]);
		label.setOpaque(true);
		EtchedTitleBorder titledBorder = new EtchedTitleBorder(label, framePanel, BorderFactory.createEtchedBorder());
		framePanel.setBorder(titledBorder);
		framePanel.setLayout(new MigLayout("", strings[26], strings[70]));
		JLabel fromFrameLabel = new JLabel(LocalizedMessage.format(strings[20]));
		framePanel.add(fromFrameLabel, strings[58]);
		boolean isExport = this.mode == TransformMode.EXPORT;
		boolean isImport = this.mode == TransformMode.IMPORT;
		// Each combo is a fresh box from ImportDialog. The origin is disabled for EXPORT and the
		// target for IMPORT, mirroring the unit combos in the scale panel.
		this.originFrameCombo = ImportDialog.createDefaultProfileBox();
		this.originFrameCombo.setEnabled(!isExport);
		framePanel.add(this.originFrameCombo, strings[44]);
		JLabel toFrameLabel = new JLabel(LocalizedMessage.format(strings[57]));
		framePanel.add(toFrameLabel, strings[68]);
		this.targetFrameCombo = ImportDialog.createDefaultProfileBox();
		this.targetFrameCombo.setEnabled(!isImport);
		framePanel.add(this.targetFrameCombo, strings[9]);
		// Both combos preselect the solver's current frame; with no selected frame, both are
		// always disabled and left at their default selection.
		Element2 selectedFrame = this.solver.getSelectedFrame();
		if (selectedFrame != null) {
			this.setOriginFrame(selectedFrame);
			this.setTargetFrame(selectedFrame);
			if (visible) {
				return framePanel;
			}
		}
		this.originFrameCombo.setEnabled(false);
		this.targetFrameCombo.setEnabled(false);
		return framePanel;
	}

	private JPanel createButtonPanel() {
		JPanel buttonPanel = new JPanel();
		String wrap;
		if (this.mode == TransformMode.FREE) {
			wrap = strings[28];
		}
		else {
			wrap = strings[1];
		}
		buttonPanel.setLayout(new MigLayout("", strings[52], strings[13]));
		// The done button text differs between FREE and other modes, and only non-FREE modes give
		// it an icon.
		JButton doneButton = new JButton(LocalizedMessage.format(wrap));
		if (this.mode != TransformMode.FREE) {
			doneButton.setIcon(IconLoader.load(strings[42], strings[60], 0x10));
		}
		doneButton.addActionListener((e) -> this.applyAndClose());
		buttonPanel.add(doneButton, strings[25]);
		this.applyButton = new JButton(LocalizedMessage.format(strings[6]));
		this.applyButton.setIcon(IconLoader.load(strings[8], strings[67], 0x10));
		this.applyButton.addActionListener((e) -> this.apply());
		// The apply step is offered only in the modeless FREE dialog.
		this.applyButton.setVisible(this.mode == TransformMode.FREE);
		buttonPanel.add(this.applyButton, strings[16]);
		JButton cancelButton = new JButton(LocalizedMessage.format(strings[90]));
		cancelButton.setIcon(IconLoader.load(strings[8], strings[33], 0x18));
		cancelButton.addActionListener((e) -> this.accept());
		buttonPanel.add(cancelButton, strings[69]);
		cancelButton.setVisible(this.mode == TransformMode.FREE);
		this.okButton = new JButton(LocalizedMessage.format(this.mode == TransformMode.FREE ? strings[86] : strings[79]));
		this.okButton.setIcon(IconLoader.load(strings[8], strings[75], 0x10));
		// OK clears state and, in FREE mode with a document, applies an identity matrix against
		// currentSnapshot with the last flag false. It then disposes even if that threw, because
		// the exception is caught and printed inside the listener.
		this.okButton.addActionListener((event) -> {
			try {
				this.state = 0;
				if (this.mode == TransformMode.FREE) {
					if (this.document != null) {
						try {
							this.document.applyTransform(MatUtil.newMatrix(), this.currentSnapshot, false, true, false);
						}
						catch (Exception e2) {
							throw wrapException(e2);
						}
					}
				}
			}
			catch (Exception e) {
				System.err.println(e.getMessage());
			}
			this.dispose();
		});
		buttonPanel.add(this.okButton, strings[51]);
		// Enter triggers OK anywhere in the dialog.
		this.getRootPane().setDefaultButton(this.okButton);
		// Apply starts disabled; OK starts disabled only in FREE mode, because setButtonsEnabled
		// touches it only there.
		this.setButtonsEnabled(false);
		return buttonPanel;
	}

	private JPanel createPositionPanel() {
		JPanel basePanel = new JPanel();
		String tab = strings[71];
		JLabel busNameLabel = new JLabel(LocalizedMessage.format(tab));
		busNameLabel.setOpaque(true);
		basePanel.setToolTipText(LocalizedMessage.format(tab + strings[2]));
		basePanel.setLayout(new MigLayout(strings[84], strings[38], strings[53]));
		// Only FREE mode lets the user type a base position; in other modes the editor just
		// displays one.
		EditMode editMode = this.mode == TransformMode.FREE ? EditMode.ENABLED : EditMode.READ_ONLY;
		this.positionEditor = new BaseToolPanel(new LocalizedMessage(tab), true, ColumnKind.POSITION3, editMode, null);
		// Must follow the editor's creation, since loadPosition writes into positionEditor.
		this.loadPosition();
		basePanel.add(this.positionEditor, strings[41]);
		return basePanel;
	}

	private void loadPosition() {
		boolean phase = TransformMode.getPhase() != 0;
		Point3d pos;
		// Outside FREE mode, the editor is set to a default-constructed point, and the method
		// stops there unless the phase flag is nonzero.
		if (this.mode != TransformMode.FREE) {
			this.positionEditor.setValue((tuples.Point3) new Point3d());
			if (!phase) {
				return;
			}
		}
		if (this.document != null) {
			// The cursor position of the document's view is used; without a document a
			// default-constructed point is used instead.
			pos = this.document.getView().getCursorPosition();
		}
		else {
			pos = new Point3d();
		}
		// The raw point is passed through the solver with the session's default item before being
		// shown, so the editor holds the resolved coordinates and not the view's.
		Point3d posWc = this.solver.resolvePoint(pos.x,  pos.y, pos.z,
				SessionContext.getInstance().getDefaultItem());
		this.positionEditor.setValue((tuples.Point3) posWc);
	}

	private JPanel createOffsetPanel() {
		JPanel offsetPanel = new JPanel();
		JLabel frameLabel = new JLabel(LocalizedMessage.format(strings[27]));
		frameLabel.setOpaque(true);
		EtchedTitleBorder titledBorder = new EtchedTitleBorder(frameLabel, offsetPanel, BorderFactory.createEtchedBorder());
		offsetPanel.setBorder(titledBorder);
		offsetPanel.setLayout(new MigLayout("", strings[47], strings[5]));
		// Move and direct share one ButtonGroup, so exactly one is selected; move is the default
		// and stays local because only directRadio is queried later.
		JRadioButton moveRadio = new JRadioButton(LocalizedMessage.format(strings[17]));
		moveRadio.addActionListener((e) -> this.updateVisibility());
		ButtonGroup group = new ButtonGroup();
		group.add(moveRadio);
		moveRadio.setSelected(true);
		offsetPanel.add(moveRadio, strings[62]);
		this.directRadio = new JRadioButton(LocalizedMessage.format(strings[40]));
		this.directRadio.addActionListener((e) -> this.updateVisibility());
		// Outside FREE mode direct cannot be chosen, so commit never reloads the position and
		// buildTransform always receives false for it.
		this.directRadio.setEnabled(this.mode == TransformMode.FREE);
		group.add(this.directRadio);
		this.directRadio.setSelected(false);
		offsetPanel.add(this.directRadio, strings[43]);
		// The labels are created blank; updateVisibility sets their text.
		this.offsetXLabel = new JLabel("");
		offsetPanel.add(this.offsetXLabel, strings[48]);
		this.offsetXField = new JTextField("");
		offsetPanel.add(this.offsetXField, strings[65]);
		this.offsetYLabel = new JLabel("");
		offsetPanel.add(this.offsetYLabel, strings[22]);
		this.offsetYField = new JTextField("");
		offsetPanel.add(this.offsetYField, strings[78]);
		this.offsetZLabel = new JLabel("");
		offsetPanel.add(this.offsetZLabel, strings[89]);
		this.offsetZField = new JTextField("");
		offsetPanel.add(this.offsetZField, strings[63]);
		return offsetPanel;
	}

	private JPanel createPointPanel() {
		JPanel pointPanel = new JPanel();
		JLabel frameLabel = new JLabel(LocalizedMessage.format(strings[34]));
		frameLabel.setOpaque(true);
		EtchedTitleBorder titledBorder = new EtchedTitleBorder(frameLabel, pointPanel, BorderFactory.createEtchedBorder());
		pointPanel.setBorder(titledBorder);
		pointPanel.setLayout(new MigLayout("", strings[24], strings[11]));
		JLabel xLabel = new JLabel(LocalizedMessage.format(strings[3]));
		xLabel.setHorizontalAlignment(SwingConstants.CENTER);
		pointPanel.add(xLabel, strings[54]);
		JLabel yLabel = new JLabel(strings[49]);
		yLabel.setHorizontalAlignment(SwingConstants.CENTER);
		pointPanel.add(yLabel, strings[21]);
		JLabel zLabel = new JLabel("");
		pointPanel.add(zLabel, strings[4]);
		this.pointXField = new JTextField();
		this.pointXField.setText("");
		pointPanel.add(this.pointXField, strings[39]);
		JLabel nameLabel = new JLabel("");
		pointPanel.add(nameLabel, strings[7]);
		this.pointYField = new JTextField();
		this.pointYField.setText("");
		pointPanel.add(this.pointYField, strings[35]);
		JLabel idLabel = new JLabel("");
		pointPanel.add(idLabel, strings[14]);
		this.pointZField = new JTextField();
		this.pointZField.setText("");
		pointPanel.add(this.pointZField, strings[59]);
		// In EXPORT mode the whole point panel, including its title label, is disabled, so the
		// point fields keep whatever text they hold.
		if (this.mode == TransformMode.EXPORT) {
			frameLabel.setEnabled(false);
			SwingStyles.setEnabledRecursively(pointPanel, false);
		}
		return pointPanel;
	}

	private JPanel createScalePanel() {
		JPanel scalePanel = new JPanel();
		JLabel orientationLabel = new JLabel(LocalizedMessage.format(strings[50]));
		orientationLabel.setOpaque(true);
		EtchedTitleBorder titledBorder = new EtchedTitleBorder(orientationLabel, scalePanel, BorderFactory.createEtchedBorder());
		scalePanel.setBorder(titledBorder);
		scalePanel.setLayout(new MigLayout("", strings[29], strings[5]));
		// None, range and value are mutually exclusive; none is the default and each one re-runs
		// updateVisibility when clicked.
		ButtonGroup scaleGroup = new ButtonGroup();
		this.noneRadio = new JRadioButton(LocalizedMessage.format(strings[76]));
		this.noneRadio.addActionListener((e) -> this.updateVisibility());
		this.noneRadio.setSelected(true);
		scalePanel.add(this.noneRadio, strings[45]);
		scaleGroup.add(this.noneRadio);
		this.rangeRadio = new JRadioButton(LocalizedMessage.format(strings[23]));
		this.rangeRadio.addActionListener((e) -> this.updateVisibility());
		scalePanel.add(this.rangeRadio, strings[31]);
		scaleGroup.add(this.rangeRadio);
		this.valueRadio = new JRadioButton(LocalizedMessage.format(strings[66]));
		this.valueRadio.addActionListener((e) -> this.updateVisibility());
		scalePanel.add(this.valueRadio, strings[31]);
		scaleGroup.add(this.valueRadio);
		this.scalarLabel = new JLabel(LocalizedMessage.format(strings[73], ""));
		scalePanel.add(this.scalarLabel, strings[68]);
		this.scalarField = new JTextField(strings[36]);
		scalePanel.add(this.scalarField, strings[64]);
		this.factorXLabel = new JLabel(LocalizedMessage.format(strings[73], ""));
		scalePanel.add(this.factorXLabel, strings[46]);
		this.factorXField = new JTextField(strings[32]);
		scalePanel.add(this.factorXField, strings[91]);
		this.factorYLabel = new JLabel(LocalizedMessage.format(strings[73], ""));
		scalePanel.add(this.factorYLabel, strings[81]);
		this.factorYField = new JTextField(strings[32]);
		scalePanel.add(this.factorYField, strings[83]);
		this.unitXLabel = new JLabel(LocalizedMessage.format(strings[37]));
		scalePanel.add(this.unitXLabel, strings[18]);
		this.originUnitCombo = new JComboBox<>();
		this.originUnitCombo.setModel(new DefaultComboBoxModel<>(LengthUnit.values()));
		// Both units default to METRE; changing either one rewrites the scalar field through
		// updateScalar.
		this.originUnitCombo.setSelectedItem(LengthUnit.METRE);
		this.originUnitCombo.addActionListener((e) -> this.updateScalar());
		scalePanel.add(this.originUnitCombo, strings[30]);
		this.unitYLabel = new JLabel(LocalizedMessage.format(strings[72]));
		scalePanel.add(this.unitYLabel, strings[87]);
		this.targetUnitCombo = new JComboBox<>();
		this.targetUnitCombo.setModel(new DefaultComboBoxModel<>(LengthUnit.values()));
		this.targetUnitCombo.setSelectedItem(LengthUnit.METRE);
		this.targetUnitCombo.addActionListener((e) -> this.updateScalar());
		// The origin unit is locked for EXPORT and the target unit for IMPORT, matching the frame
		// combos.
		this.unitXLabel.setEnabled(this.mode != TransformMode.EXPORT);
		this.originUnitCombo.setEnabled(this.mode != TransformMode.EXPORT);
		this.unitYLabel.setEnabled(this.mode != TransformMode.IMPORT);
		this.targetUnitCombo.setEnabled(this.mode != TransformMode.IMPORT);
		scalePanel.add(this.targetUnitCombo, strings[82]);
		// Non-FREE modes force unit conversion and disable the other two choices. updateVisibility
		// is called here because setSelected does not fire the radio's action listener.
		if (this.mode != TransformMode.FREE) {
			this.noneRadio.setEnabled(false);
			this.rangeRadio.setEnabled(false);
			this.valueRadio.setSelected(true);
			this.updateVisibility();
		}
		return scalePanel;
	}

	/**
	 * Writes the factor that converts one origin unit into the target unit; for example, a
	 * conversion result of 0.001 puts "0.001" in the field, and 1000.0 puts "1000.0".
	 */
	private void updateScalar() {
		LengthUnit fromUnit = (LengthUnit) this.originUnitCombo.getSelectedItem();
		LengthUnit toUnit = (LengthUnit) this.targetUnitCombo.getSelectedItem();
		BoundedValue value = new BoundedValue<>(fromUnit, 1.0);
		value = value.convertTo(toUnit);
		this.scalarField.setText(Double.toString(value.doubleValue()));
	}

	private void updateVisibility() {
		boolean alternate = TransformMode.getPhase() != 0;
		boolean customOffset = this.directRadio.isSelected();
		String caption = customOffset ? "" : "";
		this.offsetXLabel.setText(caption + "");
		this.offsetYLabel.setText(caption + "");
		this.offsetZLabel.setText(caption + "");
		// Range shows the two extra factor fields, while value hides them, shows the unit combos
		// and makes the scalar read-only because updateScalar fills it.
		boolean uniform = this.rangeRadio.isSelected();
		boolean converted = this.valueRadio.isSelected();
		this.scalarField.setEnabled(!converted);
		this.scalarLabel.setEnabled(!converted);
		this.factorXField.setVisible(uniform);
		this.factorXLabel.setVisible(uniform);
		this.factorYField.setVisible(uniform);
		this.factorYLabel.setVisible(uniform);
		this.unitXLabel.setVisible(converted);
		this.originUnitCombo.setVisible(converted);
		this.unitYLabel.setVisible(converted);
		this.targetUnitCombo.setVisible(converted);
		// Refreshes the scalar from the combos each time conversion is selected, so stale typed
		// text is overwritten.
		if (converted) {
			this.updateScalar();
		}
		// Without range the scalar label uses one format. The shared format is used when range is
		// selected, or when the phase flag is nonzero.
		if (!uniform) {
			this.scalarLabel.setText(LocalizedMessage.format(strings[12], ""));
			if (!alternate) {
				return;
			}
		}
		this.scalarLabel.setText(LocalizedMessage.format(strings[73], ""));
	}

	@Override
	public void setVisible(boolean visible) {
		boolean registered = TransformMode.getTick() != 0;
		if (visible) {
			// When shown, the dialog is registered and centred on the application's main window
			// before super.setVisible runs.
			ApplicationState.getInstance().register(this);
			this.setLocationRelativeTo(ApplicationState.getInstance().getWindow());
			if (!registered) {
				ApplicationState.getInstance().unregister(this);
			}
		}
		else {
			ApplicationState.getInstance().unregister(this);
		}
		super.setVisible(visible);
	}

	public int getState() {
		return this.state;
	}

	protected void accept() {
		this.commit(true);
	}

	/**
	 * Undoes the dialog's changes: an identity matrix is applied against savedSnapshot with the
	 * final flag true. currentSnapshot then points to that saved state, so the next commit starts
	 * from it.
	 */
	protected void apply() {
		try {
			Mat4d matrix = new Mat4d();
			try {
				matrix.setIdentity();
				if (this.document != null) {
					this.document.applyTransform(matrix, this.savedSnapshot, false, true, true);
					this.currentSnapshot = this.savedSnapshot;
				}
			}
			catch (Exception e) {
				throw wrapException(e);
			}
			// Reached only when no exception occurred, so a failed apply leaves the buttons as
			// they were; the outer catch only prints the message.
			this.setButtonsEnabled(false);
		}
		catch (Exception e) {
			System.err.println(e.getMessage());
		}
	}

	/**
	 * Apply always follows the flag, but OK is toggled only in FREE mode; in other modes it stays
	 * enabled.
	 */
	private void setButtonsEnabled(boolean visible) {
		this.applyButton.setEnabled(visible);
		if (this.mode == TransformMode.FREE) {
			this.okButton.setEnabled(visible);
		}
	}

	protected void applyAndClose() {
		// dispose runs even when apply fails, because apply catches and prints its own errors.
		this.apply();
		this.dispose();
	}

	protected void cancel() {
		this.commit(false);
		this.dispose();
	}

	/**
	 * Builds the matrix from the current fields and applies it to currentSnapshot, then retakes
	 * the snapshot. Each commit therefore starts from the result of the previous one, and two
	 * commits with offset (1,0,0) move by 2 in total. If applyTransform throws, the snapshot and
	 * buttons stay unchanged and the message is printed.
	 */
	private void commit(boolean apply) {
		try {
			this.state = 0;
			if (this.document == null) {
				return;
			}
			Mat4d localToWorld = this.buildTransform();
			try {
				this.document.applyTransform(localToWorld, this.currentSnapshot, false, true, apply);
				this.currentSnapshot = this.document.takeSnapshot();
				// After a non-final application the buttons are disabled, and markClean also makes
				// this new state the one apply returns to.
				this.setButtonsEnabled(apply);
				if (!apply) {
					this.markClean();
				}
			}
			catch (Exception e) {
				throw wrapException(e);
			}
			// In direct mode the position field is reloaded from the view cursor, so the next
			// commit uses the updated base.
			if (this.directRadio.isSelected()) {
				this.loadPosition();
			}
		}
		catch (Exception e) {
			System.err.println(e.getMessage());
		}
	}

	protected void markClean() {
		this.savedSnapshot = this.currentSnapshot;
		this.state = 0;
		this.setButtonsEnabled(false);
	}

	/**
	 * Filters.compose receives the target frame before the origin frame; the arguments must be
	 * kept in this order.
	 */
	protected Mat4d buildTransform() {
		return Filters.compose(
				this.directRadio.isSelected(),
				this.getPosition(),
				this.getOffset(),
				this.getPoint(),
				this.buildScale(),
				this.solver,
				this.getTargetFrame(),
				this.getOriginFrame()
				);
	}

	protected Point3d getPosition() {
		return this.positionEditor.getValue();
	}

	/**
	 * Double.toString formats the values, so 1 is shown as "1.0".
	 */
	public void setOffset(Vector3d offset) {
		this.offsetXField.setText(Double.toString(offset.x));
		this.offsetYField.setText(Double.toString(offset.y));
		this.offsetZField.setText(Double.toString(offset.z));
	}

	/**
	 * A field for which LengthUnit.parse returns null counts as 0.0, so texts that parse to 2.5,
	 * null and 1 give the offset (2.5, 0, 1).
	 */
	public Vector3d getOffset() {
		Vector3d offset = new Vector3d();
		Double value = LengthUnit.parse(this.offsetXField.getText());
		offset.x = value == null ? 0.0 : value;
		value = LengthUnit.parse(this.offsetYField.getText());
		offset.y = value == null ? 0.0 : value;
		value = LengthUnit.parse(this.offsetZField.getText());
		offset.z = value == null ? 0.0 : value;
		return offset;
	}

	public void setPoint(Vector3d point) {
		this.pointXField.setText(Double.toString(point.x));
		this.pointYField.setText(Double.toString(point.y));
		this.pointZField.setText(Double.toString(point.z));
	}

	/**
	 * Uses the same null-to-0.0 fallback as getOffset for each of the three fields.
	 */
	public Vector3d getPoint() {
		Vector3d point = new Vector3d();
		int tick = TransformMode.getTick();
		Double value = LengthUnit.parse(this.pointXField.getText());
		point.x = value == null ? 0.0 : value;
		value = LengthUnit.parse(this.pointYField.getText());
		point.y = value == null ? 0.0 : value;
		value = LengthUnit.parse(this.pointZField.getText());
		point.z = value == null ? 0.0 : value;
		if (Logger2.getHandler() != null) {
			return point;
		}
		TransformMode.setTick(tick + 1);
		return point;
	}

	public Element2 getOriginFrame() {
		// getSelectedItem returns null when nothing is selected, and that null is passed on to
		// Filters.compose.
		return (Element2) this.originFrameCombo.getSelectedItem();
	}

	public Element2 getTargetFrame() {
		return (Element2) this.targetFrameCombo.getSelectedItem();
	}

	public void setOriginFrame(Element2 frame) {
		this.originFrameCombo.setSelectedItem(frame);
	}

	public void setTargetFrame(Element2 frame) {
		this.targetFrameCombo.setSelectedItem(frame);
	}

	public LengthUnit getOriginUnit() {
		return (LengthUnit) this.originUnitCombo.getSelectedItem();
	}

	public LengthUnit getTargetUnit() {
		return (LengthUnit) this.targetUnitCombo.getSelectedItem();
	}

	public void setOriginUnit(LengthUnit unit) {
		this.originUnitCombo.setSelectedItem(unit);
	}

	public void setTargetUnit(LengthUnit unit) {
		this.targetUnitCombo.setSelectedItem(unit);
	}

	/**
	 * The scalar defaults to 1.0. Unless range is selected, both factors simply copy it: scalar 2
	 * gives (2, 2, 2). With range, the factor fields are parsed, each with its own 1.0 fallback:
	 * scalar 2 and factors 3 and null give (2, 3, 1).
	 */
	private Vector3d buildScale() {
		Double scalar = LengthUnit.parse(this.scalarField.getText());
		if (scalar == null) {
			scalar = 1.0;
		}
		Double xFactor = !this.rangeRadio.isSelected() ? scalar : LengthUnit.parse(this.factorXField.getText());
		if (xFactor == null) {
			xFactor = 1.0;
		}
		Double yFactor = !this.rangeRadio.isSelected() ? scalar : LengthUnit.parse(this.factorYField.getText());
		if (yFactor == null) {
			yFactor = 1.0;
		}
		DefaultItem basisCode = SessionContext.getInstance().getDefaultItem();
		// The raw triple is resolved against the session default item and the solver before use.
		Vector3d resolved = ProjectInfo2.resolve(new Vector3d(scalar, xFactor, yFactor), basisCode, this.solver);
		// Taking absolute values means a negative entry, such as -2, acts as 2, so the resolved
		// scale can never flip sign.
		resolved.x = Math.abs(resolved.x);
		resolved.y = Math.abs(resolved.y);
		resolved.z = Math.abs(resolved.z);
		return resolved;
	}

	@Override
	public boolean handleKey(KeyEvent event) {
		// The event itself is not inspected; the handler reports whether this dialog currently has
		// focus.
		return this.isActive();
	}

	private void onEscape(ActionEvent event) {
		this.applyAndClose();
	}

	private static Exception wrapException(Exception e) {
		return e;
	}

	/**
	 * Every label, layout constraint and icon name above is looked up here by index; the static
	 * block fills the indices in order.
	 */
	private static final String[] strings;

	// Decodes the packed string table at class load.
	static
	{
		// 92 slots, enough for the highest index used above, 91.
		String[] decoded = new String[92];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		// Each chunk's length is read from the character just before it; this is the length of the
		// first chunk.
		char chunkLength = '%';
		int position = -1;
		outer: while (true) {
			int key = 44;
			position++;
			String chunk = packed.substring(position, position + chunkLength);
			int stage = -1;
			while (true) {
				int currentStage = stage;
				int stageCopy = stage;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int index = 0;
				int limit = charCount;
				char[] buffer = chars;
				int chunkKey = key;
				int checking;
				if (charCount <= 1) {
					checking = 0;
				}
				else {
					checking = 1;
				}
				while (true) {
					if (checking != 0) {
						int limitCopy = limit;
						char[] bufferCopy = buffer;
						int keyCopy = chunkKey;
						limit = limitCopy;
						if (limitCopy <= index) {
							String value = new String(buffer).intern();
							int limitValue = limit;
							// A finished chunk is stored in the next slot. In stage 0, reaching
							// the end of the packed text publishes the table and defaultText and
							// ends the loop; in other stages it switches to a second packed text,
							// key and chunk length.
							switch (currentStage) {
								case 0:
									decoded[count++] = value;
									if ((position += chunkLength) < packedLength) {
										chunkLength = packed.charAt(position);
										break;
									}
									strings = decoded;
									defaultText = strings[73];
									break outer;
								default:
									decoded[count++] = value;
									if ((position += chunkLength) < packedLength) {
										chunkLength = packed.charAt(position);
										continue outer;
									}
									packed = "";
									packedLength = "".length();
									chunkLength = '\f';
									position = -1;
									break;
							}
							key = 12;
							position++;
							chunk = packed.substring(position, position + chunkLength);
							stage = 0;
							break;
						}
						checking = 0;
						continue;
					}
					int mixKey = chunkKey;
					char[] target = buffer;
					int at = index;
					while (true) {
						char[] targetCopy = target;
						int atCopy = at;
						int mixCopy = mixKey;
						char original = target[at];
						int salt;
						// Each character is XORed with the chunk key and a salt that repeats every
						// seven positions.
						switch (index % 7) {
							case 0:
								salt = 79;
								break;
							case 1:
								salt = 42;
								break;
							case 2:
								salt = 86;
								break;
							case 3:
								salt = 89;
								break;
							case 4:
								salt = 64;
								break;
							case 5:
								salt = 96;
								break;
							default:
								salt = 27;
								break;
						}
						targetCopy[atCopy] = (char) (original ^ (mixCopy ^ salt));
						index++;
						if (chunkKey != 0) {
							checking = 1;
							break;
						}
						mixKey = chunkKey;
						target = buffer;
						at = chunkKey;
					}
				}
			}
		}
	}
}

/*
 * Shows a dialog that moves, rotates and scales an element around a pivot point, and can also
 * carry it across coordinate systems and length units. The constructor builds the pivot,
 * translation, rotation, scale, coordinate-system and button panels, then syncs labels and
 * visibility from the radio buttons. Preview reads the text fields, builds a 4x4 matrix with
 * RvTransformations.calcTransformMatrix and applies it relative to referenceProperties. Revert and
 * Cancel reapply identity against originalProperties. FREE mode is a modeless tool window with
 * preview and revert, while IMPORT and EXPORT are modal, lock one side of the system and unit
 * choice and force the unit-conversion scale.
 */
package tools;

import algo.IRvElement4D;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.project.RvProject;
import app.site.RvTransformations;

import inout.Dialog_Import;

import io.project.IRvProject;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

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

import properties.IProperty;
import properties.TypeField;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.RvTranslation;
import util.components.RvIconHelper;
import util.components.RvPointPanel;
import util.components.RvUtilComponent;
import util.components.TitleBorderComponent;
import util.geom.IRvCoordinateSystem;
import util.geom.RvMatrixTransformation;
import util.orga.RvConfigurationManager;
import util.units.RvMeasurement;
import util.units.UnitOfLength;

import view.gen.IEventConsumer;

public class Dialog_Transformation extends  JDialog implements IEventConsumer.KeyboardOnly {

	private static final long serialVersionUID = -2448291289378697311L;
	
	/**
	 * Translation key whose argument is the axis name ("X", "Y", "Z", or "" when one uniform
	 * factor serves all three axes).
	 */
	private static final String SCALE_FACTOR_TRANSLATE_KEY = "Dialog_Transformation.ttc.scale.factor";

	private RvPointPanel m_pnlPivotPoint;

	private JRadioButton destPointButton;

	private JTextField translationXField;
	private JTextField translationYField;
	private JTextField translationZField;

	private JLabel translationXLabel;
	private JLabel translationYLabel;
	private JLabel translationZLabel;
	
	private JTextField angleXField;
	private JTextField angleYField;
	private JTextField angleZField;
	
	/**
	 * These three scale radio buttons share one ButtonGroup, so exactly one of uniform, asymmetric
	 * or unit conversion is active.
	 */
	private JRadioButton m_rbUniform;
	private JRadioButton m_rbAsymmetric;
	private JRadioButton m_rbConversion;
	
	private JTextField scaleXField;
	private JTextField scaleYField;
	private JTextField scaleZField;

	private JLabel scaleXLabel;
	private JLabel scaleYLabel;
	private JLabel scaleZLabel;

	private JComboBox<IRvCoordinateSystem> m_cmbSourceCS;
	private JComboBox<IRvCoordinateSystem> m_cmbDestCS;
	
	private JComboBox<UnitOfLength> m_cmbSourceUnit;
	private JComboBox<UnitOfLength> m_cmbDestUnit;

	/**
	 * FREE edits an element in place with preview and revert; IMPORT and EXPORT open modally and
	 * fix the source or destination side respectively.
	 */
	public enum OpenModes{FREE, IMPORT, EXPORT}

	/**
	 * Starts as DISPOSE_ON_CLOSE and becomes 0 once OK, Apply, Preview or applyChanges runs, so
	 * getLastCloseOperation lets the opener tell a confirmed close from a cancel.
	 */
	private int m_iLastCloseOp = JDialog.DISPOSE_ON_CLOSE;
	private JLabel m_lblSourceUnit;
	private JLabel m_lblDestUnit;

	private IRvElement4D m_transformable;
	
	/**
	 * State the next relative transform is computed against; each preview replaces it with the
	 * element's resulting properties, and a revert sets it back to originalProperties.
	 */
	private RvConfigurationManager referenceProperties;
	/**
	 * The properties a revert returns to.
	 */
	private RvConfigurationManager originalProperties;
	/**
	 * The project the transformation refers to.
	 */
	private RvProject m_projGroup;
	private OpenModes m_mode;

	public Dialog_Transformation(final Window parent, final IRvElement4D aTransformable, final RvProject projSource, final OpenModes mode) {
		// Only FREE mode leaves the rest of the application usable; import and export block all
		// windows until the dialog closes.
		super(parent, mode == OpenModes.FREE ? ModalityType.MODELESS : ModalityType.APPLICATION_MODAL );
		m_mode = mode;
		if(m_mode == OpenModes.FREE )setType(Type.UTILITY);//makes it a "Tool window"
		
		m_projGroup = projSource;
		// A null element is allowed: both property fields stay null, the title gets no name
		// prefix, and applyTransform returns without doing anything.
		if(aTransformable != null ){
			m_transformable = aTransformable;
			referenceProperties = m_transformable.getCurrentProperties();
			originalProperties = m_transformable.getCurrentProperties();
		}
		
		//Escape should become an EQUIVALENT action for Cancel
		final KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		// escapeKeyActionListener is a field initializer, and those run before this constructor
		// body, so the listener is already non-null here.
		rootPane.registerKeyboardAction(escapeKeyActionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
		
		final String sName = (m_transformable != null && m_transformable.name() != null ? m_transformable.name() +": " : "");
		setTitle(sName + RvTranslation.getString("Dialog_Transformation.ttc.dialogtitle"));
		setResizable(false);

		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// Closing from the window frame goes through cancelAndClose, so any previewed but
		// unapplied change is reverted as with Escape or Cancel.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(final WindowEvent we) {
				cancelAndClose();
			}
		});
		
		final JPanel contentPanel = new JPanel();
		getContentPane().setLayout(new BorderLayout());
		{
			contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
			getContentPane().add(contentPanel, BorderLayout.CENTER);
			contentPanel.setLayout(new MigLayout("", "[grow][120px:n,grow][grow]", "[][][grow]"));
			
			//
			//Pivot Point Selection
			//
			final JPanel selectPivotPanel = createPivotSelectionPanel();
			// The pivot panel spans all three columns of the first row; translation, rotation and
			// scale share the second row, and scale also reaches into the third.
			contentPanel.add(selectPivotPanel, "cell 0 0 3 1,grow");
			
			
			//
			//Translation
			//
			final JPanel translationPanel = createTranslationPanel();
			contentPanel.add(translationPanel, "cell 0 1,grow");
			
			//
			//Rotation
			//
			final JPanel rotationPanel = createRotationPanel();
			contentPanel.add(rotationPanel, "cell 1 1,grow");
			
			//
			//Scale
			//
			final JPanel scalePanel = createPanelScale();
			contentPanel.add(scalePanel, "cell 2 1 1 2,grow");
			
			//
			//Coordinate System
			//
			final JPanel panelCS = createPanelCS();
			contentPanel.add(panelCS, "cell 0 2 2 1,grow");
			
		}
		{
			//
			//Buttons
			//
			final JPanel buttonPanel = createPanelButtons();
			getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		}
		
		// Runs after every panel exists, since it touches controls from the translation and scale
		// panels at once.
		updateFromRadioButtonsState();
		
		pack();
	}

	/**
	 * Needs a non-null project, because it asks the project for its first coordinate system.
	 */
	private JPanel createPanelCS() {
		final JPanel panelCS = new JPanel();
		
		final JLabel lblTitle = new JLabel("Coordinate System Transition");
		lblTitle.setOpaque(true);//to prevent the area behind it from scratching it out.
		final TitleBorderComponent scaleBorder = new TitleBorderComponent(lblTitle, panelCS, BorderFactory.createEtchedBorder());
		panelCS.setBorder(scaleBorder);
		panelCS.setLayout(new MigLayout("", "[][grow]", "[][]"));
		
		final JLabel lblSourceCS = new JLabel(RvTranslation.getString("Dialog_Transformation.ttc.source"));
		panelCS.add(lblSourceCS, "cell 0 0,alignx trailing");
		
		final boolean bExporting = m_mode == OpenModes.EXPORT;
		final boolean bImporting = m_mode == OpenModes.IMPORT;
		
		m_cmbSourceCS = Dialog_Import.createComboCS();
		// When exporting, the source system stays fixed and only the destination can be chosen;
		// importing does the reverse.
		m_cmbSourceCS.setEnabled(!bExporting );
		panelCS.add(m_cmbSourceCS, "cell 1 0,growx");
		
		final JLabel lblDestCS = new JLabel(RvTranslation.getString("Dialog_Transformation.ttc.destination"));
		panelCS.add(lblDestCS, "cell 0 1,alignx trailing");

		m_cmbDestCS = Dialog_Import.createComboCS();
		m_cmbDestCS.setEnabled(!bImporting );
		panelCS.add(m_cmbDestCS, "cell 1 1,growx");
		
		final IRvCoordinateSystem csCur = m_projGroup.getFirstSystem();
		// Both combos start on the project's first system, so the default transition is from that
		// system to itself. Without any system, both combos are disabled.
		if (csCur != null ){
			setSourceCS(csCur);
			setDestCS(csCur);
		}else{
			
			m_cmbSourceCS.setEnabled(false);
			m_cmbDestCS.setEnabled(false);
		}
		return panelCS;
	}

	private JPanel createPanelButtons() {
		final JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new MigLayout("", "[grow][grow][grow][grow]", "[33px]"));
		{
			
			// In FREE mode this button only closes, after reverting any preview; in the modal
			// modes it is labelled Cancel and does the same.
			final JButton btnClose = new JButton(RvTranslation.getString(m_mode == OpenModes.FREE ? "Base.CLOSE" : "Base.CANCEL" ));
			if(m_mode != OpenModes.FREE)
				btnClose.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "check_cancel.png", 16));
			btnClose.addActionListener(e->cancelAndClose());
			buttonPanel.add(btnClose, "cell 0 0,grow");

			m_btnRevert = new JButton(RvTranslation.getString("Base.REVERT"));
			m_btnRevert.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "check_cancel.png", 16));
			m_btnRevert.addActionListener(e->cancel());
			m_btnRevert.setVisible( m_mode == OpenModes.FREE);
			buttonPanel.add(m_btnRevert, "cell 1 0,grow");

			final JButton btnPreview = new JButton(RvTranslation.getString("Base.PREVIEW"));
			btnPreview.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "refresh_blue.png", 24));
			btnPreview.addActionListener(e->previewTransformation());
			buttonPanel.add(btnPreview, "cell 2 0,grow");
			btnPreview.setVisible( m_mode == OpenModes.FREE);
			
			m_btnApply = new JButton(RvTranslation.getString(m_mode == OpenModes.FREE ?"Base.APPLY":"Base.OK"));
			m_btnApply.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "check_ok.png", 16));
			// Outside FREE mode the element itself is not changed here; the dialog just records
			// close operation 0 and disposes. In FREE mode an identity matrix is applied relative
			// to referenceProperties as a full (non-light) operation. That commits the last
			// previewed state without reading the fields again, and the dialog is disposed even if
			// this throws.
			m_btnApply.addActionListener(event ->{
				try {
					m_iLastCloseOp = 0;
					if(m_mode == OpenModes.FREE && m_transformable!= null){
						//reset the transform matrix
						m_transformable.applyRelativeTransform(RvMatrixTransformation.getIdentity4d(), referenceProperties, false, true/*bOverrideFrozen*/, false);
					}
				} catch (final Exception e) {
					System.err.println(e.getMessage());
				}
				dispose();
			});
			buttonPanel.add(m_btnApply, "cell 3 0,grow");
			// Enter triggers this button as the root pane's default button.
			getRootPane().setDefaultButton(m_btnApply);
		}
		// Needs the revert and apply buttons created above. In FREE mode Apply stays disabled
		// until a preview makes the dialog dirty.
		setDirty(false);
		return buttonPanel;
	}

	private JPanel createPivotSelectionPanel() {
		final JPanel panel_pivotPoint = new JPanel();
		final String sKey = "Dialog_Transformation.ttc.pivotcoordinates";
		final JLabel lb_PivotPoint_title = new JLabel(RvTranslation.getString( sKey ));
		lb_PivotPoint_title.setOpaque(true);
		panel_pivotPoint.setToolTipText(RvTranslation.getString(sKey +".tooltip" ));
		final MigLayout mig = new MigLayout("ins 0, flowx", "[200px::350px,grow]", "[]");
		panel_pivotPoint.setLayout(mig);

		// Outside FREE mode the pivot is shown read-only, because initializePivotPtPanel pins it
		// to the origin.
		final IProperty.EditableState editable = m_mode == OpenModes.FREE ? IProperty.EditableState.ENABLED: IProperty.EditableState.READ_ONLY;
		m_pnlPivotPoint = new RvPointPanel(new RvTranslation(sKey), true, TypeField.POSITION3, editable, null);
		initializePivotPtPanel();
		panel_pivotPoint.add(m_pnlPivotPoint, "cell 0 2 3 1,grow");
		return panel_pivotPoint;
		
	}

	private void initializePivotPtPanel() {
		if ( m_mode != OpenModes.FREE){
		    // In IMPORT and EXPORT modes the pivot is always the origin of the real coordinates.
		    m_pnlPivotPoint.setRealPointCoordinates(new Points.Point3d());//a bit stupid, since this point always get returned - but anyway
		}else{
			// In FREE mode the pivot defaults to the centre of the element's bounding box (the
			// origin when there is no element). It is converted from data space into real
			// coordinates of the selection manager's current coordinate system, which are the
			// coordinates the panel shows.
			Points.Point3d centerBBox = (m_transformable == null ? new Points.Point3d() :  m_transformable.getBoundingBox().center() );
			centerBBox = m_projGroup.getDataToDestReal(
				 centerBBox.x, centerBBox.y, centerBBox.z, RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem());
			m_pnlPivotPoint.setRealPointCoordinates(centerBBox);
		}
	}

	private JPanel createTranslationPanel() {
		final JPanel pnlTranslation = new JPanel();
		final JLabel movementTitleLabel = new JLabel(RvTranslation.getString("Dialog_Transformation.ttc.translation"));
		movementTitleLabel.setOpaque(true);
		final TitleBorderComponent translationBorder = new TitleBorderComponent(movementTitleLabel, pnlTranslation, BorderFactory.createEtchedBorder());
		pnlTranslation.setBorder(translationBorder);
		pnlTranslation.setLayout(new MigLayout("", "[][][grow][grow]", "[23px][][][]"));
		
		final JRadioButton translationButton = new JRadioButton(RvTranslation.getString("Dialog_Transformation.ttc.translation.displacement"));
		translationButton.addActionListener(e->updateFromRadioButtonsState());
		// Displacement and destination point are mutually exclusive; displacement is the default.
		final ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(translationButton);
		translationButton.setSelected(true);
		pnlTranslation.add(translationButton, "cell 0 0 2 1");
		
		destPointButton = new JRadioButton(RvTranslation.getString("Dialog_Transformation.ttc.translation.destination"));
		destPointButton.addActionListener(e->updateFromRadioButtonsState());
		// Moving to a destination point is only offered in FREE mode.
		destPointButton.setEnabled(m_mode ==OpenModes.FREE);
		buttonGroup.add(destPointButton);
		destPointButton.setSelected(false);
		pnlTranslation.add(destPointButton, "flowx,cell 2 0");
		
		translationXLabel = new JLabel("X");
		pnlTranslation.add(translationXLabel, "cell 0 1,alignx trailing");
		
		translationXField = new JTextField("0");
		pnlTranslation.add(translationXField, "cell 1 1 3 1,grow");
		
		translationYLabel = new JLabel("Y");
		pnlTranslation.add(translationYLabel, "cell 0 2");
		
		translationYField = new JTextField("0");
		pnlTranslation.add(translationYField, "cell 1 2 3 1,grow");
		
		translationZLabel = new JLabel("Z");
		pnlTranslation.add(translationZLabel, "cell 0 3");
		
		translationZField = new JTextField("0");
		pnlTranslation.add(translationZField, "cell 1 3 3 1,grow");
		
		return pnlTranslation;
	}

	private JPanel createRotationPanel() {
		final JPanel rotationPanel = new JPanel();
		final JLabel rotationLabel = new JLabel(RvTranslation.getString("Dialog_Transformation.ttc.rotation"));
		rotationLabel.setOpaque(true);
		final TitleBorderComponent rotationBorder = new TitleBorderComponent( rotationLabel, rotationPanel, BorderFactory.createEtchedBorder());
		rotationPanel.setBorder( rotationBorder);
		rotationPanel.setLayout(new MigLayout("", "[center][40px:n,grow][]", "[23px][][][]"));
		
		final JLabel lblAxe = new JLabel(RvTranslation.getString("Dialog_Transformation.ttc.rotation.axis"));
		lblAxe.setHorizontalAlignment(SwingConstants.CENTER);
		rotationPanel.add(lblAxe, "cell 0 0");
		
		final JLabel lblAngledegrs = new JLabel("Angle (°)");
		lblAngledegrs.setHorizontalAlignment(SwingConstants.CENTER);
		rotationPanel.add(lblAngledegrs, "cell 1 0,alignx center");
		
		final JLabel lblRotX = new JLabel("X");
		rotationPanel.add(lblRotX, "cell 0 1");

		angleXField = new JTextField();
		angleXField.setText("0");
		rotationPanel.add(angleXField, "flowx,cell 1 1,grow");

		final JLabel lblRotY = new JLabel("Y");
		rotationPanel.add(lblRotY, "cell 0 2");
		
		angleYField = new JTextField();
		angleYField.setText("0");
		rotationPanel.add(angleYField, "flowx,cell 1 2,grow");
		
		final JLabel lblRotZ = new JLabel("Z");
		rotationPanel.add(lblRotZ, "cell 0 3");

		angleZField = new JTextField();
		angleZField.setText("0");
		rotationPanel.add(angleZField, "flowx,cell 1 3,grow");

		// Export allows no rotation, so every child of the panel is disabled as well as its title.
		if (m_mode == OpenModes.EXPORT ) {
			rotationLabel.setEnabled(false);
			RvUtilComponent.setEnabledPropagate(rotationPanel, false);
		}

		return rotationPanel;
	}

	private JPanel createPanelScale() {
		final JPanel scalePanel = new JPanel();
		final JLabel scaleTitleLabel = new JLabel(RvTranslation.getString("Dialog_Transformation.ttc.scale"));
		scaleTitleLabel.setOpaque(true);
		final TitleBorderComponent scaleBorder = new TitleBorderComponent(scaleTitleLabel, scalePanel, BorderFactory.createEtchedBorder());
		scalePanel.setBorder(scaleBorder);
		scalePanel.setLayout(new MigLayout("", "[][grow]", "[23px][][][]"));

		final ButtonGroup grpScale = new ButtonGroup();

		m_rbUniform = new JRadioButton(RvTranslation.getString("Dialog_Transformation.ttc.scale.uniform"));
		m_rbUniform.addActionListener(e->updateFromRadioButtonsState());
		m_rbUniform.setSelected( true);
		scalePanel.add(m_rbUniform, "cell 0 0 2 1,alignx right");
		grpScale.add(m_rbUniform);
		m_rbAsymmetric = new JRadioButton(RvTranslation.getString("Dialog_Transformation.ttc.scale.asymmetric"));
		m_rbAsymmetric.addActionListener(e->updateFromRadioButtonsState());
		scalePanel.add(m_rbAsymmetric, "cell 0 0 2 1,alignx right");
		grpScale.add( m_rbAsymmetric);
		m_rbConversion = new JRadioButton(RvTranslation.getString("Dialog_Transformation.ttc.scale.convert"));
		m_rbConversion.addActionListener(e->updateFromRadioButtonsState());
		scalePanel.add(m_rbConversion, "cell 0 0 2 1,alignx right");
		grpScale.add( m_rbConversion);
		
		// With uniform selected, updateFromRadioButtonsState changes this label to the key with an
		// empty axis.
		scaleXLabel = new JLabel(RvTranslation.getString( SCALE_FACTOR_TRANSLATE_KEY , "X"));
		scalePanel.add(scaleXLabel, "cell 0 1,alignx trailing");
		
		scaleXField = new JTextField("1.0");
		scalePanel.add(scaleXField, "cell 1 1,grow");

		scaleYLabel = new JLabel(RvTranslation.getString( SCALE_FACTOR_TRANSLATE_KEY , "Y"));
		scalePanel.add(scaleYLabel, "cell 0 2,alignx trailing");

		scaleYField = new JTextField("1.0");
		scalePanel.add(scaleYField, "cell 1 2,grow");

		scaleZLabel = new JLabel(RvTranslation.getString( SCALE_FACTOR_TRANSLATE_KEY , "Z"));
		scalePanel.add(scaleZLabel, "cell 0 3,alignx trailing");

		scaleZField = new JTextField("1.0");
		scalePanel.add(scaleZField, "cell 1 3,grow");
		
		m_lblSourceUnit = new JLabel(RvTranslation.getString("Dialog_Transformation.ttc.source"));
		scalePanel.add(m_lblSourceUnit, "cell 0 4, alignx right");
		
		m_cmbSourceUnit = new JComboBox<>();
		// Source and destination both start at METRE, so the first conversion factor is 1.0.
		m_cmbSourceUnit.setModel(new DefaultComboBoxModel<>(UnitOfLength.values()));
		m_cmbSourceUnit.setSelectedItem(UnitOfLength.METRE);
		m_cmbSourceUnit.addActionListener(e->updateConversion());
		scalePanel.add(m_cmbSourceUnit, "cell 1 4,grow");
		
		m_lblDestUnit = new JLabel(RvTranslation.getString("Dialog_Transformation.ttc.destination"));
		scalePanel.add(m_lblDestUnit, "cell 0 5, alignx right");
		
		m_cmbDestUnit = new JComboBox<>();
		m_cmbDestUnit.setModel(new DefaultComboBoxModel<>(UnitOfLength.values()));
		m_cmbDestUnit.setSelectedItem(UnitOfLength.METRE);
		m_cmbDestUnit.addActionListener(e->updateConversion());

		// The unit combos follow the same rule as the coordinate-system combos: export fixes the
		// source unit and import fixes the destination unit.
		m_lblSourceUnit.setEnabled(m_mode != OpenModes.EXPORT );
		m_cmbSourceUnit.setEnabled(m_mode != OpenModes.EXPORT );
		
		m_lblDestUnit.setEnabled(m_mode != OpenModes.IMPORT  );
		m_cmbDestUnit.setEnabled(m_mode != OpenModes.IMPORT  );
		
		scalePanel.add(m_cmbDestUnit, "cell 1 5,grow");
		
		// Import and export always scale by unit conversion; the uniform and asymmetric choices
		// are disabled, and the panel is resynced so the conversion factor appears at once.
		if (m_mode != OpenModes.FREE ){
			m_rbUniform.setEnabled(false);
			m_rbAsymmetric.setEnabled(false);
			m_rbConversion.setSelected(true);
			updateFromRadioButtonsState();
		}
		return scalePanel;
	}

	/**
	 * Converts a measurement of 1 in the source unit to the destination unit and writes the result
	 * into the X scale field. For example, a converted value of 1000 shows as "1000.0".
	 * getScaleFactor then uses it for all three axes, because asymmetric is not selected in
	 * conversion mode.
	 */
	private void updateConversion(){
		final var uSource = (UnitOfLength) m_cmbSourceUnit.getSelectedItem();
		final var uDest = (UnitOfLength)m_cmbDestUnit.getSelectedItem();
		final RvMeasurement<UnitOfLength> mSrc = new RvMeasurement<>(uSource, 1.);
		final var mDest = mSrc.convertTo(uDest);
		scaleXField.setText(Double.toString(mDest.doubleValue()));
	}
	
	private void updateFromRadioButtonsState(){
		// In destination-point mode the fields are target coordinates and are labelled X/Y/Z.
		// Otherwise they are offsets, labelled with a Greek delta prefix (ΔX and so on).
		final boolean bDest = destPointButton.isSelected();

		final String prefix = bDest ? "" : "\u0394";
			
		translationXLabel.setText(prefix+"X");
		translationYLabel.setText(prefix+"Y");
		translationZLabel.setText(prefix+"Z");
		
		final boolean bAsym = m_rbAsymmetric.isSelected();
		final boolean bConvert = m_rbConversion.isSelected();
		// Conversion mode fills the X field by computation, so it is disabled for typing. The Y
		// and Z rows appear only in asymmetric mode, and the unit combos only in conversion mode.
		scaleXField.setEnabled(!bConvert);
		scaleXLabel.setEnabled(!bConvert);
		scaleYField.setVisible(bAsym);
		scaleYLabel.setVisible(bAsym);
		scaleZField.setVisible(bAsym);
		scaleZLabel.setVisible(bAsym);
		m_lblSourceUnit.setVisible(bConvert);
		m_cmbSourceUnit.setVisible(bConvert);
		m_lblDestUnit.setVisible(bConvert);
		m_cmbDestUnit.setVisible(bConvert);
		
		if(bConvert)
			updateConversion();
		if(!bAsym){
			scaleXLabel.setText(RvTranslation.getString( SCALE_FACTOR_TRANSLATE_KEY ,""));
		}else{
			scaleXLabel.setText(RvTranslation.getString( SCALE_FACTOR_TRANSLATE_KEY , "X"));
		}
	}

	/**
	 * Showing the dialog registers it to receive keyboard events and centres it on the application
	 * frame; hiding it removes the registration.
	 */
	@Override
	public void setVisible(final boolean visible) {
		if (visible){
			RvAppState.getCurrent().pushConsumer(this);
			setLocationRelativeTo(RvAppState.getCurrent().getApplicationFrame());	
		}else{
			RvAppState.getCurrent().removeConsumer(this);	
		}
		super.setVisible(visible);
	}

	@Override
	public void dispose() {
		// Closing (cancel, OK or the window frame) disposes without calling setVisible, so release keyboard routing here.
		RvAppState.ifCurrent(as -> as.removeConsumer(this));
		super.dispose();
	}
	
	/**
	 * Escape, the Cancel/Close button and the window frame all end in cancelAndClose.
	 */
	ActionListener escapeKeyActionListener = e->cancelAndClose();
	
	private JButton m_btnRevert;
	private JButton m_btnApply;
	
	public int getLastCloseOperation() {
		return m_iLastCloseOp;
	}
	protected void previewTransformation(){
		applyTransform(true);
	}
	
	/**
	 * Applies identity relative to originalProperties, so the element returns to its state when
	 * the dialog opened or at the last applyChanges. Resetting referenceProperties makes the next
	 * preview start from that restored state.
	 */
	protected void cancel(){
		try {
		
			//every previous transformation has to be reverted, therefore apply transform from the originalProperties
			Matrices.Mat4d mtx = new Matrices.Mat4d();
			mtx.setIdentity();
			if(m_transformable != null) {
				m_transformable.applyRelativeTransform(mtx, originalProperties, false, true/*bOverrideFrozen*/, true );
				referenceProperties = originalProperties; 
			}
			setDirty(false);
		} catch (final Exception e) {
			System.err.println(e.getMessage());
		}
		
	}
	
	
	/**
	 * Revert is enabled only while a preview is pending. Apply follows the same flag only in FREE
	 * mode; in the modal modes OK stays enabled.
	 */
	private void setDirty(final boolean bDirty) {
		m_btnRevert.setEnabled(bDirty);
		if(m_mode == OpenModes.FREE)
			m_btnApply.setEnabled(bDirty);
	}

	protected void cancelAndClose(){
		cancel();
		dispose();
	}
	
	/**
	 * Unlike the Apply button, which commits the previewed state, this computes the matrix from
	 * the current fields and applies it as a full operation before closing.
	 */
	protected void applyAndCloseAction(){
		applyTransform(false);// bLightOperation is FALSE for applying 
		dispose();
	}
	/**
	 * A light operation is a preview. The matrix is applied relative to referenceProperties, and
	 * referenceProperties then becomes the result, so the next preview builds on this one. For
	 * example, two previews of ΔX = 1 move the element by 2 until Revert.
	 */
	private void applyTransform(boolean bIsLightOperation) {
		try {
			m_iLastCloseOp = 0;
			if(m_transformable == null)
				return;
			
			Matrices.Mat4d matResult = calcTransformMatrix();
			m_transformable.applyRelativeTransform(matResult, referenceProperties, false, true/*bOverrideFrozen*/, bIsLightOperation );
			referenceProperties = m_transformable.getCurrentProperties();
			// A full apply goes on to applyChanges, which clears the dirty flag again and moves
			// the revert point forward.
			setDirty(bIsLightOperation);//a preview leaves the dialog dirty, so it can still be reverted
			if(!bIsLightOperation)
				applyChanges();
			
			// In destination mode the element now sits at the target, so the pivot is recomputed
			// from the element's new bounding-box centre.
			if(destPointButton.isSelected()){
				initializePivotPtPanel();
			}
			
		} catch (final Exception e) {
			System.err.println(e.getMessage());
		}
	}
	/**
	 * Moves the revert baseline to the current state, so a later Cancel no longer undoes what has
	 * been applied.
	 */
	protected  void applyChanges(){
		originalProperties = referenceProperties; 
		m_iLastCloseOp = 0;
		setDirty(false);
	}
	
	/**
	 * The destination system is passed before the source system. Pivot, displacement and rotation
	 * are all read in real coordinates from the fields.
	 */
	protected Matrices.Mat4d calcTransformMatrix() {
		return RvTransformations.calcTransformMatrix(destPointButton.isSelected(),
				getPivotPoint(), readDisplacementReal(), readRotationReal(), getScaleFactor(), m_projGroup, readDestCS(),readSourceCS());
	}

	protected Points.Point3d getPivotPoint() {
		return m_pnlPivotPoint.getRealPointCoordinates();
		
	}

	public void setDisplacementReal(final Vectors.Vector3d vDisp){
		translationXField.setText(Double.toString(vDisp.x));
		translationYField.setText(Double.toString(vDisp.y));
		translationZField.setText(Double.toString(vDisp.z));
	}
	/**
	 * Each component that UnitOfLength.InterpretString cannot turn into a value (null result)
	 * becomes 0, so a bad entry never blocks the transform.
	 */
	public Vectors.Vector3d readDisplacementReal() {
		Vectors.Vector3d vDisp = new Vectors.Vector3d();
		Double d = UnitOfLength.InterpretString(translationXField.getText());
		vDisp.x =  (d == null ? 0 : d);
		d =  UnitOfLength.InterpretString(translationYField.getText());
		vDisp.y =  (d == null ? 0 : d);
		d =  UnitOfLength.InterpretString(translationZField.getText());
		vDisp.z =  (d == null ? 0 : d);
		return vDisp;
	}
	
	public void setRotationReal(final Vectors.Vector3d vRPY){
		angleXField.setText(Double.toString(vRPY.x));
		angleYField.setText(Double.toString(vRPY.y));
		angleZField.setText(Double.toString(vRPY.z));
	}
	/**
	 * The angles go through the same parser as the displacement, and a null result also becomes 0
	 * degrees.
	 */
	public Vectors.Vector3d readRotationReal() {
		Vectors.Vector3d vRPY = new Vectors.Vector3d();
		Double d = UnitOfLength.InterpretString(angleXField.getText());
		vRPY.x =  (d == null ? 0 : d);
		d = UnitOfLength.InterpretString(angleYField.getText());
		vRPY.y = (d == null ? 0 : d);
		d = UnitOfLength.InterpretString(angleZField.getText());
		vRPY.z =  (d == null ? 0 : d);
		return vRPY;
	}
	
	public IRvCoordinateSystem readSourceCS() {
		return (IRvCoordinateSystem) m_cmbSourceCS.getSelectedItem();
	}
	public IRvCoordinateSystem readDestCS() {
		return (IRvCoordinateSystem) m_cmbDestCS.getSelectedItem();
	}
	public void setSourceCS(final IRvCoordinateSystem csSource) {
		m_cmbSourceCS.setSelectedItem(csSource);
	}
	public void setDestCS(final IRvCoordinateSystem csDest) {
		m_cmbDestCS.setSelectedItem(csDest);
	}
	public UnitOfLength readSourceUnit() {
		return (UnitOfLength) m_cmbSourceUnit.getSelectedItem();
	}
	public UnitOfLength readDestUnit() {
		return (UnitOfLength) m_cmbDestUnit.getSelectedItem();
	}
	public void setSourceUnit(final UnitOfLength utSource) {
		m_cmbSourceUnit.setSelectedItem(utSource);
	}
	public void setDestUnit(final UnitOfLength utDest) {
		m_cmbDestUnit.setSelectedItem(utDest);
	}

	/**
	 * X is parsed first and defaults to 1 when unreadable. Y and Z copy X unless asymmetric is
	 * selected, so uniform 2 gives (2, 2, 2). The vector is converted from real coordinates of the
	 * current system into project data, and each component is then made non-negative. A negative
	 * result such as -2 becomes 2.
	 */
	private Vectors.Vector3d getScaleFactor(){
		Double scaleXinReal = UnitOfLength.InterpretString(scaleXField.getText());
		scaleXinReal = scaleXinReal == null ? 1. :  scaleXinReal;
		Double scaleYinReal = !m_rbAsymmetric.isSelected() ? scaleXinReal :  UnitOfLength.InterpretString(scaleYField.getText());
		scaleYinReal = scaleYinReal == null ? 1. :  scaleYinReal;
		Double scaleZinReal =  !m_rbAsymmetric.isSelected() ? scaleXinReal:   UnitOfLength.InterpretString(scaleZField.getText());
		scaleZinReal = scaleZinReal == null ? 1. :  scaleZinReal;
		
		final IRvCoordinateSystem currentCS = RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem();

		final Vectors.Vector3d scaleFactor = new Vectors.Vector3d( scaleXinReal, scaleYinReal, scaleZinReal );
		
		Vectors.Vector3d scaleFactorTransformed = IRvProject.fromSystemRealToProjectData(scaleFactor, currentCS, m_projGroup);

		scaleFactorTransformed.x = Math.abs(scaleFactorTransformed.x);
		scaleFactorTransformed.y = Math.abs(scaleFactorTransformed.y);
		scaleFactorTransformed.z = Math.abs(scaleFactorTransformed.z);
		return scaleFactorTransformed;
	}
	
    @Override
    public boolean consumeKeyEvent(final KeyEvent e){
    	// Keyboard events are claimed only while this dialog is the active window.
    	return isActive();
    }

}

/*
 * Builds a Swing panel that steps the selected scene element by a fixed amount along one axis.
 * Axis toggle buttons pick X, Y or Z, and a measurement editor holds the step as a length or an
 * angle depending on the action type given to the constructor. The left and right arrow buttons
 * call applyTransform with -1 or +1. applyTransform reads the step in metres or radians, asks the
 * current manipulator to build a transformation along an axis of its pivot system, and applies the
 * resulting matrix to the selection. A label under the editor shows the step and axis and is
 * refreshed when the axis, the step or the length/angle units change.
 */
package components.spinner;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.de.RvDEElement;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.util.Observable;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import net.miginfocom.swing.MigLayout;

import preferences.Translation;

import properties.RvMeasureSpinner;
import properties.RvMeasurementPropertyEditor;
import properties.TypeField;

import system.MySurveyConfiguration;

import tuples.Vectors;

import ui.edition.RvEditMode;
import ui.edition.RvManipulator;
import ui.edition.RvManipulatorManager;

import util.RvTranslation;
import util.components.RvIconHelper;
import util.components.RvUtilComponent;
import util.config.RvConfiguration;
import util.geom.RvCartesianSystem;
import util.logging.Rvlog;
import util.units.DimensionUniverse;
import util.units.RvMeasurement;
import util.units.RvUtilUnits;
import util.units.UnitOfAngle;
import util.units.UnitOfLength;

public class IncrementSpinner extends JPanel
{
	private static final long serialVersionUID = 1L;

	private JPanel contentPanel;
	
	/**
	 * Guard set while check_modifiedoptions notifies listeners, so a listener that triggers
	 * another notification is not notified again recursively.
	 */
	private boolean selfmodified = false;

	public static final String AXIS_X = "AXIS X";
	public static final String AXIS_Y = "AXIS Y";
	public static final String AXIS_Z = "AXIS Z";
	public static final int SPINNER_TRANSLATION_TYPE = 1;
	public static final int SPINNER_ROTATION_TYPE = 2;
	/**
	 * Holds one of the AXIS_* strings; applyTransform switches on it, and updateLabel strips the
	 * "AXIS " prefix for display.
	 */
	private String concernedAxis = AXIS_X;
	private int m_spinnertype = SPINNER_TRANSLATION_TYPE;

	private RvAppState appState = null;

	/**
	 * Holds SpinnerListener registrations; getListeners returns them as an array typed to
	 * SpinnerListener.
	 */
	private final EventListenerList m_listeners = new EventListenerList();

	public void addListener(SpinnerListener listener)
	{
		m_listeners.add(SpinnerListener.class, listener);
	}

	public void removeListener(SpinnerListener listener)
	{
		m_listeners.remove(SpinnerListener.class, listener);
	}

	public SpinnerListener[] getListeners()
	{
		return m_listeners.getListeners(SpinnerListener.class);
	}


	/**
	 * Replaced rather than mutated when units change: updateLabel(Observable, Object) removes the
	 * editor's component and createMeasurementEditor builds a new one.
	 */
	public RvMeasurementPropertyEditor m_editor;

	private JButton btn_right;
	private JButton btn_left;

	private int btnMargin = 1;

	private double m_incrementValue = 1d;

	private JPanel m_panel;// containing the axis buttons
	private JToggleButton m_btnX;
	private JToggleButton m_btnY;
	private JToggleButton m_btnZ;

	private final ButtonGroup buttonGroup = new ButtonGroup();
	private JPanel m_panel1;// containing m_labelInfo
	private JLabel m_labelInfo;

	/**
	 * Decides whether the editor measures a length (TRANSLATE) or an angle (ROTATE); only these
	 * two types create an editor in createMeasurementEditor.
	 */
	private final RvEditMode.ActionType actionType;

	private RvConfiguration.MetricUnits m_units = MySurveyConfiguration.get_currentUnits();

	private JToggleButton m_btnObjectCoordSys;
	/**
	 * Static, so the coordinate-system preference is shared by every IncrementSpinner;
	 * actionToggleCS flips it, and each instance resyncs its toggle when shown.
	 */
	public static boolean settingPreferInnerSystem=false;

	// *****************************************************************************************************//
	// CONSTRUCTOR CLASS
	// *****************************************************************************************************//
	public IncrementSpinner(final RvAppState appState, final String title, int bounds1, int bounds2,
			final RvEditMode.ActionType actType)
	{
		super();
		
		this.setBorder(null);

		actionType = actType;
		this.appState = appState;


		// Any exception during construction is only logged at debug level, which leaves the panel
		// partly built.
		try
		{
			contentPanel = new JPanel();
			this.setLayout(new MigLayout("ins 0", "[350.00,grow]", "[grow]"));
			this.setPreferredSize(new Dimension(159, 86));
			// Grid layout: row 0 holds the axis buttons across all three columns, row 1 holds the
			// left arrow, the editor and the right arrow, and row 2 holds the info label.
			contentPanel.setLayout(new MigLayout("ins 0", "[][57.00,grow][pref!]", "[][grow][grow]"));
			this.add(contentPanel, "cell 0 0,grow");
			btn_left = new JButton("");
			btn_left.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "arrowblueleft16.png", 16));
			btn_left.setMargin(new Insets(0, btnMargin, 0, btnMargin));
			// The left arrow steps in the negative direction and the right arrow in the positive;
			// applyTransform multiplies the step by this sign.
			btn_left.addActionListener((ActionEvent e) -> applyTransform(-1));
			m_panel = new JPanel();
			contentPanel.add(m_panel, "cell 0 0 3 1,grow");
			m_panel.setLayout(new MigLayout("ins 0", "[:40:40][grow][grow][grow]", "[]"));
			
			String path = "icons/components/coord_24/";
			m_btnObjectCoordSys = new JToggleButton("");
			m_btnObjectCoordSys.setToolTipText(new RvTranslation("IncrementSpinner.ttc.coordSysButton").toString());
			m_btnObjectCoordSys.setSelected(false);
			m_btnObjectCoordSys.setOpaque(true);
			m_btnObjectCoordSys.setMargin(new Insets(0, 0, 0, 0));
			m_btnObjectCoordSys.setContentAreaFilled(true);
			m_btnObjectCoordSys.setBorderPainted(true);
			m_btnObjectCoordSys.setIcon(RvIconHelper.setImageIcon(path, "trihedron_global.png", 24));
			m_btnObjectCoordSys.setSelectedIcon(RvIconHelper.setImageIcon(path, "trihedron_object.png", 24));
			m_panel.add(m_btnObjectCoordSys, "cell 0 0,growx");
			m_btnObjectCoordSys.addActionListener(actionToggleCS);
			// The initial state comes from the static preference, overriding the false set above,
			// so a new spinner matches the current choice.
			m_btnObjectCoordSys.setSelected(settingPreferInnerSystem);
			
			
			m_btnX = new JToggleButton("");
			// X starts selected to match the concernedAxis default; the ButtonGroup keeps at most
			// one axis toggle selected.
			m_btnX.setSelected(true);
			concernedAxis = AXIS_X;
			buttonGroup.add(m_btnX);
			m_btnX.setIcon(RvIconHelper.setImageIcon(path, "x_grey.png", 24));
			m_btnX.setSelectedIcon(RvIconHelper.setImageIcon(path, "x_red.png", 24));
			m_btnX.setToolTipText("axe X");
			m_btnX.setMargin(new Insets(0, 0, 0, 0));
			m_btnX.setBorderPainted(false);
			m_btnX.setOpaque(true);
			m_btnX.setContentAreaFilled(false);
			// Each axis toggle records its axis and refreshes the label, so the displayed axis
			// follows the selection.
			m_btnX.addActionListener((ActionEvent e) -> {	concernedAxis = AXIS_X;updateLabel();});
			m_panel.add(m_btnX, "cell 1 0,alignx center,growy");
			m_btnY = new JToggleButton("");
			buttonGroup.add(m_btnY);
			m_btnY.setIcon(RvIconHelper.setImageIcon(path, "y_grey.png", 24));
			m_btnY.setSelectedIcon(RvIconHelper.setImageIcon(path, "y_green.png", 24));
			m_btnY.setToolTipText("axe Y");
			m_btnY.setMargin(new Insets(0, 0, 0, 0));
			m_btnY.setBorderPainted(false);
			m_btnY.setFocusPainted(true);
			m_btnY.setOpaque(true);
			m_btnY.setContentAreaFilled(false);
			m_btnY.addActionListener((ActionEvent e) -> {	concernedAxis = AXIS_Y;	updateLabel(); });
			
			m_panel.add(m_btnY, "cell 2 0,growx");
			m_btnZ = new JToggleButton("");
			buttonGroup.add(m_btnZ);
			m_btnZ.setIcon(RvIconHelper.setImageIcon(path, "z_grey.png", 24));
			m_btnZ.setSelectedIcon(RvIconHelper.setImageIcon(path, "z_blue.png", 24));
			m_btnZ.setToolTipText("axe Z");
			m_btnZ.setMargin(new Insets(0, 0, 0, 0));
			m_btnZ.setBorderPainted(false);
			m_btnZ.setFocusPainted(true);
			m_btnZ.setOpaque(true);
			m_btnZ.setContentAreaFilled(false);
			m_btnZ.addActionListener((ActionEvent e) ->	{ concernedAxis=AXIS_Z;		updateLabel();});
			
			
			m_panel.add(m_btnZ, "cell 3 0,growx");
			contentPanel.add(btn_left, "cell 0 1,grow");
			
			RvSelectionManager.getSelectedItem();
			

			
			// The editor starts at a step of 1 in the current unit and sits in column 1 of row 1,
			// between the arrows.
			createMeasurementEditor(1);
			btn_right = new JButton("");
			btn_right.addActionListener((ActionEvent e) -> applyTransform(1));
			btn_right.setMargin(new Insets(0, btnMargin, 0, btnMargin));
			btn_right.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "arrowblueright16.png", 16));
			contentPanel.add(btn_right, "cell 2 1,grow");
			m_panel1 = new JPanel();
			contentPanel.add(m_panel1, "cell 0 2 3 1,growx,aligny center");
			m_panel1.setLayout(new MigLayout("ins 0", "[54px,grow]", "[14px]"));
			m_labelInfo = new JLabel("");
			m_panel1.add(m_labelInfo, "cell 0 0,alignx center,aligny center");
			
			// Unit changes rebuild the editor through updateLabel(Observable, Object), which
			// carries the old step over into the new current unit.
			RvUtilUnits.observe(this::updateLabel,DimensionUniverse.LENGTH.getMeasurables());
			RvUtilUnits.observe(this::updateLabel,DimensionUniverse.ANGLE.getMeasurables());
			updateLabel();
			
			// Another spinner may toggle the shared preference while this one is hidden, so the
			// toggle is resynced each time the panel becomes showing.
			addHierarchyListener((HierarchyEvent e) -> {
				if((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing()) {
					m_btnObjectCoordSys.setSelected(settingPreferInnerSystem);
				}
			});
			
			

		}
		catch (Exception e)
		{
			Rvlog.logger.debug(Rvlog.toString(e));
		}
	}

	public RvConfiguration.MetricUnits get_units()
	{
		return m_units;
	}

	public void set_units(RvConfiguration.MetricUnits m_units)
	{
		this.m_units = m_units;
	}

	/**
	 * Returns the step in SI units for the action. For example, an editor showing 50 cm gives 0.5
	 * for TRANSLATE, and 90° gives about 1.5708 for ROTATE. Other action types return the editor
	 * value unconverted.
	 */
	public Double get_spinnerValue()
	{
		RvMeasurement<?> m = m_editor.getValueFromGUI();
		
		switch (actionType)
		{
		case TRANSLATE:			
			m=m.convertTo(UnitOfLength.METRE);
			break;
		case ROTATE:
			m=m.convertTo(UnitOfAngle.RADIAN);
			break;
		default:
			break;

		}
		
		return (m!=null)?m.doubleValue():null;
	}

	
	public double get_incrementValueFromCaret()
	{
		return m_incrementValue;
	}

	/**
	 * Rewrites each JTextField directly under the editor's sub-component with the current value in
	 * the current unit, without rebuilding the editor.
	 */
	public void updateUnit(Observable o, Object arg) {
		// Refresh the spinner's text field in the current unit
		for (Component c : m_editor.getSubComp().getComponents()) {
			if (c instanceof JTextField) {
				((JTextField)c).setText(m_editor.getValueFromGUI().toCurrent().prettyPrint());
			}
		}
	}
	
	/**
	 * Rebuilds the editor so it adopts the new current unit, seeding it with the old value in that
	 * unit (for example, 1 m becomes 100 when centimetres become current), then refreshes the
	 * label.
	 */
	public void updateLabel(Observable o, Object arg) {
		contentPanel.remove(m_editor.getComponent());
		createMeasurementEditor(m_editor.getValueFromGUI().toCurrent().floatValue());
		updateLabel();
	}
	
	/**
	 * Each call registers a unit observer and adds a change listener to the new spinner, so
	 * editing the step refreshes the label.
	 */
	private void createMeasurementEditor(float val) {
		if (actionType == RvEditMode.ActionType.TRANSLATE) {
			m_editor = RvUtilComponent.createMeasurementEditor(TypeField.LENGTH, UnitOfLength.current(), val, "LENGTH", null);
			RvUtilUnits.observe(this::updateUnit,DimensionUniverse.LENGTH.getMeasurables());
		}
		else if(actionType == RvEditMode.ActionType.ROTATE) {
			m_editor = RvUtilComponent.createMeasurementEditor(TypeField.ANGLE, UnitOfAngle.current(), val, "ANGLE", null);
			RvUtilUnits.observe(this::updateUnit,DimensionUniverse.ANGLE.getMeasurables());
		}
		((RvMeasureSpinner)m_editor.getSubComp()).addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				updateLabel();			
		}
		});
		contentPanel.add(m_editor.getSubComp(), "cell 1 1, grow");
	}
	
	/**
	 * The label reads "-/+ <step> <translated axe> <axis>", where the axis is the AXIS_* constant
	 * without its prefix, so AXIS_Y becomes Y. The tooltip key follows the edit context's action
	 * type, not this spinner's, and takes the editor's unit name as its argument; any type other
	 * than TRANSLATE or ROTATE gets an empty key.
	 */
	public void updateLabel()
	{
	
		
		RvEditContextManager ctx = RvEditContextManager.getCurrent();

		String tooltipKey;
		switch (ctx.actionType)
		{
		case TRANSLATE:
			tooltipKey = "IncrementSpinner.ttc.TranslationTooltip";
			break;
		case ROTATE:
			tooltipKey = "IncrementSpinner.ttc.RotationTooltip";
			break;
		default:
			tooltipKey = "";
			break;
		}
		
		
		RvMeasurement<?> m= m_editor.getValueFromGUI();

		String info = "-/+ %s "+Translation.getString("IncrementSpinner.ttc.axe")+" %s";
		String axis = concernedAxis.replace("AXIS ", "");
		String text = String.format(info, m.toCurrent().prettyPrint(),axis);

		m_labelInfo.setText(text);

		RvTranslation trs = new RvTranslation(tooltipKey, m.getUnit().name());

		this.setToolTipText(trs.toString());
	}

	/**
	 * Returns the formatted text field only for DefaultEditor-based editors; for any other editor
	 * it prints to stderr and returns null.
	 */
	public JFormattedTextField getTextField(JSpinner spinner)
	{
		JComponent editor = spinner.getEditor();
		if (editor instanceof JSpinner.DefaultEditor)
		{
			return ((JSpinner.DefaultEditor) editor).getTextField();
		}
		else
		{
			System.err.println("Unexpected editor type: " + spinner.getEditor().getClass()
					+ " isn't a descendant of DefaultEditor");
			return null;
		}
	}

	/**
	 * sens is the sign of the step, +1 or -1 from the arrow buttons. The method silently does
	 * nothing when there is no current manipulator, no manipulator manager, no selected element, a
	 * DEFAULT action type, no matching axis, a selection that refuses the action, or no step
	 * value.
	 */
	public void applyTransform(int sens)
	{
		RvManipulator man = appState.getCurrentManipulator();

		if (man == null)
			return;

		RvManipulatorManager manman = RvManipulatorManager.getInstance();
		if (manman == null)
			return;

		RvEditContextManager ctx = RvEditContextManager.getCurrent();

		RvDEElement selection = RvSelectionManager.getSelectedElement();
		if (selection == null)
			return;

		Rvlog.logger.debug("contextmanager node : "+selection.name());
		Rvlog.logger.debug("selected item : "+(RvSelectionManager.getSelectedItem()!=null ? RvSelectionManager.getSelectedItem().getName() : ""));
		
		if (ctx.actionType == RvEditMode.ActionType.DEFAULT)
			return;

		
		// The axis vector is taken from the manipulator's pivot Cartesian system, so steps follow
		// that system's orientation.
		RvCartesianSystem cs = man.getPivotCartesian();
		Vectors.Vector3d selectedAxis = null;
		switch (concernedAxis)
		{
		case AXIS_X:
			selectedAxis = new Vectors.Vector3d(cs.axisX());
			selectedAxis.negate();
			break;

		case AXIS_Y:
			selectedAxis = new Vectors.Vector3d(cs.axisZ());
			break;

		case AXIS_Z:
			selectedAxis = new Vectors.Vector3d(cs.axisY());
			break;

		default:
			break;
		}

		if (selectedAxis == null)
			return;

		
		// Check if can manipulate :
		if (!selection.allowsActionType(ctx.actionType, null))
			return;

		// The step becomes a signed amount; for example, a 0.5 m step with the left arrow moves
		// the element by -0.5 m along the axis.
		Double val = get_spinnerValue();
		if (val == null)
			return;

		// The action must be initialized for the selection before getTransformation, which fills
		// manman's matrix that the following line applies.
		man.ensureActionInitialized(selection,ctx.actionType,ctx.getMouseEvent());	
		
		man.getTransformation(selection, selectedAxis, val * sens, manman);

		
		
		// Apply the transformation matrix to the selection, if possible.
		RvManipulator.applyMatrix(selection, manman.getMatrix(), true);
	}

	private void check_modifiedoptions()
	{
		try
		{
			if (!selfmodified)
			{
				selfmodified = true;
				SpinnerEvent dc = null;
				for (SpinnerListener e : getListeners())
				{
					if (dc == null)
						dc = new SpinnerEvent(this);
					e.fieldsModified(dc);
				}
				selfmodified = false;
			}
		}
		catch (Exception e)
		{
			Rvlog.logger.error("Error "+e.getMessage());
		}
		selfmodified = false;
	}
	
	/**
	 * A single static action shared by all instances: it flips the shared preference and passes it
	 * to RvManipulator.
	 */
	private static Action actionToggleCS = new AbstractAction(null) {

		@Override
		public void actionPerformed(ActionEvent e) {
			settingPreferInnerSystem = !settingPreferInnerSystem;
			RvManipulator.setPreferInnerSystem(settingPreferInnerSystem);
		}
	};
}

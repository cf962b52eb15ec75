/*
 * Builds a Swing preferences panel for the 3D view and keeps each display setting in step across
 * the application state, a CloudVisParams mirror with the custom cloud and CAD parameter objects,
 * and the on-screen controls. The background section edits two colour models and a gradient
 * toggle, and each change of them writes both colours into the current configuration's
 * CloudVisParams. In the cloud and CAD sections, each slider, checkbox or preset combo change goes
 * to one apply method per setting, and a ParamChangeSource tells that method which of the combo,
 * the app state and the control to update. A single boolean guard makes the apply methods
 * non-reentrant, so events fired by their own setValue and setSelectedItem calls are ignored. The
 * constructor must create every control before updateGUIFields loads the app state into them.
 */
package preferences;

import components.ColorPickingUtils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.colorchooser.ColorSelectionModel;
import javax.swing.colorchooser.DefaultColorSelectionModel;

import main.MySurveyAppState;
import main.MySurvey_Core;

import net.miginfocom.swing.MigLayout;

import properties.RvConstraints;
import properties.Util_PanelLayout;

import rv3D.NotNull;

import util.RvTranslation;
import util.config.CloudVisParams;
import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.logging.Rvlog;

public class DisplayParam3DPanel extends JPanel
{
	
	/**
	 * Says where a value came from, which decides what an apply method updates. GUIUpdate updates
	 * the combo and the control but not the app state. SpinnerUpdate updates the combo and the app
	 * state but not the control. ComboUpdate updates the app state and the control but not the
	 * combo.
	 */
	enum ParamChangeSource
	{
		/**
		 * The value was read from the app state to refresh the controls.
		 */
		GUIUpdate,
		/**
		 * The user moved a slider or clicked the checkbox.
		 */
		SpinnerUpdate,
		/**
		 * The user picked an entry in a preset combo.
		 */
		ComboUpdate
	}
	
	
	
	/**
	 * Receives every SpinnerUpdate and ComboUpdate write, with the flag set to true.
	 */
	private MySurveyAppState m_appState;
	
	
	// model :
	private CloudVisParams m_params			  = new CloudVisParams();
	/**
	 * Holds the user's custom cloud values and is also index 0 of the cloud preset combo, so every
	 * apply call that writes here changes what that first entry holds.
	 */
	private I3DCloudPerfParams m_currCloudParams = new CloudPerfParams();
	/**
	 * Same role as m_currCloudParams for the CAD settings and the CAD preset combo.
	 */
	private I3DCADPerfParams m_currCADParams   = new CADPerfParams();
	

	/**
	 * Reentrancy guard shared by all apply methods. Each one clears it while it runs and sets it
	 * again at the end. A nested call made in between, from a slider or combo listener, sees false
	 * and returns without doing anything.
	 */
	@Deprecated
	private boolean isChangeInitiator   	  = true;
	
	// display :
	private JSlider m_sliderCloudPointSize	;
	/**
	 * Slider ranges in the shown code: points 2 to 50 million, pixels 1 to 50, triangles 1 to 20
	 * million, distance 1 to 50 m.
	 */
	private JSlider m_spinnerPointsMaximum	 ;
	private JSlider m_spinnerNbPixels		   ;
	private JSlider m_spinnerTrianglesMaximum  ;
	private JSlider m_spinnerDistanceThreshold ;
	private JCheckBox             m_checkDegradeWhenMoving;
	private JComboBox<I3DCloudPerfParams> m_cmbPerfPresetCloud;
	private JComboBox<I3DCADPerfParams>   m_cmbPerfPresetCAD;

	
	private static final long serialVersionUID = -6616527905946889856L;
	
	

	
	// TODO : move all theses values in a params configuration file / "enum"
	public static final int MAX_MILLION_POINTS_ABSOLUTE		     =  50;			//  50 million.
	/**
	 * These bounds are the slider maxima. JSlider clamps setValue into its range, so an app state
	 * value above a bound is shown at the bound.
	 */
	public static final int MAX_MILLION_TRIANGLES_ABSOLUTE	     =  20;			//  20 million.
	public static final int MAX_DISTANCE_THRESHOLD			     =  50;			//  50 m
	public static final int MAX_NB_PIXELS					     =  50;  		//  50 px
	public static final double GAMMA_PRECISION		    		 = 0.2;
	
	
	public static final Color DEFAULT_TOP_COLOR						= new Color(0, 102, 255);
	public static final Color DEFAULT_BOTTOM_COLOR					= Color.WHITE;
	/**
	 * The defaults only seed the models. initModels replaces them with the configured colours
	 * before any listener is attached.
	 */
	private final ColorSelectionModel m_topColor 					= new DefaultColorSelectionModel(DEFAULT_TOP_COLOR);
	private final ColorSelectionModel m_bottomColor 				= new DefaultColorSelectionModel(DEFAULT_BOTTOM_COLOR);
	/**
	 * When unselected, only the top colour is written, for both ends. The bottom model keeps its
	 * own colour, so turning the gradient back on restores it.
	 */
	private final JToggleButton.ToggleButtonModel m_doGradient  	= new JToggleButton.ToggleButtonModel();


	
	// first entry is the user's current (custom) settings, followed by the presets
	private List<I3DCloudPerfParams> m_availableCloudPresets =
				RvUtil.listOf(m_currCloudParams, CloudPerfPresets.SMALL, CloudPerfPresets.MEDIUM, CloudPerfPresets.POWERFUL);

	/**
	 * Same layout as the cloud list: the live custom object first, then the three presets.
	 */
	private List<I3DCADPerfParams> m_availableCADPresets =
			RvUtil.listOf(m_currCADParams, CADPerfPresets.SMALL, CADPerfPresets.MEDIUM, CADPerfPresets.POWERFUL);
	
	
	
	/**
	 * The order of the steps matters. Models are loaded before the colour panel reads the gradient
	 * state, all controls exist before updateGUIFields, and colour listeners are added last so
	 * loading does not write the colours back.
	 */
	public DisplayParam3DPanel(MySurvey_Core mscore)
	{
		super();
		m_appState      = mscore.appState();
		
		
		// A single column, so the three section panels stack vertically.
		final RvConstraints.Mig migTab =	new RvConstraints.Mig()
				.gen("wrap 1").horiz("[fill, grow]").vert("[40px]");
		this.setLayout(migTab.construct());
		
		initModels();

		
		add(createPanelColorBG());
		add(createPanelCloudParams());
		add(createPanelCADParams());
		// This call needs the combos and sliders created by the two lines above, because the apply
		// methods dereference them.
		this.updateGUIFields();
		
		// Attached only now, so the setSelectedColor calls in initModels do not trigger a
		// configuration write.
		m_topColor.addChangeListener(e -> onModelChange());
		m_bottomColor.addChangeListener(e -> onModelChange());
		m_doGradient.addChangeListener(e -> onModelChange());
	}


	/**
	 * Gets the two colours to store. For example, with the gradient off, top blue and bottom
	 * white, blue is written as both top and bottom.
	 */
	private void onModelChange()
	{
		boolean doGradient = m_doGradient.isSelected();
		Color topColor = m_topColor.getSelectedColor();
		Color bottomColor = doGradient ? m_bottomColor.getSelectedColor() : topColor;
		applyBackgroundColorView3D(topColor, bottomColor);
	}
	
	
	/**
	 * Copies the configured background colours into the models. The gradient toggle is inferred
	 * from them: equal colours leave it unchecked, different colours check it.
	 */
	private void initModels()
	{
		CloudVisParams cvp = RvConfiguration.getcurrent().getCloudVisParams();
		
		m_topColor.setSelectedColor(cvp.getColorBGTop());
		m_bottomColor.setSelectedColor(cvp.getColorBGBottom());
		
		m_doGradient.setSelected(!m_topColor.getSelectedColor().equals(
										m_bottomColor.getSelectedColor()));
	}

	

	/**
	 * Builds the background section. The checkbox shares the m_doGradient model, and each colour
	 * button edits its selection model directly, so no extra wiring is needed to read the values
	 * back.
	 */
	private JPanel createPanelColorBG() 
	{
		JPanel pnlColorBG = new JPanel();
		pnlColorBG.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.RAISED, null, null),
											RvTranslation.getString("DisplayParameters_Dialog.ttc.lblCouleurDuFond"), TitledBorder.LEADING, TitledBorder.TOP, null, null));
		
		JButton btnSwap = new JButton(RvTranslation.getString("Base.SWAP"));
		final RvConstraints.Mig migBG =	new RvConstraints.Mig()
				.gen("flowx, fillx").horiz("[170px][80px, fill]").vert("[35px]");
		pnlColorBG.setLayout(migBG.construct());

		JCheckBox comp = new JCheckBox(RvTranslation.getString("DisplayParameters_Dialog.ttc.3DViewBackgroundUseGradient"));
		
		comp.setModel(m_doGradient);
		comp.setToolTipText(RvTranslation.getString("DisplayParameters_Dialog.ttc.3DViewBackgroundUseGradient_tooltip"));
		pnlColorBG.add(comp);
		
		// The swap fires a change event on each set, so onModelChange runs twice. For example,
		// with top A and bottom B, it writes (A, A) and then (B, A). DefaultColorSelectionModel
		// fires only when the colour differs, so swapping equal colours writes nothing.
		btnSwap.addActionListener(e -> 
		{
			Color newTop = m_bottomColor.getSelectedColor();
			m_bottomColor.setSelectedColor(m_topColor.getSelectedColor());
			m_topColor.setSelectedColor(newTop);
		});

		pnlColorBG.add(btnSwap, "wrap");

		JButton colorButton = createColorButton(m_topColor);
		colorButton.setToolTipText(RvTranslation.getString("DisplayParameters_Dialog.ttc.3DViewBackgroundColorTop_tooltip"));
		pnlColorBG.add(new JLabel(RvTranslation.getString("DisplayParameters_Dialog.ttc.3DViewBackgroundColorTop")));
		pnlColorBG.add(colorButton, "wrap");

		JLabel lblBottom = new JLabel(RvTranslation.getString("DisplayParameters_Dialog.ttc.3DViewBackgroundColorBottom"));
		JButton colorButtonBottom = createColorButton(m_bottomColor);
		pnlColorBG.add(lblBottom);
		colorButtonBottom.setToolTipText(RvTranslation.getString("DisplayParameters_Dialog.ttc.3DViewBackgroundColorBottom_tooltip"));
		pnlColorBG.add(colorButtonBottom, "wrap");
		
		// The bottom colour, its label and the swap button are only meaningful with a gradient, so
		// they follow the toggle.
		Runnable updateGradient = () -> {
			final boolean selected = m_doGradient.isSelected();
			colorButtonBottom.setEnabled(selected);
			btnSwap.setEnabled(selected);
			lblBottom.setEnabled(selected);
		};
		
		m_doGradient.addChangeListener(e -> updateGradient.run());
		// Run once now, because the listener fires only on later changes and the toggle was
		// already loaded by initModels.
		updateGradient.run();
		
		return pnlColorBG;
	}
	
	
	/**
	 * Turns a button into a colour picker bound to model m through ColorPickingUtils, then gives
	 * it a fixed 60x25 size with no margin.
	 */
	private JButton createColorButton(@NotNull ColorSelectionModel m)
	{
		JButton btn = ColorPickingUtils.setupAsColorPicker(null,m, getRootPane(), null);
		btn.setPreferredSize(new Dimension(60, 25));
		btn.setVisible(true);
		btn.setMargin(new Insets(0, 0, 0, 0));
		btn.setFocusPainted(false);
		btn.setCursor(new Cursor(Cursor.HAND_CURSOR));
		return btn;
	}
	
	
	
	
	/**
	 * Builds the cloud section. The combo lists the custom entry and the presets, and each control
	 * routes user input through its apply method with SpinnerUpdate.
	 */
	private JPanel createPanelCloudParams() 
	{
		JPanel pnlCloudParams = new JPanel();
		pnlCloudParams.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.RAISED, null, null),
												  RvTranslation.getString("DisplayParameters_Dialog.ttc.panelCloudParams.borderTitle"), TitledBorder.LEADING, TitledBorder.TOP, null, null));
		pnlCloudParams.setLayout(new MigLayout("", "[80px][90px][286px]", "[20px][50px][][50px]"));
		
		JLabel lplPreset = new JLabel(RvTranslation.getString("DisplayParameters_Dialog.ttc.lblCloudPreset"));
		lplPreset.setToolTipText(RvTranslation.getString("DisplayParameters_Dialog.ttc.panelCloudParams.preset.tooltip"));
		lplPreset.setHorizontalAlignment(SwingConstants.LEFT);
		pnlCloudParams.add(lplPreset, "cell 0 0 3 1,alignx left,aligny center");
		
		m_cmbPerfPresetCloud = new JComboBox<I3DCloudPerfParams>(new DefaultComboBoxModel<I3DCloudPerfParams>(new Vector<I3DCloudPerfParams>(m_availableCloudPresets)));
		m_cmbPerfPresetCloud.setToolTipText(RvTranslation.getString("DisplayParameters_Dialog.ttc.panelCloudParams.preset.tooltip"));
		pnlCloudParams.add(m_cmbPerfPresetCloud, "cell 2 0,grow");
		
		
		// Snapshot of the current app state, with the point size scaled to percent. For example,
		// 0.25 becomes 25, and the cast truncates toward zero.
		I3DCloudPerfParams paramsPerf = new CloudPerfParams(
				m_appState.getPointCloudMaxDisplayedMillions(),
				(int)(m_appState.getPointCloudPointSizeHR() * 100),
				m_appState.getPointCloudDegradeMode())
			.reduceToPreset();
		m_params.setCloudPerfParams(paramsPerf);
		
		
		// Selected before the listener is added on the next line, so this initial selection does
		// not apply a preset.
		m_cmbPerfPresetCloud.setSelectedItem(paramsPerf);
		
		m_cmbPerfPresetCloud.addActionListener(this::onCloudPresetSelectionChange);
		
		
		
		JLabel lblNombreDePoints = new JLabel(RvTranslation.getString("DisplayParameters_Dialog.ttc.lblNombreDePoints"));
		lblNombreDePoints.setToolTipText(RvTranslation.getString("DisplayParameters_Dialog.ttc.lblNombreDePoints_tooltip"));
		pnlCloudParams.add(lblNombreDePoints, "cell 0 1");
		// Shows values as "12M". It starts at JSlider's default middle value until updateGUIFields
		// sets it.
		m_spinnerPointsMaximum = new JSlider(2, MAX_MILLION_POINTS_ABSOLUTE);
		Util_PanelLayout.setUI_invokelater(m_spinnerPointsMaximum, i -> String.format("%dM",i));
		
		m_spinnerPointsMaximum.addChangeListener(
			evt -> applyPointCloudMaxDisplayed(m_spinnerPointsMaximum.getValue(), ParamChangeSource.SpinnerUpdate));
		m_spinnerPointsMaximum.setToolTipText(RvTranslation.getString("DisplayParameters_Dialog.ttc.lblNombreDePoints_tooltip"));
		pnlCloudParams.add(m_spinnerPointsMaximum, "cell 2 1,grow");
	
		 
		
		JLabel lblTailleDesPoints = new JLabel(RvTranslation.getString("DisplayParameters_Dialog.ttc.lblTailleDesPoints"));
		lblTailleDesPoints.setToolTipText(RvTranslation.getString("DisplayParameters_Dialog.ttc.lblTailleDesPointsTooltip"));
		lblTailleDesPoints.setHorizontalAlignment(SwingConstants.LEFT);
		pnlCloudParams.add(lblTailleDesPoints, "cell 0 2,alignx left,aligny center");
		// The point size in percent from -100 to +100, shown as "+25%". The value 0 set here is
		// replaced by updateGUIFields.
		m_sliderCloudPointSize = new JSlider(-100, 100);
		m_sliderCloudPointSize.setValue(0);
		Util_PanelLayout.setUI_invokelater(m_sliderCloudPointSize, i -> String.format("%+d%%",i));

		m_sliderCloudPointSize.addChangeListener(
			e -> applyPointCloudPointSize(m_sliderCloudPointSize.getValue(), ParamChangeSource.SpinnerUpdate));
		m_sliderCloudPointSize.setToolTipText(RvTranslation.getString("DisplayParameters_Dialog.ttc.lblTailleDesPointsTooltip"));
		pnlCloudParams.add(m_sliderCloudPointSize, "cell 2 2,grow");
		
		
		
		m_checkDegradeWhenMoving = new JCheckBox(RvTranslation.getString("DisplayParameters_Dialog.ttc.lblDegradeWhenMoving"), m_appState.getPointCloudDegradeMode() );
		// An ActionListener fires only on user clicks, not on setSelected. Because of this, the
		// GUIUpdate and ComboUpdate calls to setSelected never re-enter here.
		m_checkDegradeWhenMoving.addActionListener(e -> applyPointCloudDegradeMode(m_checkDegradeWhenMoving.isSelected(), ParamChangeSource.SpinnerUpdate) );
		pnlCloudParams.add(m_checkDegradeWhenMoving, "cell 0 3 3 1,alignx left,growy");
		
		
		return pnlCloudParams;
	}



	/**
	 * Builds the CAD section the same way as the cloud section: a preset combo followed by three
	 * sliders that each route to their apply method with SpinnerUpdate.
	 */
	private JPanel createPanelCADParams() 
	{
		JPanel pnlCADParams = new JPanel();
		pnlCADParams.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.RAISED, null, null),
											    RvTranslation.getString("DisplayParameters_Dialog.ttc.panelCADParams.borderTitle"), TitledBorder.LEADING, TitledBorder.TOP, null, null));
		pnlCADParams.setLayout(new MigLayout("", "[80px][90px][286px,grow]", "[][][20px][20px][][50px]"));
		
		JLabel lplPreset = new JLabel(RvTranslation.getString("DisplayParameters_Dialog.ttc.lblCADPreset"));
		lplPreset.setToolTipText(RvTranslation.getString("DisplayParameters_Dialog.ttc.panelCADParams.preset.tooltip"));
		lplPreset.setHorizontalAlignment(SwingConstants.LEFT);
		pnlCADParams.add(lplPreset, "cell 0 1");
		
		m_cmbPerfPresetCAD = new JComboBox<I3DCADPerfParams>(new DefaultComboBoxModel<I3DCADPerfParams>(new Vector<I3DCADPerfParams>(m_availableCADPresets)));
		m_cmbPerfPresetCAD.setToolTipText(RvTranslation.getString("DisplayParameters_Dialog.ttc.panelCADParams.preset.tooltip"));
		pnlCADParams.add(m_cmbPerfPresetCAD, "cell 2 1,growx");
		
		
		// The distance threshold is cast to int, so 12.9 m becomes 12.
		I3DCADPerfParams paramsPerf = new CADPerfParams(
				m_appState.getNbTrianglesMaxDisplayedMillions(),
				m_appState.getItemDisplayPixelThreshold(),
				(int)m_appState.getItemDisplayDistanceThreshold())
		.reduceToPreset();
		m_params.setCADPerfParams(paramsPerf);
		
		
		// As in the cloud section, the combo is selected before its listener exists, so this
		// initial selection applies nothing.
		m_cmbPerfPresetCAD.setSelectedItem(paramsPerf);
		m_cmbPerfPresetCAD.addActionListener(this::onCADPresetSelectionChange);

		

		JLabel lblNbTrianglesMax = new JLabel(RvTranslation.getString("DisplayParameters_Dialog.ttc.panelCADParams.lblNbTrianglesMax"));
		lblNbTrianglesMax.setToolTipText(RvTranslation.getString("DisplayParameters_Dialog.ttc.panelCADParams.lblNbTrianglesMaxTooltip"));
		pnlCADParams.add(lblNbTrianglesMax, "cell 0 3 3 1,alignx left,aligny center");
		// Shown as "5M".
		m_spinnerTrianglesMaximum = new JSlider(1,MAX_MILLION_TRIANGLES_ABSOLUTE);
		Util_PanelLayout.setUI_invokelater(m_spinnerTrianglesMaximum, i -> String.format("%dM",i));
		m_spinnerTrianglesMaximum.addChangeListener(
				evt -> applyCADTriangleDisplayed(m_spinnerTrianglesMaximum.getValue(), ParamChangeSource.SpinnerUpdate) );
		m_spinnerTrianglesMaximum.setToolTipText(RvTranslation.getString("DisplayParameters_Dialog.ttc.panelCADParams.lblNbTrianglesMaxTooltip"));
		pnlCADParams.add(m_spinnerTrianglesMaximum, "cell 2 3,grow");
		
		JLabel lblNbPixelsMin = new JLabel(RvTranslation.getString("DisplayParameters_Dialog.ttc.panelCADParams.lblNbPixelsMin"));
		lblNbPixelsMin.setToolTipText(RvTranslation.getString("DisplayParameters_Dialog.ttc.panelCADParams.lblNbPixelsMinTooltip"));
		lblNbPixelsMin.setHorizontalAlignment(SwingConstants.LEFT);
		pnlCADParams.add(lblNbPixelsMin, "cell 0 4,alignx left,aligny center");
		// Shown as "8px".
		m_spinnerNbPixels = new JSlider(1, MAX_NB_PIXELS);
		Util_PanelLayout.setUI_invokelater(m_spinnerNbPixels, i -> String.format("%dpx",i));
		m_spinnerNbPixels.addChangeListener(
				evt -> applyCADMinSizeDisplay(m_spinnerNbPixels.getValue(), ParamChangeSource.SpinnerUpdate));
		m_spinnerNbPixels.setToolTipText(RvTranslation.getString("DisplayParameters_Dialog.ttc.panelCADParams.lblNbPixelsMinTooltip"));
		pnlCADParams.add(m_spinnerNbPixels, "cell 2 4,grow");
		
		
		JLabel lblDistanceSeuil = new JLabel(RvTranslation.getString("DisplayParameters_Dialog.ttc.panelCADParams.lblDistanceSeuil"));
		lblDistanceSeuil.setToolTipText(RvTranslation.getString("DisplayParameters_Dialog.ttc.panelCADParams.lblDistanceSeuilTooltip"));
		pnlCADParams.add(lblDistanceSeuil, "cell 0 5 3 1,alignx left,aligny center");
		// Shown as "10m".
		m_spinnerDistanceThreshold = new JSlider(1, MAX_DISTANCE_THRESHOLD);
		Util_PanelLayout.setUI_invokelater(m_spinnerDistanceThreshold, i -> String.format("%dm",i));
		m_spinnerDistanceThreshold.addChangeListener(
				evt -> applyCADDistanceForceDisplay(m_spinnerDistanceThreshold.getValue(), ParamChangeSource.SpinnerUpdate));
		m_spinnerDistanceThreshold.setToolTipText(RvTranslation.getString("DisplayParameters_Dialog.ttc.panelCADParams.lblDistanceSeuilTooltip"));
		pnlCADParams.add(m_spinnerDistanceThreshold, "cell 2 5,grow");
		
		return pnlCADParams;
	}


	/**
	 * Also fires when an apply method calls setSelectedItem. In that case the guard is down, so
	 * the nested apply calls return at once.
	 */
	private void onCloudPresetSelectionChange(ActionEvent e)
	{
		I3DCloudPerfParams paramPerf = m_cmbPerfPresetCloud.getItemAt(m_cmbPerfPresetCloud.getSelectedIndex());
		applyCloudPerfParams(paramPerf);
	}


	private void onCADPresetSelectionChange(ActionEvent e)
	{
		I3DCADPerfParams paramPerf = m_cmbPerfPresetCAD.getItemAt(m_cmbPerfPresetCAD.getSelectedIndex());
		applyCADPerfParams(paramPerf);
	}


	/**
	 * Applies a chosen preset with ComboUpdate, one setting at a time. Each step also writes into
	 * m_currCloudParams. For example, picking SMALL copies SMALL's values into the custom entry at
	 * index 0.
	 */
	private void applyCloudPerfParams(I3DCloudPerfParams paramsPerf)
	{
		applyPointCloudDegradeMode(paramsPerf.isDoDegrade(), ParamChangeSource.ComboUpdate);
		applyPointCloudPointSize(paramsPerf.getSizeEnhance(), ParamChangeSource.ComboUpdate);
		applyPointCloudMaxDisplayed(paramsPerf.getPointsBudget(), ParamChangeSource.ComboUpdate);
		m_params.getCloudParams().reduceToPreset();
	}


/**
 * The CAD counterpart of applyCloudPerfParams. Each step copies the preset's value into
 * m_currCADParams.
 */
private void applyCADPerfParams(I3DCADPerfParams paramsPerf)
{
	applyCADDistanceForceDisplay(paramsPerf.getDistanceForceDisplay(), ParamChangeSource.ComboUpdate);
	applyCADMinSizeDisplay(paramsPerf.getMinSizeDisplay(), ParamChangeSource.ComboUpdate);
	applyCADTriangleDisplayed(paramsPerf.getTriangleBudget(), ParamChangeSource.ComboUpdate);
	m_params.getCADParams().reduceToPreset();
}

	/**
	 * valInt is a percent and the app state takes a factor. For example, a slider value of 25
	 * stores 25 in the parameter objects and passes 0.25 to setPointCloudPointSizeHR.
	 */
	private void applyPointCloudPointSize(int valInt, ParamChangeSource source)
	{
		if (isChangeInitiator ) 
		{
			isChangeInitiator = false;
			float val = valInt/100f;
			m_params.setSizeEnhance(valInt);
			m_currCloudParams.setSizeEnhance(valInt);
			
			// Reselects the combo entry that matches the new custom values. It is skipped for
			// ComboUpdate, so the preset the user just picked stays selected.
			if (source == ParamChangeSource.SpinnerUpdate || source == ParamChangeSource.GUIUpdate)
			{
				m_cmbPerfPresetCloud.setSelectedItem(m_currCloudParams.reduceToPreset());
			}
			
			// Skipped for GUIUpdate because the value was just read from the app state.
			if (source == ParamChangeSource.SpinnerUpdate || source == ParamChangeSource.ComboUpdate)
			{
				m_appState.setPointCloudPointSizeHR(val, true);
			}
			// Skipped for SpinnerUpdate because the slider already holds the value. The change
			// event fired by setValue is ignored because the guard is down.
			if (source == ParamChangeSource.GUIUpdate || source == ParamChangeSource.ComboUpdate)
			{
				m_sliderCloudPointSize.setValue(valInt);
			}
			
			// Reached only if nothing above threw. updateGUIFields resets the guard in its finally
			// block for the loading path.
			isChangeInitiator = true;
		}
	}


	/**
	 * The point budget in millions, truncated to int, so 12.7 becomes 12. It then follows the same
	 * source rules as the point size.
	 */
	private void applyPointCloudMaxDisplayed(double valDouble, ParamChangeSource source)
	{
		if (isChangeInitiator ) 
		{
			isChangeInitiator = false;
			
			// Same result as an (int) cast: the fraction is dropped toward zero.
			int val = Double.valueOf(valDouble).intValue();
			
			m_currCloudParams.setPointsBudget(val);
			m_params.setPointsBudget(val);
			
			if (source == ParamChangeSource.SpinnerUpdate || source == ParamChangeSource.GUIUpdate)
			{
				m_cmbPerfPresetCloud.setSelectedItem(m_currCloudParams.reduceToPreset());
			}

			if (source == ParamChangeSource.SpinnerUpdate || source == ParamChangeSource.ComboUpdate)
			{
				m_appState.setPointCloudMaxDisplayedMillions(val, true);
			}
			if (source == ParamChangeSource.GUIUpdate || source == ParamChangeSource.ComboUpdate)
			{
				m_spinnerPointsMaximum.setValue(val);
			}
			
			isChangeInitiator = true;
		}
	}


	

	
	/**
	 * The app state stores the degrade mode as 1 for on and 0 for off.
	 */
	private void applyPointCloudDegradeMode(boolean val, ParamChangeSource source)
	{
		if (isChangeInitiator ) 
		{
			isChangeInitiator = false;
			m_params.setDoDegrade(val);
			m_currCloudParams.setDoDegrade(val);
			
			if (source == ParamChangeSource.SpinnerUpdate || source == ParamChangeSource.GUIUpdate)
			{
				m_cmbPerfPresetCloud.setSelectedItem(m_currCloudParams.reduceToPreset());
			}
			
			if (source == ParamChangeSource.SpinnerUpdate || source == ParamChangeSource.ComboUpdate)
			{
				m_appState.setPointCloudDegradeMode(val ? 1 : 0, true);
			}
			if (source == ParamChangeSource.GUIUpdate || source == ParamChangeSource.ComboUpdate)
			{
				m_checkDegradeWhenMoving.setSelected(val);
			}
			
			isChangeInitiator = true;
		}
	}
	
	
	


	/**
	 * The triangle budget in millions, following the same combo, app state and control rules as
	 * the cloud settings.
	 */
	private void applyCADTriangleDisplayed(int val, ParamChangeSource source)
	{
		if (isChangeInitiator ) 
		{
			isChangeInitiator = false;
			m_params.setTriangleBudget(val);
			m_currCADParams.setTriangleBudget(val);
			
			if (source == ParamChangeSource.SpinnerUpdate || source == ParamChangeSource.GUIUpdate)
			{
				m_cmbPerfPresetCAD.setSelectedItem(m_currCADParams.reduceToPreset());
			}
			if (source == ParamChangeSource.SpinnerUpdate || source == ParamChangeSource.ComboUpdate)
			{
				m_appState.setNbTrianglesMaxDisplayedMillions(val, true);
			}
			if (source == ParamChangeSource.GUIUpdate || source == ParamChangeSource.ComboUpdate)
			{
				m_spinnerTrianglesMaximum.setValue(val);
			}
			isChangeInitiator = true;
		}
	}

	
	/**
	 * The minimum on-screen size in pixels, written to the app state's pixel threshold.
	 */
	private void applyCADMinSizeDisplay(int val, ParamChangeSource source)
	{		
		if (isChangeInitiator )
		{
			isChangeInitiator = false;
			m_params.setMinSizeDisplay(val);
			m_currCADParams.setMinSizeDisplay(val);
			
			if (source == ParamChangeSource.SpinnerUpdate || source == ParamChangeSource.GUIUpdate)
			{
				m_cmbPerfPresetCAD.setSelectedItem(m_currCADParams.reduceToPreset());
			}
			if (source == ParamChangeSource.SpinnerUpdate || source == ParamChangeSource.ComboUpdate)
			{
				m_appState.setItemDisplayPixelThreshold(val, true);
			}
			if (source == ParamChangeSource.GUIUpdate || source == ParamChangeSource.ComboUpdate)
			{
				m_spinnerNbPixels.setValue(val);
			}
			isChangeInitiator = true;
		}
	}


	/**
	 * The distance in metres, written through setDistanceThreshold.
	 */
	private void applyCADDistanceForceDisplay(int val, ParamChangeSource source)
	{
		if (isChangeInitiator )
		{
			isChangeInitiator = false;
			m_params.setDistanceForceDisplay(val);
			m_currCADParams.setDistanceForceDisplay(val);
			
			if (source == ParamChangeSource.SpinnerUpdate || source == ParamChangeSource.GUIUpdate)
			{
				m_cmbPerfPresetCAD.setSelectedItem(m_currCADParams.reduceToPreset());
			}
			if (source == ParamChangeSource.SpinnerUpdate || source == ParamChangeSource.ComboUpdate)
			{
				m_appState.setDistanceThreshold(val, true);
			}
			if (source == ParamChangeSource.GUIUpdate || source == ParamChangeSource.ComboUpdate)
			{
				m_spinnerDistanceThreshold.setValue(val);
			}
			isChangeInitiator = true;
		}
	}
	
	
	


	/**
	 * Writes into the configuration's CloudVisParams, not into m_params.
	 */
	private void applyBackgroundColorView3D(Color top, Color bottom)
	{
		CloudVisParams cvp = RvConfiguration.getcurrent().getCloudVisParams();
		
		cvp.setColorsBG(top, bottom);
	}
	

	
	
	
	
	public static boolean readConfigLine(String[] tmpSplit)
	{
		return false;
	}
	
	
	
	
	
	
	/**
	 * Loads the current application state into the controls of this panel.
	 */
	public void updateGUIFields()
	{
		// The apply calls below use GUIUpdate, so they update the combos and controls without
		// writing the app state.
		try {
			// Raised so that none of the apply calls below is skipped.
			isChangeInitiator = true;
			// If the item is missing the cast unboxes null, and if it holds another type the cast
			// fails. Either way the exception goes to the catch block and every later step is
			// skipped.
			double val = (Double)m_appState.configurationManager().getConfigurationItem( "POINTCLOUD ITEM GAMMA CORRECTION");
			// Passes false, unlike the apply methods, which pass true.
			m_appState.setPointCloudGammaCorrection(val, false);
			
			applyPointCloudMaxDisplayed( m_appState.getPointCloudMaxDisplayedMillions(), ParamChangeSource.GUIUpdate);
			applyPointCloudDegradeMode( m_appState.getPointCloudDegradeMode(), ParamChangeSource.GUIUpdate);
			applyCADMinSizeDisplay( m_appState.getItemDisplayPixelThreshold(), ParamChangeSource.GUIUpdate);
			applyCADTriangleDisplayed( m_appState.getNbTrianglesMaxDisplayedMillions(), ParamChangeSource.GUIUpdate);
			applyCADDistanceForceDisplay( (int)m_appState.getDistanceThreshold(), ParamChangeSource.GUIUpdate);

			// The point size is set on the slider directly rather than through GUIUpdate, so the
			// slider's listener runs applyPointCloudPointSize with SpinnerUpdate.
			double rawPointSize = m_appState.getPointCloudPointSizeHR();
			int pointSize = (int) (rawPointSize * 100);
			// For example, 0.37 gives 37. If the slider changes, its listener writes 0.37 back to
			// the app state and reselects the combo. If the slider already held 37, no event fires
			// and nothing is written.
			m_sliderCloudPointSize.setValue(pointSize);

        } catch (Exception e) {
            // Failures during loading are only logged at debug level. The controls keep whatever
            // values were set before the failing step.
            Rvlog.logger.debug(Rvlog.toString(e));
        } finally {
        	// Restores the guard even when an apply call threw midway, so later user input is not
        	// ignored.
        	isChangeInitiator = true;
        }
	}
}

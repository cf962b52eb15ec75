/*
 * Swing panel that edits one scenario element of a 4D planning scenario: its name, animated
 * object, kinematic, delayed start ("top chrono"), predecessors, initial position and pivot. The
 * constructor pulls the module, planning and app state from the frame and converts the parent
 * scenario's initial translation into native coordinates. It then builds a standard section and an
 * advanced section that a check box shows or hides, and only after that pre-fills the widgets from
 * the element, because the pre-fill writes into components that must already exist. The combo
 * boxes and position fields share state through fields (the chosen kinematic, the pivot name map,
 * the absolute and relative position points), which their listeners keep current. applySetting
 * reads that state back into the element and asks the planning to update the parent scenario,
 * while planning, scenario-structure and item events refresh the combos, position fields and pivot
 * list.
 */
package planning.IHM.scenario;

import algo.IRvElement4D;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemListener;
import app.deitem.RvPivot;
import app.site.RvSiteStructure;
import app.site.RvTransformations;

import io.project.IRvProject;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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

import planning.IHM.My4DGUIModel;
import planning.IHM.My4DScenarioEltPredecessorAndSuccessorPanel;
import planning.IHM.kinematic.My4DKinematicVisualizationPanel;
import planning.RvMy4DModule;
import planning.RvMy4DPlanning;
import planning.RvMy4DPlanningEvent;
import planning.RvMy4DPlanningListener;
import planning.helper.RvMy4DHelper;
import planning.my4DElement.kinematics.My4DynKinematic;
import planning.my4DElement.scenario.My4DynScenario;
import planning.my4DElement.scenario.My4DynScenarioElement;
import planning.my4DElement.scenario.RvMy4DynScenarioStructureEvent;
import planning.my4DElement.scenario.RvMy4DynScenarioStructureListener;

import rv3D.NotNull;

import tuples.Matrices.Mat3f;
import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3f;

import util.components.RvUtilComponent;
import util.geom.RvMatrixTransformation;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.units.UnitOfTime;

/**
 * Swing form class for scenario elements.
 *
 */
public class My4DScenarioElementEditionPanel //
		extends JPanel //
		implements RvMy4DPlanningListener, RvMy4DynScenarioStructureListener, //
		RvDEItemListener {

	/**
	 * Source of the module, planning and app state; when it is null the constructor returns at
	 * once and the panel stays without child components.
	 */
	protected My4DGUIModel m_frame = null;
	protected RvMy4DModule m_module;
	/**
	 * Planning that resolves animated objects and kinematics by name, supplies reference
	 * properties and receives the final scenario update; almost every listener goes through it.
	 */
	protected RvMy4DPlanning m_my4DPlanning = null;
	protected RvAppState m_appState = null;
	/**
	 * Parent of the edited element, obtained by casting the element's parent; its initial position
	 * is the origin against which relative coordinates are shown.
	 */
	protected My4DynScenario m_scenario;
	protected My4DynScenarioElement m_scenarioElt;

	// Menus:
	private My4DScenarioEltPredecessorAndSuccessorPanel m_my4DScenarioEltPredecessorAndSuccessorPanel = null;

	/**
	 * Maps each pivot name of the current animated object to its pivot. It is cleared and refilled
	 * whenever the pivot combo gets a new model, so names in the combo and keys here stay in step;
	 * with duplicate names the combo lists both but the map keeps only the last one.
	 */
	private HashMap<String, RvPivot> m_localPivotHashMap = new HashMap<String, RvPivot>();

	// Components:
	private JTextField m_initialXPosTF; // text field that allows to modify initial absolute position X
	private JTextField m_initialYPosTF; // text field that allows to modify initial absolute position Y
	private JTextField m_initialZPosTF; // text field that allows to modify initial absolute position Z

	/**
	 * Kinematic currently chosen. It is first set from the kinematic combo's initial selection,
	 * updated by that combo's listener and replaced by the element's own kinematic during
	 * pre-fill; applySetting and the visualization button both read it.
	 */
	private My4DynKinematic m_kinematic = null;

	/**
	 * Holds object names as strings, not the objects; getSelectedAnimatedObject turns the selected
	 * name back into an object through the planning.
	 */
	private JComboBox m_animatedObjectComboBox;
	private JComboBox m_kinematicComboBox;
	/**
	 * Created by createPivotComboBox; its model is replaced whenever the animated object changes
	 * or that object's pivots are modified.
	 */
	JComboBox m_localPivotNameComboBox = null;
	/**
	 * Holds UnitOfTime constants themselves, so pre-fill can select a unit object directly and
	 * applySetting can cast the selection back to UnitOfTime.
	 */
	private JComboBox m_timeComboBox;
	private JTextField m_nameField; // text field that allows to modify name of scenario element
	private JTextField timeTF; // text field that allows to modify the top chrono offset of scenario element
	/**
	 * Stays at the origin when the scenario has no initial position matrix;
	 * scenarioModifiedTemporary replaces it with the point carried by the event.
	 */
	private Point3d m_scenarioInitialPosition_real = new Point3d(); // real absolute position of scenario's initial position

	private JLabel m_initPosReferZToScenarioInitPos; // label that shows relative initial position Z
														// of the scenario element
	private JLabel m_initPosReferYToScenarioInitPos; // label that shows relative initial position Y
														// of the scenario element
	private JLabel m_initPosReferXToScenarioInitPos; // label that shows relative initial position X
														// of the scenario element

	private Point3d m_initialAbsolutePosition_real = new Point3d(); // real absolute position of scenario element (initial
																		// position)
	private Point3d m_relativePosition_real = new Point3d(); // real relative position of scenario element (initial position)

	// check box to say predecesseur exist
	private JCheckBox m_predecessorCB;

	/**
	 * The standard section is always in cell 0 0, while the advanced section is added to or
	 * removed from cell 0 2 by the check box.
	 */
	private JPanel m_standardSetting;
	private JPanel m_advancedSetting;
	/**
	 * The check box starts unselected, so the advanced section is built in full but not attached
	 * until the user ticks it.
	 */
	private JCheckBox m_advancedSettingCB;

	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
			}
		});
	}

	/**
	 * @return the edited scenario element
	 */
	public My4DynScenarioElement getScenarioElt() {
		return m_scenarioElt;
	}

	////////////////////////////////////////////////////////////////////////////

	/**
	 * Get the selected animated object for this scenario element.
	 *
	 * @return the selected object or <code>null</code>.
	 */
	private IRvElement4D getAnimatedObject() {

		// Test of objects:
		if (m_scenarioElt == null) { 
			// Without an element there is nothing to animate.
			return null;
		}

		// The element's own transformable item takes priority, so once an element has one,
		// changing the object combo does not change what this method returns.
		if (m_scenarioElt.getTransformableItem() != null) {
			return m_scenarioElt.getTransformableItem();
		}

		// Falls back to the combo selection for elements that have no item yet.
		return getSelectedAnimatedObject();
	}

	/**
	 * Get the combobox selected animated object for this scenario element.
	 *
	 * @return the selected object or <code>null</code>.
	 */
	private IRvElement4D getSelectedAnimatedObject() {
		// The selection is null when the combo is empty; the name lookup then decides the result,
		// and two objects with the same name resolve to whichever the planning's lookup returns.
		String volumeSelected = (String) m_animatedObjectComboBox.getSelectedItem();

		return m_my4DPlanning.getAnimatedObjectByName(volumeSelected);
	}

	////////////////////////////////////////////////////////////////////////////

	/**
	 * Constructor: edition panel for a scenario element of a scenario.
	 */
	public My4DScenarioElementEditionPanel(My4DGUIModel frame,
			@NotNull My4DynScenarioElement scenarioElt) {
			super();

			m_frame = frame;
		// Stops before any component is built, leaving an empty panel.
		if (m_frame == null)
			return; // can't support this case
			m_module = frame.getModule();
			m_my4DPlanning = frame.getMy4DPlanning();

		m_appState = frame.getAppState();

		m_scenarioElt = scenarioElt;
		// The element's parent must be a My4DynScenario or this cast throws ClassCastException.
		m_scenario = (My4DynScenario) scenarioElt.getParent();
		
		// Missing module or planning also leaves the panel empty, since every section needs the
		// planning.
		if (m_scenarioElt == null || m_module == null || m_my4DPlanning == null) {
			return;
		}

		
			setBounds(100, 100, 450, 300);
			// One growing column and three rows: row 0 the standard section, row 1 the advanced
			// check box, row 2 the advanced section when shown.
			setLayout(new //
				MigLayout("", "[grow]", "[][grow][grow]"));
			setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.WHITE, null), //
				"Paramètres Scénario Element", TitledBorder.CENTER, TitledBorder.TOP, null, null));
		
		//
			// ScenarioPredecessors panel:
			if (!m_scenarioElt.getPredecessor().isEmpty()) {
			// The predecessor dialog is created only for elements that already have predecessors;
			// predecessorComponents returns early under the same condition, so the button that
			// opens the dialog exists only when the dialog does.
			m_my4DScenarioEltPredecessorAndSuccessorPanel = new My4DScenarioEltPredecessorAndSuccessorPanel(//
					"Gestion Prédecesseurs", m_my4DPlanning, scenarioElt);
			}

			// Only the translation column (m03, m13, m23) of the scenario matrix is used; it is
			// converted to native coordinates with the project's getDataToNatif.
			Mat4f scenarioInitialPositionMtx = m_scenario.getInitialPosition();
		// An active site structure with a project is required here, since its project performs the
		// coordinate conversion.
		RvSiteStructure siteStructure = RvSelectionManager.getActiveSiteStructure();
		IRvProject project = siteStructure.getProject();
			if (scenarioInitialPositionMtx != null) {
				// When the scenario has no initial position matrix this assignment is skipped and
				// the origin default stays.
				m_scenarioInitialPosition_real = //
					project.getDataToNatif(//
					scenarioInitialPositionMtx.m03, scenarioInitialPositionMtx.m13, scenarioInitialPositionMtx.m23, true);
			}

		// PANEL CREATION:
		// Create the panel component //Content=(StandardSetting + checkbox(advancedSetting + AdvancedSettingPanel)
			createPanel();
		//

		// Pre-fill:
		fillWithExistingData();
		}

		/**
		 * Function allows to prefill all fields with data of current selected Element.
		 */
		private void fillWithExistingData() {

		// SCENARIO_ELEMENT EXIST
			if (m_scenarioElt == null) {
				// Pre-fill needs an element; without one every widget keeps its built-in default.
				return;
			}

		// Select animated object in combo-box:
			if (m_scenarioElt.getTransformableItem() != null) { // Intrinsic element
			// JComboBox.setSelectedItem fires the combo's action listener when the name is in the
			// list, which rewrites the name field, the position fields and the pivot list from
			// that object; the steps below then overwrite the position fields again.
			m_animatedObjectComboBox.setSelectedItem(m_scenarioElt.getTransformableItem().name());
			}

			if (m_scenarioElt.getKinematic() != null) {
			// Selecting the name runs the kinematic combo listener, which re-resolves m_kinematic
			// by name.
			m_kinematicComboBox.setSelectedItem(m_scenarioElt.getKinematic().getName());

			}

			// Assigning the element's kinematic object directly keeps that exact instance even if
			// another kinematic shares its name.
			My4DynKinematic kinematic = m_scenarioElt.getKinematic();
			if (kinematic != null) {
				m_kinematic = kinematic;
			}


		// The start offset is stored as a long in the default time unit; the helper picks a
		// display unit and dividing by the size of one such unit gives the shown value, for
		// example 90000 / 1000 = 90.0 when the chosen unit is worth 1000 default units.
		long duration = m_scenarioElt.getStartDeltaTime();
		UnitOfTime unit = RvMy4DHelper.getDurationUnit(duration);
		// The divisor from ConvertToDefault is a double, so this is a floating-point division and
		// fractions survive.
		double time = duration / UnitOfTime.ConvertToDefault(1, unit);
				
			timeTF.setText("" + time);
		// Works because the time combo holds UnitOfTime constants, not their names.
		m_timeComboBox.setSelectedItem(unit);

		// Initial Position Intrinsic
		Mat4f intrinsecMatrix = m_scenarioElt.getInitialPositionIntrinsec();
		// Initial Position
		Mat4f initPos = m_scenarioElt.getInitialPosition();
			
		RvSiteStructure siteStructure = RvSelectionManager.getActiveSiteStructure();
		IRvProject project = siteStructure.getProject();	
		
		// Only the translation of the element's initial position is used; when it is null the
		// absolute point keeps its previous value and the fields show "0".
		if (initPos != null) {
				m_initialAbsolutePosition_real = //
					project.getDataToNatif(//
					initPos.getM03(), initPos.getM13(), initPos.getM23(), true);
			}

			// Local variable despite its field-style name; it stays at the origin when the element
			// has no intrinsic matrix.
			Point3d m_initialPositionIntrinsec = new Point3d();
			if (intrinsecMatrix != null) {
				m_initialPositionIntrinsec = //
					project.getDataToNatif(//
					intrinsecMatrix.getM03(), intrinsecMatrix.getM13(), intrinsecMatrix.getM23(), true);
			}
		// The intrinsic translation becomes the offset from the scenario's initial position that
		// the three relative labels display.
		m_relativePosition_real = m_initialPositionIntrinsec;

			// The absolute native coordinates are shown through castInMillimiters, the same helper
			// the listeners use for display.
			m_initialXPosTF.setText(initPos != null
					? "" + RvMy4DHelper.castInMillimiters(m_initialAbsolutePosition_real.x) : "0");
			m_initialYPosTF.setText(initPos != null
					? "" + RvMy4DHelper.castInMillimiters(m_initialAbsolutePosition_real.y) : "0");
			m_initialZPosTF.setText(initPos != null
					? "" + RvMy4DHelper.castInMillimiters(m_initialAbsolutePosition_real.z) : "0");

			// "+ " is prepended only for values at or above zero; negative values bring their own
			// minus sign from the number itself.
			m_initPosReferXToScenarioInitPos.setText("(scenarioInitialPosition_X "
					+ (m_relativePosition_real.x >= 0 ? "+ " : "")
					+ RvMy4DHelper.castInMillimiters(m_relativePosition_real.x) + ")");
			m_initPosReferYToScenarioInitPos.setText("(scenarioInitialPosition_Y "
					+ (m_relativePosition_real.y >= 0 ? "+ " : "")
					+ RvMy4DHelper.castInMillimiters(m_relativePosition_real.y) + ")");
			m_initPosReferZToScenarioInitPos.setText("(scenarioInitialPosition_Z "
					+ (m_relativePosition_real.z >= 0 ? "+ " : "")
					+ RvMy4DHelper.castInMillimiters(m_relativePosition_real.z) + ")");

			// JComboBox rejects a selection that is not in a non-editable combo's list, so a pivot
			// name missing from the object's pivots leaves the current selection unchanged.
			if (m_scenarioElt.hasPivot()) {
			m_localPivotNameComboBox.setSelectedItem(m_scenarioElt.getRvPivotString());
			}

		}

		/**
	 * Function allows to create all the form panel (standard and advanced) to create a new element.
		 */
		protected void createPanel() {

		// Create panel:
			m_standardSetting = new JPanel();
			// Rows of the standard section: name in row 0, object in row 1, kinematic in row 2.
			m_standardSetting.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));
			// Standard settings always occupy the first row of the outer layout.
			add(m_standardSetting, "flowx,cell 0 0,growx");


		// Create check boxes:
		m_advancedSettingCB = new JCheckBox("Paramètres Avancées");
		// Placed in row 1, between the standard section and the advanced section it controls.
		add(m_advancedSettingCB, "flowx,cell 0 1,growx");
		// Ticking attaches the advanced section in row 2 and unticking detaches it; the same panel
		// instance is reused, so field contents survive toggling.
		m_advancedSettingCB.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JCheckBox source = (JCheckBox) e.getSource();
				boolean b = source.isSelected();

				if (b == false) {
						remove(m_advancedSetting);
				} else {
						add(m_advancedSetting, "flowx,cell 0 2,growx");
				}

				// The panel, its parent and its grandparent are revalidated and repainted so that
				// enclosing containers resize to the new height; the listener therefore needs the
				// panel to sit at least two containers deep when toggled.
				My4DScenarioElementEditionPanel.this.validate();
				My4DScenarioElementEditionPanel.this.repaint(50);

					getParent().validate();
					getParent().repaint(50);
					getParent().getParent().validate();
					getParent().getParent().repaint(50);
			}
		});

		// Create advanced-setting JPanel:
		m_advancedSetting = new JPanel() {
					// Enabling or disabling the advanced section cascades to its direct children
					// only, not to components nested inside them.
					@Override
			public void setEnabled(boolean enabled) {
						super.setEnabled(enabled);
				for (Component component : getComponents()) {
							component.setEnabled(enabled);
				}
			}
		};

			// Rows of the advanced section: top chrono and predecessor in row 0, position fields
			// in row 1, relative labels in row 2, pivot in row 3.
			m_advancedSetting.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));

		// Fill standard and advanced parts:
		standandSetting();
		// The advanced section is built enabled even while it is hidden, so its components are
		// active as soon as it is shown.
		advanceedSetting(true);
		
			validate();
		repaint(50);

		}

	/**
	 * setup naming of a scenario element
	 */
	private void nameComponents() {

		// Create Label "Name" of transformed object:
			JLabel lblModicationDUnObjet_1 = new JLabel("Nom:");
			// Column 0 of each standard row holds the label and column 1 the editor, with any
			// action button in column 2.
			m_standardSetting.add(lblModicationDUnObjet_1, "cell 0 0,growx");

		// Create Name Text field "Name of scenario element":
			m_nameField = new JTextField();
			// Starts with the element's name; selecting an object in the object combo later
			// replaces it with that object's name.
			m_nameField.setText(m_scenarioElt != null ? m_scenarioElt.getName() : "");
			m_nameField.setColumns(10);
			m_standardSetting.add(m_nameField, "cell 1 0,growx");
		
	}

		/**
		 * Function allows to fill standard part of the form.
		 */
		private void standandSetting() {

		// Naming
		nameComponents();

		// Select animated object:
			animatedObjectSection();

		// Select kinematic file:
			kinematicComponents();
		}

		/**
		 * Function allows to fill advanced part of the form.
		 *
		 * @param bIsEnable
		 *            - flag that indicate if panel is enabled or not.
		 */
		private void advanceedSetting(boolean bIsEnable) {
			// Order matters: the position fields and pivot combo built here are written by the
			// object combo's listener, so that listener must not fire before this method has run;
			// the combo is built with its items before the listener is attached, which avoids an
			// early call.
			topChronoComponents(bIsEnable);
			predecessorComponents(bIsEnable);
			initialPositionComponents_NOT_WORKING_ON_GROUP(bIsEnable);
			pivotComponents(bIsEnable);
		}

	private void pivotComponents(boolean bIsEnable) { 
		
		// Dispatches on the runtime type: single items open the item pivot manager, groups the
		// group pivot manager, and any other element type is ignored.
		Consumer<RvDEElement> launchPivotManagerAction = (RvDEElement elem) -> {
			if (elem instanceof RvDEItem) {
				RvDEItem item = (RvDEItem) elem;
				m_my4DPlanning.getAppState().launchPivotManager(item, m_frame);
			} else if (elem instanceof RvDEItemGroup) {
				RvDEItemGroup group = (RvDEItemGroup) elem;
				m_my4DPlanning.getAppState().launchGroupPivotManager(group, m_frame);
			}
		};
				
		JLabel pivotLabel = new JLabel("Pivot:");
		pivotLabel.setEnabled(bIsEnable);
		m_advancedSetting.add(pivotLabel, "cell 0 3,growx");
		
		// Select pivot: create pivot combo-box
		createPivotComboBox(bIsEnable);
		
		// The enabled state set here is overridden by the advanced flag a few lines below.
		JButton addLocalPivotButton = new JButton("Ajout d'un pivot");
		addLocalPivotButton.setEnabled(true);
		addLocalPivotButton.addActionListener(e -> {
			// Uses the combo selection, not getAnimatedObject, so the pivot manager opens for the
			// object picked in the combo.
			IRvElement4D transformableItem = getSelectedAnimatedObject();
			// Objects that are not RvDEElement instances get no pivot manager.
			if (transformableItem instanceof RvDEElement) {
				RvDEElement elem = (RvDEElement) transformableItem;

				launchPivotManagerAction.accept(elem);
			}
					});
		addLocalPivotButton.setEnabled(bIsEnable);
		m_advancedSetting.add(addLocalPivotButton, "cell 2 3,growx");
		
	}

	/**
	 * Top chrono occupies row 0: label, text field and time unit combo.
	 */
	private void topChronoComponents(boolean bIsEnable) {
		// Time text field
		JLabel lblNewLabel = new JLabel("Top Chrono:");
		lblNewLabel.setEnabled(bIsEnable);
		m_advancedSetting.add(lblNewLabel, "cell 0 0,growx");

		timeTF = new JTextField();
		timeTF.setEnabled(bIsEnable);
		m_advancedSetting.add(timeTF, "cell 1 0,growx");
		timeTF.setColumns(10);
		// Defaults to "0" so applySetting can parse the field even when no value was entered;
		// pre-fill overwrites it for existing elements.
		timeTF.setText("0");

		// Time unit drop down button
		m_timeComboBox = new JComboBox<UnitOfTime>(UnitOfTime.values());//
			// The combo's first unit is selected by default until pre-fill picks the element's own
			// unit.
			m_timeComboBox.setEnabled(bIsEnable);
		m_advancedSetting.add(m_timeComboBox, "flowx,cell 2 0,growx");
	}
		
	private void kinematicComponents() {
		// Select kinematic file:
		JLabel kinematicLabel = new JLabel("cinématique:");
		m_standardSetting.add(kinematicLabel, "cell 0 2,growx");
		createKinematicComboBox();

		// The visualization panel is built with m_kinematic as it stands at click time, which is
		// null when no kinematic exists.
		JButton visualizationButton = new JButton("Visualiser Cinématique");
		visualizationButton.addActionListener(e -> {

			My4DKinematicVisualizationPanel panel = //
					new My4DKinematicVisualizationPanel(m_my4DPlanning, m_kinematic);
			panel.setVisible(true);
		});
		m_standardSetting.add(visualizationButton, "flowx,cell 2 2,growx");

	}
		
		/**
		 * Row 0 columns 3 and 4 hold the predecessor check box; the management button goes to row
		 * 3 column 4.
		 */
		private void predecessorComponents(boolean bIsEnable) {
		
		// if no predecessor --> return
		if (m_scenarioElt.getPredecessor().size() == 0) {
			// With no predecessors neither the check box nor the button is built; m_predecessorCB
			// stays null and applySetting reads that as no predecessors.
			return;
		}

		m_predecessorCB = new JCheckBox("Predecessor:");

		// Predecessors management button (disabled)
		JButton predecessorButton = new JButton("Gestion Predecesseurs");
			predecessorButton.setEnabled(false);

			// The early return above guarantees a non-empty list here, so the button starts
			// enabled and the box starts ticked.
			if (!m_scenarioElt.getPredecessor().isEmpty()) {
				predecessorButton.setEnabled(true);
				m_predecessorCB.setSelected(true);
			}

			// Ticking only toggles the button; applySetting reads the box itself to decide whether
			// predecessors are passed on.
			m_predecessorCB.addActionListener(e -> {
				JCheckBox cb = (JCheckBox) e.getSource();
				boolean b = cb.isSelected();
				if (b == false) {
					predecessorButton.setEnabled(false);
				} else {
					predecessorButton.setEnabled(true);
				}
			});
		m_predecessorCB.setEnabled(bIsEnable);
		m_advancedSetting.add(m_predecessorCB, "flowx,cell 3 0,growx");

			predecessorButton.addActionListener(e -> {
				// Relies on the dialog created in the constructor, which exists under the same
				// non-empty-predecessor condition as this button.
				m_my4DScenarioEltPredecessorAndSuccessorPanel.setVisible(true);
				m_my4DScenarioEltPredecessorAndSuccessorPanel.pack();
			});
		m_advancedSetting.add(predecessorButton, "flowx,cell 4 3,growx");
	}
	
		@Deprecated // NOT WORKING ON GROUP SINCE intinsecPositionMtx is the SAME FOR EACH ELT--> should set where to
					// put each elt instead
		private void initialPositionComponents_NOT_WORKING_ON_GROUP(boolean bIsEnable) {
		// Initial position section

		JLabel initialPosLabel = new JLabel("Position Initiale:");
			// Label, coordinate fields and relative labels follow the advanced flag together with
			// the "Localiser" button.
			initialPosLabel.setEnabled(bIsEnable);
		m_advancedSetting.add(initialPosLabel, "cell 0 1,growx");

		// initial position coordinates
		initialPositionCoordinates(bIsEnable);

		JButton initialPosVisualizationButton = new JButton("Localiser");
		// Moves the animated object to the position typed in the fields, keeping its current
		// rotation and scale, and recentres the views on it.
		initialPosVisualizationButton.addActionListener(e -> {

			RvSiteStructure siteStructure = RvSelectionManager.getActiveSiteStructure();
			IRvProject project = siteStructure.getProject();

				// The translation comes from the absolute native point converted to motor
				// coordinates; the identity start means no rotation until one is copied in below.
				Mat4f matInitialAbsolutePos = RvMatrixTransformation.createIdentityMatrix_4f();
			matInitialAbsolutePos//
				.setTranslation(new Vector3f(RvTransformations.realToMotor(m_initialAbsolutePosition_real)));
	
			IRvElement4D animatedObject = getAnimatedObject();

			if (animatedObject != null) {
				// The object's current properties supply its absolute matrix, whose rotation-scale
				// block is copied so only the position changes.
				RvConfigurationManager currentProperties = animatedObject.getCurrentProperties();
				Mat4f absoluteMtx = My4DynScenarioElement.getAbsoluteMtx_NOT_WORKING_ON_GROUP(currentProperties, animatedObject);

				Mat3f m = new Mat3f();
				absoluteMtx.getRotationScale(m);
				matInitialAbsolutePos.setRotation(m);

				// TODO:
				// ==> not working if the item is a group, should convert each element with a different intrinsec
				// position.
					Rvlog.logger.error("We propably have a bug here (setting the SAME matrix to all items within a group)");
				// Applied as an absolute transform with the same properties that produced the
				// rotation.
				animatedObject.applyAbsoluteTransform(new Mat4d(matInitialAbsolutePos), currentProperties, true, true);

					// replace animated object
					RvMy4DModule.locateAnimatedObjectOnViews(animatedObject);
			}
		});
		initialPosVisualizationButton.setEnabled(bIsEnable);
		m_advancedSetting.add(initialPosVisualizationButton, "flowx,cell 4 1,growx");

	} // end initialPositionComponents_NOT_WORKING_ON_GROUP
			
	/**
	 * Create the animated object component (used to select an animated object)
	 */
	private void animatedObjectSection() {	    
			// Row 1 of the standard section: label, object combo and locate button.
			JLabel animatedObjectLabel = new JLabel("Objet:");
			m_standardSetting.add(animatedObjectLabel, "cell 0 1,growx");
			createAnimatedObjectComboBox();
		
		JButton objectVisualizationButton = new JButton("Localiser Position Originale");
		// Shows the object at its reference pose: an identity relative transform applied against
		// the planning's reference properties for that object id.
		objectVisualizationButton.addActionListener(e -> {
				IRvElement4D animatedObject = getAnimatedObject();

			if (animatedObject != null) {
					// Reset object:
				RvConfigurationManager properties = m_my4DPlanning.getAnimatedObjectReferencePropertyByID(//
					animatedObject.id());
					// The identity matrix adds no offset, so the object lands exactly on its
					// reference pose.
					Mat4d mtx = new Mat4d();
				mtx.setIdentity();

				// Apply reference position:
					animatedObject.applyRelativeTransform(mtx, properties, true, true, true);

					// replace animated object
					RvMy4DModule.locateAnimatedObjectOnViews(animatedObject);
			}
			});			
			
		m_standardSetting.add(objectVisualizationButton, "flowx,cell 2 1,growx");			
	}
		
		/**
		 * Applies the form to the element this panel edits.
		 */
		public void applySetting() {
			applySetting(m_scenarioElt);
		}

		/**
		 * The form must be fully built, since the time field, unit combo, pivot combo and name
		 * field are all read here.
		 */
		public void applySetting(My4DynScenarioElement scenarioElt) {

		// Top chrono
		double topChronoEntered = Double.parseDouble(timeTF.getText());
		UnitOfTime timeUnit = (UnitOfTime) m_timeComboBox.getSelectedItem();
		// The entered value is converted to default units and truncated to a long; for example 1.5
		// in a unit worth 1000 default units gives 1500.
		long topChrono = (long) UnitOfTime.ConvertToDefault(topChronoEntered, timeUnit);

		// Initial position
		RvSiteStructure siteStructure = RvSelectionManager.getActiveSiteStructure();
		IRvProject project = siteStructure.getProject();

		// Pivot
		String localPivotName = (String) m_localPivotNameComboBox.getSelectedItem();
		RvPivot innerPivotToPlaceAtStartPosition = m_localPivotHashMap.get(localPivotName);

			// Apply settings to scenario element
		if (scenarioElt != null) {

			// Get animated object (check now to avoid conflict)
			IRvElement4D animatedObject = getAnimatedObject();

			// get predecessors:
			List<My4DynScenarioElement> predecessors = //
					(m_predecessorCB == null || m_predecessorCB.isSelected() == false) ? null //
							: m_my4DScenarioEltPredecessorAndSuccessorPanel.getPredecessorList();

			// Reset object:
				RvConfigurationManager refProps_whenIdle = animatedObject != null //
				? m_my4DPlanning.getAnimatedObjectReferencePropertyByID(animatedObject.id()) //
						: null;
					// An identity matrix is passed as the transform from the idle pose to the
					// start pose.
					Mat4d matFromIdleToStart = RvMatrixTransformation.createIdentityMatrix();

				// Apply
			scenarioElt.applySetting_NEW(topChrono, m_nameField.getText(), //
					m_kinematic, animatedObject, refProps_whenIdle, matFromIdleToStart, predecessors);

		}

		// Update scenario element
		if (scenarioElt != null)
			m_my4DPlanning.updateScenario((My4DynScenario) scenarioElt.getParent());

		}
		
		// /////////////////////////////////////////////////////////////////////////////////////////////////////
		// Private functions

		private void createPivotComboBox(boolean bIsEnable) {
			// liste des pivot de l'objet mobile
			List<RvPivot> localPivots = getAnimatedObject() != null ? getAnimatedObject().getPivots() : null;
			// Stays null when there is no animated object or it reports no pivots, which leads to
			// an empty combo.
			String[] localPivotNames = null;
			if (localPivots != null) {
				localPivotNames = new String[localPivots.size()];
				for (int i = 0; i < localPivots.size(); i++) {
					RvPivot pivot = localPivots.get(i);
					localPivotNames[i] = pivot.getName();
					// The map is not cleared here; it is only filled during construction, when it
					// is still empty.
					m_localPivotHashMap.put(pivot.getName(), pivot);
				}
			}

			// A zero-length name array also gives an empty combo.
			if (localPivotNames != null && localPivotNames.length > 0)
				m_localPivotNameComboBox = new JComboBox<>(localPivotNames);
			else
				m_localPivotNameComboBox = new JComboBox<>();
			m_localPivotNameComboBox.setEnabled(bIsEnable);
			m_advancedSetting.add(m_localPivotNameComboBox, "cell 1 3,growx");
		}

		/**
		 * Each axis gets a text field in row 1 with a change listener and a relative label in row
		 * 2, for x, y and z in columns 1, 2 and 3.
		 */
		private void initialPositionCoordinates(boolean bIsEnable) {
		// TextField: Initial absolute position x
		m_initialXPosTF = new JTextField();
			m_initialXPosTF.setEnabled(bIsEnable);
			m_advancedSetting.add(m_initialXPosTF, "cell 1 1,growx");
		m_initialXPosTF.setColumns(10);
		
			// The text is set before the listener is attached, so the relative label the listener
			// writes need not exist yet; with no animated object the field starts empty until
			// pre-fill sets it.
			m_initialXPosTF.setText(getAnimatedObject() != null
					? "" + RvMy4DHelper.castInMillimiters(m_initialAbsolutePosition_real.x) : "");
	
		// Each change parses the field as a float, so empty or non-numeric text throws
		// NumberFormatException inside the listener; the relative value is absolute minus scenario
		// origin, for example 1200 − 200 = 1000, shown with a "+ " prefix.
		ChangeListener xPosListener = (ChangeEvent e) //
				-> {
						// update values:
					m_initialAbsolutePosition_real.x = Float.parseFloat(m_initialXPosTF.getText());
					m_relativePosition_real.x = m_initialAbsolutePosition_real.x - m_scenarioInitialPosition_real.x;
					m_initPosReferXToScenarioInitPos.setText("(scenarioInitialPosition_X "
							+ ((m_relativePosition_real.x >= 0) ? "+" + " " : "")
							+ RvMy4DHelper.castInMillimiters(m_relativePosition_real.x) + ")");
				};
		// Attached through the utility helper, with the lambda above as the callback.
		RvUtilComponent.addChangeListener(m_initialXPosTF, xPosListener);

		// Label: Initial position (relative coordinate) x
		m_initPosReferXToScenarioInitPos = new JLabel("(scenarioInitialPosition_X " + " " //
					+ ((m_relativePosition_real.x >= 0) ? "+" + " " : "")
				+ RvMy4DHelper.castInMillimiters(m_relativePosition_real.x) + ")");
			m_initPosReferXToScenarioInitPos.setEnabled(bIsEnable);
			m_advancedSetting.add(m_initPosReferXToScenarioInitPos, "cell 1 2,growx");

				// TextField: Initial absolute position y
		m_initialYPosTF = new JTextField();
			m_initialYPosTF.setEnabled(bIsEnable);
			m_advancedSetting.add(m_initialYPosTF, "cell 2 1,growx");
		m_initialYPosTF.setColumns(10);
		
			m_initialYPosTF.setText(getAnimatedObject() != null
					? "" + RvMy4DHelper.castInMillimiters(m_initialAbsolutePosition_real.y) : "");
		
		// Same rule as the x listener, applied to y.
		ChangeListener yPosListener = (ChangeEvent e) //
				-> {
						// update values:
					m_initialAbsolutePosition_real.y = Float.parseFloat(m_initialYPosTF.getText());
					m_relativePosition_real.y = m_initialAbsolutePosition_real.y - m_scenarioInitialPosition_real.y;
					m_initPosReferYToScenarioInitPos.setText("(scenarioInitialPosition_Y "
							+ ((m_relativePosition_real.y >= 0) ? "+" + " " : "")
							+ RvMy4DHelper.castInMillimiters(m_relativePosition_real.y) + ")");
				};
		RvUtilComponent.addChangeListener(m_initialYPosTF, yPosListener);

		// Label: Initial position (relative coordinate) y
		m_initPosReferYToScenarioInitPos = new JLabel("(scenarioInitialPosition_Y " + " " //
					+ ((m_relativePosition_real.y >= 0) ? "+" + " " : "")
				+ RvMy4DHelper.castInMillimiters(m_relativePosition_real.y) + ")");
			m_initPosReferYToScenarioInitPos.setEnabled(bIsEnable);
			m_advancedSetting.add(m_initPosReferYToScenarioInitPos, "cell 2 2,growx");

				// TextField: Initial absolute position z
		m_initialZPosTF = new JTextField();
			m_initialZPosTF.setEnabled(bIsEnable);
			m_advancedSetting.add(m_initialZPosTF, "cell 3 1,growx");
		m_initialZPosTF.setColumns(10);
		
			m_initialZPosTF.setText(getAnimatedObject() != null
					? "" + RvMy4DHelper.castInMillimiters(m_initialAbsolutePosition_real.z) : "");
		
		// Same rule as the x listener, applied to z.
		ChangeListener zPosListener = (ChangeEvent e) //
				-> {
						// update values:
					m_initialAbsolutePosition_real.z = Float.parseFloat(m_initialZPosTF.getText());
					m_relativePosition_real.z = m_initialAbsolutePosition_real.z - m_scenarioInitialPosition_real.z;
					m_initPosReferZToScenarioInitPos.setText("(scenarioInitialPosition_Z "
							+ ((m_relativePosition_real.z >= 0) ? "+" + " " : "")
							+ RvMy4DHelper.castInMillimiters(m_relativePosition_real.z) + ")");
				};
		RvUtilComponent.addChangeListener(m_initialZPosTF, zPosListener);

		// Label: Initial position (relative coordinate) z
		m_initPosReferZToScenarioInitPos = new JLabel("(scenarioInitialPosition_Z " + " " //
					+ ((m_relativePosition_real.z >= 0) ? "+" + " " : "")
				+ RvMy4DHelper.castInMillimiters(m_relativePosition_real.z) + ")");
			m_initPosReferZToScenarioInitPos.setEnabled(bIsEnable);
			m_advancedSetting.add(m_initPosReferZToScenarioInitPos, "cell 3 2,growx");



		}

	private void createKinematicComboBox() {

		// Les kinematic sont stockees dans l'objet kinematicFile
			List<My4DynKinematic> kinematics = m_my4DPlanning.getKinematics();
			// Stays null when the planning returns no kinematic list, which leads to an empty
			// combo.
			String[] kinematicName = null;
			if (kinematics != null) {
				kinematicName = new String[kinematics.size()];
				for (int i = 0; i < kinematics.size(); i++) {
					My4DynKinematic kinematic = kinematics.get(i);
					kinematicName[i] = kinematic.getName();
				}
			}
			if (kinematicName != null && kinematicName.length > 0)
				m_kinematicComboBox = new JComboBox<>(kinematicName);
			else
				m_kinematicComboBox = new JComboBox<>();
		
		// callback : changement de la kinematique
			String kinematicSelected = (String) m_kinematicComboBox.getSelectedItem();
			// Seeds m_kinematic from the default selection (the first kinematic, or null when the
			// combo is empty), so an element without a kinematic still gets one unless the user
			// changes it.
			m_kinematic = m_my4DPlanning.getKinematicByName(kinematicSelected);
				// Each selection re-resolves the kinematic by name through the planning.
				m_kinematicComboBox.addActionListener(e -> { 
					String kinematicSelectedName = (String) m_kinematicComboBox.getSelectedItem();
					m_kinematic = m_my4DPlanning.getKinematicByName(kinematicSelectedName);
				});
			m_standardSetting.add(m_kinematicComboBox, "flowx,cell 1 2,growx");
		
	}

	/**
	 * create and add Combo Box : Object. 
	 */
	private void createAnimatedObjectComboBox() {

		// Les transformable item sont stockes dans l'objet my4DPlanning
			List<IRvElement4D> transformableItems = m_my4DPlanning.getTransformableItemList();
			// Stays null when the planning returns no item list, which leads to an empty combo.
			String[] transformableItemName = null;
			if (transformableItems != null) {
			transformableItemName = new String[transformableItems.size()];
			for (int i = 0; i < transformableItems.size(); i++) {
				IRvElement4D transformableItem = transformableItems.get(i);
				transformableItemName[i] = transformableItem.name();
			}
			}

			if (transformableItemName != null && transformableItemName.length > 0) {
				m_animatedObjectComboBox = new JComboBox<>(transformableItemName);
			} else {
				m_animatedObjectComboBox = new JComboBox<>();
			}

				m_standardSetting.add(m_animatedObjectComboBox, "flowx,cell 1 1,growx");
			// Picking an object refreshes the name field, the absolute position from the object's
			// local-to-world matrix, the three position fields and the pivot combo and map.
			m_animatedObjectComboBox.addActionListener(e -> {
				// update name, initial position and pivots from the selected object
				IRvElement4D animatedObject = getSelectedAnimatedObject();

					m_nameField.setText(animatedObject != null ? animatedObject.name() : "");

					// Position initiale_ancien
					Mat4f transformMatrix = //
							animatedObject != null ? animatedObject.getLocalToWorldTransformationMatrix() : null;

					RvSiteStructure siteStructure = RvSelectionManager.getActiveSiteStructure();
					IRvProject project = siteStructure.getProject();
				// When there is no object or no matrix the previous absolute point is kept, while
				// the fields are emptied if the object is missing.
				if (transformMatrix != null) {
					m_initialAbsolutePosition_real = project
							.getDataToNatif(//
									transformMatrix.getM03(), transformMatrix.getM13(), transformMatrix.getM23(), true);
				}

					m_initialXPosTF.setText(animatedObject != null
							? "" + RvMy4DHelper.castInMillimiters(m_initialAbsolutePosition_real.x) : "");
					m_initialYPosTF.setText(animatedObject != null
							? "" + RvMy4DHelper.castInMillimiters(m_initialAbsolutePosition_real.y) : "");
					m_initialZPosTF.setText(animatedObject != null
							? "" + RvMy4DHelper.castInMillimiters(m_initialAbsolutePosition_real.z) : "");

				// Reset liste pivot:
				List<RvPivot> localPivots = animatedObject != null ? animatedObject.getPivots() : null;
					// Starts as an empty array so the new combo model is valid even when the
					// object has no pivots.
					String[] localPivotNames = new String[0];
					// Cleared before refilling so pivots of the previously chosen object cannot be
					// looked up.
					m_localPivotHashMap.clear();
					if (localPivots != null) {
						localPivotNames = new String[localPivots.size()];
						for (int i = 0; i < localPivots.size(); i++) {
							RvPivot pivot = localPivots.get(i);
							localPivotNames[i] = pivot.getName();
							m_localPivotHashMap.put(pivot.getName(), pivot);
						}
					}
				m_localPivotNameComboBox.setModel(new DefaultComboBoxModel<>(localPivotNames));
			});
	}
		
		/**
		 * Builds the HTML help text: a heading followed by one paragraph block per form section
		 * (object, kinematic, top chrono, initial position, pivot).
		 */
		public String getPopupDescription() {
	    	String title = "Aide";
	    	String content ="<HTML>";
	    	
	    	// Style
	    	content += "  <BODY>";        
	    	
	    	// Title
	    	if(title != null) {
	    		// The title is a non-null literal, so the heading is always included.
	    		content += "<H2><font color=\"black\">"+title+"</H2></font>";
	    	}

	    	// Content
	    	content +="<p>\"Objet\":</p>";
	    	content +="<p>- Sélectionner l'objet à animer.</p>";
	    	content +="<p>- Bouton \"Localiser Position Original\":Permet de visualiser l'objet sélectionné à sa postion originale avant modification.</p>";
	    	content +="<p></p>";
	    
	    	content +="<p>\"Cinématique\":</p>";
	    	content +="<p>- Sélectionner la cinématique selon laquelle l'objet va être animé.</p>";
	    	content +="<p>- Bouton \"Visualiser Cinématique\":Permet de visualiser la cinématique.</p>";
	    	content +="<p></p>";
	    	
	    	content +="<p>\"Top Chrono\":</p>";
	    	content +="<p>- Permet de définir un départ différé de l'animation de l'objet animé</p>";
	    	content +="<p>(Date de départ de l'objet animé : Date de départ du scénario + top chrono).</p>";
	    	content +="<p></p>"; 
	    	
	    	content +="<p>\"Position initiale\":</p>";
	    	content +="<p>- Permet de définir la position de départ de l'objet animé</p>";
	    	content +="<p>- Bouton \"Localiser\":Permet de visualiser l'objet sélectionné à sa position de départ.</p>";
	    	content +="<p></p>";
	    	
	    	content +="<p>\"Pivot\":</p>";
	    	content +="<p>- Permet de définir le point de rotation de l'objet animé (par défaut: centre de l'objet)</p>";
	    	content +="<p></p>";
	    	

	    	// End
	    	content += "  </BODY>";
	    	content += "</HTML>";
	    	
	    	return content;
	    }


	///////////////////////////////////////////////////////////////////////////////////////////////
	// Listeners:

	public void resetAnimatedObjectPosition() {
		// reset all the transformable item:
		List<IRvElement4D> transformableItems = m_my4DPlanning.getTransformableItemList();
		// Every transformable item returns to its reference pose through an identity relative
		// transform against its reference properties; the list must be non-null since it is
		// iterated without a check.
		for (int i = 0; i < transformableItems.size(); i++) {
			IRvElement4D transformableItem = transformableItems.get(i);
			RvConfigurationManager properties = m_my4DPlanning.getAnimatedObjectReferencePropertyByID(//
					transformableItem.id());
			Mat4d mtx = new Mat4d();
			mtx.setIdentity();

			// Apply reference position:
			transformableItem.applyRelativeTransform(mtx, properties, true, true, true);
		}
	}

	/**
	 * Rebuilds the object names from the planning and then re-selects the previous name; if that
	 * name is gone the non-editable combo rejects it and the new model's default selection stays.
	 */
	private void updateAnimatedObjectComboBox() {

		List<IRvElement4D> transformableItems = m_my4DPlanning.getTransformableItemList();
		String[] transformableItemName = null;
		if (transformableItems != null) {
			transformableItemName = new String[transformableItems.size()];
			for (int i = 0; i < transformableItems.size(); i++) {
				IRvElement4D transformableItem = transformableItems.get(i);
				transformableItemName[i] = transformableItem.name();
			}
		}

		// The selection is read before the model is replaced, since setModel discards it.
		String volumeSelected = (String) m_animatedObjectComboBox.getSelectedItem();
		m_animatedObjectComboBox.setModel(new DefaultComboBoxModel<>(transformableItemName));
		m_animatedObjectComboBox.setSelectedItem(volumeSelected);
	}

	/**
	 * Same rebuild-and-reselect as the object combo; a successful re-selection fires the combo
	 * listener, which re-resolves m_kinematic by name.
	 */
	private void updateKinematicComboBox() {

		List<My4DynKinematic> kinematics = m_my4DPlanning.getKinematics();
		String[] kinematicName = null;
		if (kinematics != null) {
			kinematicName = new String[kinematics.size()];
			for (int i = 0; i < kinematics.size(); i++) {
				My4DynKinematic kinematic = kinematics.get(i);
				kinematicName[i] = kinematic.getName();
			}
		}

		String kinematicSelected = (String) m_kinematicComboBox.getSelectedItem();
		m_kinematicComboBox.setModel(new DefaultComboBoxModel<>(kinematicName));
		m_kinematicComboBox.setSelectedItem(kinematicSelected);

	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// Externals:
	// RvMy4DPlanning:
	@Override
	public void itemModified(RvMy4DPlanningEvent e) {
		RvMy4DPlanning planning = (RvMy4DPlanning) e.getEventData("PLANNING");
		// The event data under "ITEM" must be an RvDEItem or null, otherwise this cast throws.
		RvDEItem item = (RvDEItem) e.getEventData("ITEM");

		// refresh the initial position fields when the animated object is modified
		if (getAnimatedObject() == item) {
			// Only the translation of the object's transformation matrix is converted back to
			// native coordinates and shown; the relative labels are not recomputed here.
			Mat4f transformMatrix = getAnimatedObject().getTransformationMatrix();
			RvSiteStructure siteStructure = RvSelectionManager.getActiveSiteStructure();
			IRvProject project = siteStructure.getProject();
			m_initialAbsolutePosition_real = project.getDataToNatif(//
					transformMatrix.getM03(), transformMatrix.getM13(), transformMatrix.getM23(), true);
			m_initialXPosTF.setText("" + RvMy4DHelper.castInMillimiters(m_initialAbsolutePosition_real.x));
			m_initialYPosTF.setText("" + RvMy4DHelper.castInMillimiters(m_initialAbsolutePosition_real.y));
			m_initialZPosTF.setText("" + RvMy4DHelper.castInMillimiters(m_initialAbsolutePosition_real.z));
		}
	}

	/**
	 * The panel does not react to these planning events.
	 */
	@Override
	public void planningImported(RvMy4DPlanningEvent e) {

	}

	@Override
	public void my4DDataImported(RvMy4DPlanningEvent e) {

	}

	@Override
	public void activityModified(RvMy4DPlanningEvent e) {

	}

	@Override
	public void activitiesModified(RvMy4DPlanningEvent e) {

	}

	@Override
	public void volumeCreated(RvMy4DPlanningEvent e) {

	}

	@Override
	public void volumeModified(RvMy4DPlanningEvent e) {
	}

	@Override
	public void volumeDeleted(RvMy4DPlanningEvent e) {

	}

	@Override
	public void scenarioCreated(RvMy4DPlanningEvent e) {

	}

	@Override
	public void scenarioModified(RvMy4DPlanningEvent e) {

	}

	@Override
	public void scenariosModified(RvMy4DPlanningEvent e) {

	}

	@Override
	public void scenarioDeleted(RvMy4DPlanningEvent e) {

	}

	/**
	 * A new kinematic only changes the available names, so the combo is rebuilt while keeping the
	 * current choice.
	 */
	@Override
	public void kinematicCreated(RvMy4DPlanningEvent e) {
		// update combo-box
		updateKinematicComboBox();
	}

	@Override
	public void kinematicModified(RvMy4DPlanningEvent e) {

	}

	/**
	 * After a deletion the previous name may be missing, in which case the re-selection is
	 * rejected and the new model's default selection stays.
	 */
	@Override
	public void kinematicDeleted(RvMy4DPlanningEvent e) {
		// update combo-box
		updateKinematicComboBox();

	}

	/**
	 * Called when an animated object is created into the planning.
	 *
	 * @param e
	 *            my4DPlanning event.
	 */
	@Override
	public void animatedObjectCreated(RvMy4DPlanningEvent e) {
		// update combo-box
		updateAnimatedObjectComboBox();
	}

	@Override
	public void animatedObjectModified(RvMy4DPlanningEvent e) {
		// update combo-box
		// --> not needed

	}

	/**
	 * Called when an animated object is deleted from the planning.
	 *
	 * @param e
	 *            my4DPlanning event.
	 */
	@Override
	public void animatedObjectDeleted(RvMy4DPlanningEvent e) {
		// update combo-box
		updateAnimatedObjectComboBox();

	}

		@Override
		public void remoteControlObjectCreated(RvMy4DPlanningEvent e) {
		}

		@Override
		public void remoteControlObjectModified(RvMy4DPlanningEvent e) {
		}

		@Override
		public void remoteControlObjectDeleted(RvMy4DPlanningEvent e) {
		}

		@Override
		public void structureModified(RvMy4DPlanningEvent e) {
		}

		@Override
		public void structureModifiedLight(RvMy4DPlanningEvent e) {
		}

	// //////////////////////////////////////////////////////
	// RvMy4DynScenarioStructureListener:

	@Override
	public void scenarioCreated(RvMy4DynScenarioStructureEvent e) {
	}

	@Override
	public void scenarioModified(RvMy4DynScenarioStructureEvent e) {
		}

	@Override
	public void scenarioDeleted(RvMy4DynScenarioStructureEvent e) {
	}

	@Override
	public void structureModified(RvMy4DynScenarioStructureEvent e) {

	}

	@Override
	public void structureModifiedLight(RvMy4DynScenarioStructureEvent e) {

	}

	  /**
	   * Keeps the element at the same offset from a moving scenario origin: each field shows new
	   * origin plus stored relative offset, for example 1000 + 250 = 1250 on x, rendered through
	   * the millimetre helper.
	   */
	  @Override
	  public void scenarioModifiedTemporary(RvMy4DynScenarioStructureEvent e) {
		  // place object according to the selected scenario position
		  Point3d scenarioInitialPosition = (Point3d) e.getEventData("SCENARIO_INITIAL_POSITION");

		  // The event must carry a non-null Point3d under "SCENARIO_INITIAL_POSITION"; the field
		  // then refers to that point object itself.
		  m_scenarioInitialPosition_real = scenarioInitialPosition;
		  m_initialXPosTF.setText("" + RvMy4DHelper.castInMillimiters(m_scenarioInitialPosition_real.x + m_relativePosition_real.x));
		  m_initialYPosTF.setText("" + RvMy4DHelper.castInMillimiters(m_scenarioInitialPosition_real.y + m_relativePosition_real.y));
		  m_initialZPosTF.setText("" + RvMy4DHelper.castInMillimiters(m_scenarioInitialPosition_real.z + m_relativePosition_real.z));
	  }
	  
	  
	  

	// //////////////////////////////////////////////////////
	// RvDEItemListener:
		@Override
		public void onEventItem(RvDEItemEvent e) {
			// Only SPECIFIC_DATA_MODIFIED is handled; every other item event type falls through to
			// the default and changes nothing.
			switch (e.type()) {
				case SPECIFIC_DATA_MODIFIED: {
					// Reset liste pivot:
					RvDEItem item = e.item();
					// Pivots are reloaded only when the modified item is this element's animated
					// object; for any other item the list is kept as is.
					if (item == null || getAnimatedObject() != item) {
						break;
					}
					// Rebuilds the pivot names and map exactly as the object combo listener does,
					// so a pivot added through the pivot manager appears without reselecting the
					// object.
					List<RvPivot> localPivots = item.getPivots();
					String[] localPivotNames = new String[0];
					m_localPivotHashMap.clear();
					if (localPivots != null) {
						localPivotNames = new String[localPivots.size()];
						for (int i = 0; i < localPivots.size(); i++) {
							RvPivot pivot = localPivots.get(i);
							localPivotNames[i] = pivot.getName();
							m_localPivotHashMap.put(pivot.getName(), pivot);
						}
					}
					// A new model drops the previous pivot selection; the combo falls back to the
					// model's default selection.
					m_localPivotNameComboBox.setModel(new DefaultComboBoxModel<>(localPivotNames));
					break;
				}
				default:
					break;
				} // end 'switch'
		} // end 'onEventItem'

}

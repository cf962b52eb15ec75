/*
 * Lets the user attach timed kinematic hooks to one scenario element, the follower, each hook
 * tying it to another element of the same scenario, the leader, with optional pivot offsets, axis
 * constraints and a lifting behaviour. createMiddleOfMainPanel builds the standard settings, then
 * the advanced settings, then the add button. The add button reads those widgets, the pivot maps
 * and the constraint rows to build a KinematicHookObjectTimed, which it appends to the element's
 * hook list and to the table model. A right-click on a table row then deletes or edits that hook
 * according to the column clicked. The footer makes the chosen leader the element's parent hook.
 * The name-to-element map and the two name-to-pivot maps are filled while the widgets are built,
 * and every later lookup by name depends on them.
 */
package planning.IHM;

import algo.IRvElement4D;

import app.appstate.RvSelectionManager;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.deitem.RvPivot;
import app.site.RvSiteStructure;

import io.project.IRvProject;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

import planning.RvMy4DModule;
import planning.helper.AnimationCapacity;
import planning.helper.AnimationStandardCapacity;
import planning.helper.KinematicHookObjectTimed;
import planning.helper.PivotMatrixEdition;
import planning.helper.RvMy4DHelper;
import planning.my4DElement.kinematics.My4DynKinematic;
import planning.my4DElement.scenario.My4DynElement;
import planning.my4DElement.scenario.My4DynScenario;
import planning.my4DElement.scenario.My4DynScenarioElement;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point2f;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3f;

import util.gen.RvUtilDate;
import util.logging.Rvlog;
import util.orga.Feature;

import view.gen.IEventConsumer;

/**
 * Subclass of the time-table panel that supplies its own middle panel, table columns, initial
 * rows, row listener and footer through the overridden builder methods.
 */
public class My4DKinematicHookPanel extends My4DObjectVisualizationTimePanel implements IEventConsumer,MouseListener {
	/**
	 * Posts an empty task to the Swing event thread and opens no panel.
	 */
	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {

			}
		});
	}
	
	
	@Override
	public HashMap<String, My4DynScenarioElement> getTransformableItemHashMap() {
		// Returns the live map, not a copy, so a caller sees and changes the same entries that the
		// add button, the leader edit and the footer look up by name.
		return m_scenarioEltHashMap;
	}

	
	/**
	 * Keys are scenario element names, filled by standandSetting. When two elements share a name,
	 * the later put replaces the earlier, so only one of them can be reached by name.
	 */
	private HashMap<String,My4DynScenarioElement> m_scenarioEltHashMap = new HashMap<String,My4DynScenarioElement>();
	private HashMap<String,My4DynKinematic> m_kinematicHashMap = new HashMap<String,My4DynKinematic>();
	
	PivotMatrixEdition m_hoockedPivot = null;
	PivotMatrixEdition m_catchyPivot = null;
	
	/**
	 * Set only when m_my4DPlanning is non-null when standandSetting runs; otherwise stays null.
	 */
	private List<IRvElement4D> m_transformableItems ;
	/**
	 * Leader chooser. Its items are the names of every other child of the scenario, and its
	 * selection is resolved through m_scenarioEltHashMap.
	 */
	private JComboBox m_animableObjectComboBox;
	/**
	 * Same names as the leader chooser. The column-2 edit reuses this single instance in each
	 * "Changement de Meneur" frame it opens.
	 */
	private JComboBox m_animableObjectComboBoxForModification = null;
	private JTextField m_nameField;
	
	public HashMap<String, My4DynKinematic> getKinematicHashMap() {
		return m_kinematicHashMap;
	}
	
	
	@Override
	public List<My4DynScenario> getScenarioList() {
		// Delegates to the planning model each time, so the list reflects its current scenarios.
		return m_my4DPlanning.getScenarios();
	}
	
	
	
	private JComboBox m_kinematicNameComboBox;
	private JComboBox m_timeComboBox;
	/**
	 * Its text becomes the hook name exactly as typed; an empty name is accepted.
	 */
	private JTextField m_kinematicHookNameField;
	private String[] m_scenarioEltNames;
	/**
	 * Both pivot choosers are created only when MY4D_EXTENDED is available. Otherwise they stay
	 * null, and the add button then falls back to the origin.
	 */
	private JComboBox m_followerLocalPivotNameComboBox;
	private JComboBox m_leaderLocalPivotNameComboBox;
	/**
	 * Name-to-pivot lookups used by the add button. The follower map comes from this element's
	 * item and is never cleared, so entries added by later rebuilds overwrite earlier ones of the
	 * same name. The leader map is cleared and refilled whenever the leader choice changes.
	 */
	private HashMap<String,RvPivot> m_localPivotFollowerHashMap = new HashMap<String,RvPivot>();
	private HashMap<String,RvPivot> m_localPivotLeaderHashMap = new HashMap<String,RvPivot>();
	
	/**
	 * Point 1 and point 2 of the special behaviour. They are built in the behaviour settings
	 * window from the follower's pivots, and both names are resolved through the follower map.
	 */
	private JComboBox m_p1PivotNameComboBox;
	private JComboBox m_p2PivotNameComboBox;
	
	/**
	 * Assigned only when a constraint window builds its rows. Each window replaces all six fields,
	 * so the add button reads the rows of the most recently opened constraint window.
	 */
	private AnimationStandardCapacity m_translationX;
	private AnimationStandardCapacity m_translationY;
	private AnimationStandardCapacity m_translationZ;
	private AnimationStandardCapacity m_rotationX;
	private AnimationStandardCapacity m_rotationY;
	private AnimationStandardCapacity m_rotationZ;
	
	private JButton m_specialBehaviourSettingButton = null;
	private JComboBox m_specialBehaviourComboBox = null;
	
	/**
	 * Create the dialog.
	 */
	
	public My4DKinematicHookPanel(String name,RvMy4DModule module,My4DynScenarioElement scenarioElt) {
		// The superclass receives the title, module and follower element. The borders below are
		// set on panels it provides.
		super(name,module,scenarioElt);
		
		
		m_topOfMainPanel.setBorder(
				new TitledBorder(
						new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null), "Paramètres Scénario Element", TitledBorder.CENTER, TitledBorder.TOP, null, null));

		m_middleOfMainPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null), "Paramètres de la gestion d'ajout d'accrochage", TitledBorder.CENTER, TitledBorder.TOP, null, null));
		
		// Runs after the field initialisers, such as the hash maps, which Java executes only once
		// super returns. The overridden builders can therefore use those fields.
		createPanels();
	}
	
	
	/**
	 * Used by the "Choisir les contraintes" button: a new constraint window with all six axes
	 * enabled.
	 */
	private void constraintFrame() {
		constraintFrame(true,true,true,true,true,true);
	}
			
	
	/**
	 * Opens a new window on each call, with no reuse. Its builder writes into this panel's six
	 * capacity fields, so the flags passed here become the starting checkbox states that the next
	 * added hook will read.
	 */
	private void constraintFrame(boolean bTranslationXEnable,boolean bTranslationYEnable,boolean bTranslationZEnable,boolean bRotationXEnable,boolean bRotationYEnable,boolean bRotationZEnable) {
		
		
		My4DObjectVisualizationTimePanel frame = new My4DObjectVisualizationTimePanel("Contraintes",m_module,m_scenarioElt) {

			@Override
			protected void createMiddleOfMainPanel() {
				
				// Rows 1 to 3 are the translations and rows 4 to 6 the rotations. Each call
				// replaces the matching field of the outer panel, not a field of the new window.
				m_translationX = RvMy4DHelper.drivingCapacities(m_middleOfMainPanel, "Translation X", 1, "0", "0", "0", false,false);
				m_translationY = RvMy4DHelper.drivingCapacities(m_middleOfMainPanel, "Translation Y", 2, "0", "0", "0", false,false);
				m_translationZ = RvMy4DHelper.drivingCapacities(m_middleOfMainPanel, "Translation Z", 3, "0", "0", "0", false,false);
				
				m_rotationX = RvMy4DHelper.drivingCapacities(m_middleOfMainPanel, "Rotation X", 4, "0", "0", "0", false,false);
				m_rotationY = RvMy4DHelper.drivingCapacities(m_middleOfMainPanel, "Rotation Y", 5, "0", "0", "0", false,false);
				m_rotationZ = RvMy4DHelper.drivingCapacities(m_middleOfMainPanel, "Rotation Z", 6, "0", "0", "0", false,false);
				
				// Presets the enable checkboxes. The column-3 edit passes a stored hook's flags,
				// so the window shows that hook's axes, but it edits the panel fields rather than
				// the hook.
				m_translationX.enableCB.setSelected(bTranslationXEnable);
				m_translationY.enableCB.setSelected(bTranslationYEnable);
				m_translationZ.enableCB.setSelected(bTranslationZEnable);
				
				m_rotationX.enableCB.setSelected(bRotationXEnable);
				m_rotationY.enableCB.setSelected(bRotationYEnable);
				m_rotationZ.enableCB.setSelected(bRotationZEnable);
			}

			// Left empty because the bottom panel is removed from the window below.
			@Override
			protected void createBottomOfMainPanel() {
			}
			
		};
		
		// The border is set and the bottom panel removed before createPanels, so the window is
		// built without its bottom section.
		frame.m_middleOfMainPanel.setBorder(
				new TitledBorder(
						new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null), "Contraintes d'accrochage", TitledBorder.CENTER, TitledBorder.TOP, null, null));
		frame.m_mainPanel.remove(frame.m_bottomOfMainPanel);
		
		frame.createPanels();
		
		frame.setVisible(true);
	}
	
	
	/**
	 * Created by the column-4 window as panel fields. That window declares its own locals with the
	 * same names, so these two editors are the only panel fields it fills.
	 */
	private PivotMatrixEdition m_specialBehaviourPt1MatrixEdition = null;
	private PivotMatrixEdition m_specialBehaviourPt2MatrixEdition = null;
	private My4DObjectVisualizationTimePanel behaviourSettingWindows = null;
	/**
	 * Created in the behaviour settings window. The add button passes its text to
	 * Float.parseFloat, so non-numeric text throws NumberFormatException there when a special
	 * behaviour hook is added.
	 */
	private JTextField m_evelationField = null;
	private JCheckBox m_reverseCB;
	private JButton m_addFollowerLocalPivotButton;
	private JButton m_addLeaderLocalPivotButton;
	private JLabel m_followerPivot;
	private JLabel m_leaderPivot;
	private JCheckBox m_isHoockedPivotCB;
	/**
	 * Stays null unless MY4D_EXTENDED is available; the add button tests it for null before
	 * reading its state.
	 */
	private JRadioButton m_specialBehaviour = null;
	
	/**
	 * Grid rows: 0 holds the standard settings, 1 the advanced checkbox, 2 the advanced panel
	 * while that box is checked, and 3 the add button.
	 */
	@Override
	protected void createMiddleOfMainPanel() {
		
		m_standardSetting = new JPanel();
		m_standardSetting.setLayout(new MigLayout("","[grow]","[][35.00][grow]"));
		m_middleOfMainPanel.add(m_standardSetting, "flowx,cell 0 0,growx");
		

		m_advancedSettingCB = new JCheckBox("Paramètres Avancées");
		m_middleOfMainPanel.add(m_advancedSettingCB, "flowx,cell 0 1,growx");
		
		// Propagates enabling to direct children only; nested panels inside are not reached.
		m_advancedSetting = new JPanel() {
			@Override
			public void setEnabled(boolean enabled) {
				super.setEnabled(enabled);
				for (Component component : getComponents()) {
					component.setEnabled(enabled);
				}
			}
		};
		
		m_advancedSettingCB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				 JCheckBox source = (JCheckBox) e.getSource();
		          boolean selected = source.isSelected();
		          
		          // The advanced panel is built once and only detached or reattached, so widget
		          // values survive toggling. validate() is needed for the layout to pick up the
		          // change to an already shown container.
		          if(selected==false) {
		        	  m_middleOfMainPanel.remove(m_advancedSetting);
		          }
		          else {
		        	  m_middleOfMainPanel.add(m_advancedSetting,"flowx,cell 0 2,growx");
		          }
		         
		          
		          validate();
		          repaint(50);
			}
		});
		
		m_advancedSetting.setLayout(new MigLayout("","[grow]","[][35.00][grow]"));
				
		
		// Must run before advanceedSetting, which reads the leader chooser's selection and the
		// name map to fill the leader pivots.
		standandSetting();
		advanceedSetting(true);
		
		// Added last so the button lands below both settings blocks.
		addHook();		
	}


	/**
	 * The add button's handler gathers every setting into one KinematicHookObjectTimed. It reads
	 * the constraint rows, the date pickers, the pivot maps and, when special behaviour is
	 * selected, the behaviour window's widgets.
	 */
	private void addHook() {
		JButton btnNewButton = new JButton("Ajouter");
		btnNewButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				
					String kinematicHookName = m_kinematicHookNameField.getText();
					
					String parentHookName = (String) m_animableObjectComboBox.getSelectedItem();
					
					// When checked, the hook is flagged as always hooked, but the picker dates are
					// still read and stored.
					boolean bAlwaysHooked = m_hookTimeCB.isSelected();
					
					Date startDate = m_startDateTimePicker.getDate();
					Date endDate = m_endDateTimePicker.getDate();
					// Milliseconds between the two picked dates, shown in the table. For example,
					// 10:00 to 12:30 gives 9,000,000. Nothing here rejects a negative value when
					// the end comes first.
					long duration = endDate.getTime()-startDate.getTime();
					
					boolean selected = m_isHoockedPivotCB.isSelected();
					
					String localPivotName = "";
					// With no chooser, the name stays empty, and an unmatched name leaves the
					// point at the origin, making the offset matrix a plain identity.
					if(m_followerLocalPivotNameComboBox!=null)
						localPivotName = (String)m_followerLocalPivotNameComboBox.getSelectedItem();
					
					RvPivot rvPivot = m_localPivotFollowerHashMap.get(localPivotName);
					
					Point3f pivotPt1 = new Point3f();
					
					if(rvPivot!=null) {
						pivotPt1 = new Point3f(rvPivot.getPosition());
					}
					
					// Identity plus a translation to the follower pivot. For example, a pivot at
					// (1, 0, 2) yields a pure translation by (1, 0, 2).
					Mat4f hoockedRelativeMtx = new Mat4f();
					hoockedRelativeMtx.setIdentity();
					hoockedRelativeMtx.setTranslation(new Vector3f(pivotPt1.x,pivotPt1.y,pivotPt1.z));
					
					
					localPivotName = "";
					if(m_leaderLocalPivotNameComboBox!=null)
						localPivotName = (String)m_leaderLocalPivotNameComboBox.getSelectedItem();
					
					rvPivot = m_localPivotLeaderHashMap.get(localPivotName);
					
					Point3f pivotPt2 = new Point3f();
					
					if(rvPivot!=null) {
						pivotPt2 = new Point3f(rvPivot.getPosition());
					}
					
					// Built the same way from the leader pivot. The constructor below takes this
					// leader matrix before the follower matrix.
					Mat4f catchyRelativeMtx = new Mat4f();
					catchyRelativeMtx.setIdentity();
					catchyRelativeMtx.setTranslation(new Vector3f(pivotPt2.x,pivotPt2.y,pivotPt2.z));
					
					
					
					//Mise à jours de la table capacité d'animation
					
					AnimationCapacity animationCap = new AnimationCapacity();
					
					// Copies each constraint row into the matching axis of the new
					// AnimationCapacity.
					RvMy4DHelper.setAnimationCapacityParameter(m_translationX, animationCap.translationX);
					RvMy4DHelper.setAnimationCapacityParameter(m_translationY, animationCap.translationY);
					RvMy4DHelper.setAnimationCapacityParameter(m_translationZ, animationCap.translationZ);
					RvMy4DHelper.setAnimationCapacityParameter(m_rotationX, animationCap.rotationX);
					RvMy4DHelper.setAnimationCapacityParameter(m_rotationY, animationCap.rotationY);
					RvMy4DHelper.setAnimationCapacityParameter(m_rotationZ, animationCap.rotationZ);
					
					
					// Null when nothing is selected or the name is missing from the map; the hook
					// is still created with that parent.
					My4DynScenarioElement parentHook = m_scenarioEltHashMap.get(parentHookName);
					
					// The new hook's id starts at the list size plus one, as text, so the first hook
					// gets "1", and is raised until no existing hook uses it.
					KinematicHookObjectTimed kinematicHook = new KinematicHookObjectTimed(nextFreeId(m_scenarioElt.getHookTemporalList()),kinematicHookName, parentHook,selected,catchyRelativeMtx ,hoockedRelativeMtx,m_scenarioElt.getStartDate().getTimeInMillis(),bAlwaysHooked,startDate.getTime(),endDate.getTime());
					kinematicHook.setAnimationCapaticities(animationCap);
					
					
					// The lifting behaviour stores two follower pivot positions (origin when
					// unmatched), the parsed elevation and the reverse flag.
					if(m_specialBehaviour!=null && m_specialBehaviour.isSelected()) {
						kinematicHook.setSpecialBehaviourStatus(true);
						
						String p1PivotName = (String)m_p1PivotNameComboBox.getSelectedItem();
						RvPivot p1Pivot = m_localPivotFollowerHashMap.get(p1PivotName);
						
						Point3f behaviourPt = new Point3f();
						
						if(p1Pivot!=null) {
							behaviourPt = new Point3f(p1Pivot.getPosition());
						}
						
						kinematicHook.setBehaviourPt1(behaviourPt);
						
						String p2PivotName = (String)m_p2PivotNameComboBox.getSelectedItem();
						RvPivot p2Pivot = m_localPivotFollowerHashMap.get(p2PivotName);
						
						Point3f behaviourPt2 = new Point3f();
						
						if(p2Pivot!=null) {
							behaviourPt2 = new Point3f(p2Pivot.getPosition());
						}
						
						kinematicHook.setBehaviourPt2(behaviourPt2);
						
						float elevation = Float.parseFloat(m_evelationField.getText());
						kinematicHook.setEvelation(elevation);
						
						kinematicHook.setReverseFlag(m_reverseCB.isSelected());
						
					}
					else {
						kinematicHook.setSpecialBehaviourStatus(false);
						
					}
					
					// The hook is appended before its row, and its id goes into column 0, where
					// the right-click handler reads it back to find the hook.
					m_scenarioElt.getHookTemporalList().add(kinematicHook);
					
					// Columns 3 to 5 hold placeholder text only; right-clicking them opens the
					// corresponding detail window.
					Object[] data = { kinematicHook.getId(),kinematicHookName,parentHookName,"voir détails","voir détails","voir détails",RvMy4DHelper.getDurationSmartString(duration),RvUtilDate.getDateTimeString(startDate,"dd.MM.yyyy HH:mm:ss"),RvUtilDate.getDateTimeString(endDate,"dd.MM.yyyy HH:mm:ss")};
					m_model.addRow(data);
					
			}
		});
		
		
		m_middleOfMainPanel.add(btnNewButton, "cell 0 3 2 3,growx");
	}


	private JPanel m_standardSetting;
	private JCheckBox m_advancedSettingCB;

	/**
	 * Collects every other child of the scenario as a possible leader and fills both name choosers
	 * and the name map.
	 */
	private void standandSetting() {

		
		m_transformableItems = null;
		if(m_my4DPlanning!=null) {
			m_transformableItems = m_my4DPlanning.getTransformableItemList();
		}
		
		// One slot fewer than there are children, which matches the loop when this element is
		// exactly one of them. For example, 4 children give 3 names. With no children, the array
		// stays null and the choosers start empty.
		m_scenarioEltNames = null;
		if(m_scenario.getChildren().size()>0)
			m_scenarioEltNames = new String[m_scenario.getChildren().size()-1];
		
		int cpt = 0;
		
		
		for(My4DynElement child : m_scenario.getChildren()) {
			
			// Each child must be a My4DynScenarioElement, or this cast throws ClassCastException.
			My4DynScenarioElement scenarioElt = (My4DynScenarioElement)child;
			
			if(scenarioElt!=m_scenarioElt) {
				scenarioElt.getTransformableItem();
				m_scenarioEltNames[cpt] =  scenarioElt.getName();
				m_scenarioEltHashMap.put(scenarioElt.getName(), scenarioElt);
				
				cpt++;
			}
			
		}
		
		
		if(m_scenarioEltNames!=null && m_scenarioEltNames.length>0)
			m_animableObjectComboBoxForModification = new JComboBox(m_scenarioEltNames);
		else 
			m_animableObjectComboBoxForModification = new JComboBox();

		JLabel kinematicHookNameLabel = new JLabel("Nom de l'accrochage:");
		
		m_standardSetting.add(kinematicHookNameLabel, "cell 0 0,growx");
		
		m_kinematicHookNameField = new JTextField();
		m_kinematicHookNameField.setText("");
		m_kinematicHookNameField.setColumns(10);
		m_standardSetting.add(m_kinematicHookNameField, "cell 1 0,growx");
		
		JLabel scenarioEltSelectedLB = new JLabel("scenarioElt:");
		m_standardSetting.add(scenarioEltSelectedLB, "cell 0 1,growx");
		
		if(m_scenarioEltNames!=null && m_scenarioEltNames.length>0)
			m_animableObjectComboBox = new JComboBox(m_scenarioEltNames);
		else 
			m_animableObjectComboBox = new JComboBox();
		
		// Whenever the leader changes, the leader pivot map is rebuilt from that leader's pivots
		// and a new leader pivot chooser replaces the old one.
		m_animableObjectComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				
				String leaderTransformableItemName = (String)m_animableObjectComboBox.getSelectedItem();
				My4DynScenarioElement my4DynScenarioElement = m_scenarioEltHashMap.get(leaderTransformableItemName);
				
				IRvElement4D transformableItem2 = my4DynScenarioElement.getTransformableItem();
				
				List<RvPivot> localPivots = null;
				if(transformableItem2!=null) {
					localPivots = transformableItem2.getPivots();
				}
				
				 String[] localPivotNames = new String[0];
				
				// Cleared before refilling, so pivots of the previously chosen leader cannot be
				// picked by name any more.
				m_localPivotLeaderHashMap.clear();
				
				if(localPivots!=null) {
					
					localPivotNames = new String[localPivots.size()];
					
					for(int i = 0 ; i<localPivots.size(); i++) {
						RvPivot pivot = localPivots.get(i);
						localPivotNames[i] = pivot.getName();
						m_localPivotLeaderHashMap.put(pivot.getName(), pivot);
					}
				}
				
				// Before advanceedSetting has run, or without MY4D_EXTENDED, there is no chooser
				// to replace, but the map is already refilled.
				if(m_leaderLocalPivotNameComboBox==null)
					return;
				// The old chooser is removed and a new one added in the same cell, cell 1 5. The
				// pivot checkbox handler acts on whichever instance the field currently holds.
				m_advancedSetting.remove(m_leaderLocalPivotNameComboBox);
				
				if(localPivotNames!=null && localPivotNames.length>0)
					m_leaderLocalPivotNameComboBox = new JComboBox(localPivotNames);
				else 
					m_leaderLocalPivotNameComboBox = new JComboBox();
				
				m_advancedSetting.add(m_leaderLocalPivotNameComboBox, "cell 1 5,growx");
				
				

				
			}
		});
		m_standardSetting.add(m_animableObjectComboBox, "flowx,cell 1 1,growx");
		
		
		// Holds the start and end buttons. It is placed at row 3 only while "Tout le temps" is
		// unchecked.
		final JPanel datePanel = new JPanel();
		datePanel.setLayout(new MigLayout("","[grow]","[][35.00][grow]"));
		
		JLabel hookTimeLabel = new JLabel("Temps d'accrochage:");
		m_standardSetting.add(hookTimeLabel, "cell 0 2,growx");
		
		// Checked by default, so the date panel starts hidden.
		m_hookTimeCB = new JCheckBox("Tout le temps",true);
		
		m_standardSetting.add(m_hookTimeCB, "cell 1 2,growx");
		
		
		
		m_hookTimeCB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				 JCheckBox source = (JCheckBox) e.getSource();
		          boolean selected = source.isSelected();
		          if(selected) {
		        	  m_standardSetting.remove(datePanel);
		          }
		          else {
		        	  m_standardSetting.add(datePanel, "flowx,cell 0 3,growx");
		          }
		          
		          validate();
		          repaint(50);
			}
		});
		
		
		
		JButton startDateButton = new JButton("Choisir date de début");
		startDateButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The pickers belong to the superclass. The add button reads their dates whether
				// or not this panel is shown.
				m_startDateTimePicker.setVisible(true);
			}
		});
		datePanel.add(startDateButton, "cell 1 0,growx");
		
		JButton endDateButton = new JButton("Choisir date de fin");
		
		endDateButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				m_endDateTimePicker.setVisible(true);
			}
		});
		
		datePanel.add(endDateButton, "cell 2 0,growx");
				
	}

	private JCheckBox m_hookTimeCB;
	private JPanel m_advancedSetting;
	private My4DObjectVisualizationTimePanel m_behaviourSettingWindows2;

	/**
	 * Builds the advanced block only when MY4D_EXTENDED is available; otherwise the panel stays
	 * empty apart from its layout. bIsVisible sets the enabled state of the controls it adds.
	 */
	private void advanceedSetting(boolean bIsVisible) {
		
		// Action à appliquer sur la liste des pivots dans la scène
		Consumer<RvDEElement> launchPivotManagerAction = elem -> {
			 if(elem instanceof RvDEItem) {
				 RvDEItem item = (RvDEItem) elem;
				 m_my4DPlanning.getAppState().launchPivotManager(item, this);
			 }
			 else if(elem instanceof RvDEItemGroup){
				 RvDEItemGroup group = (RvDEItemGroup) elem;
				 m_my4DPlanning.getAppState().launchGroupPivotManager(group, this);
			 }
		};
		
		// Gives the field a value even without the feature. When the feature is on, the box is
		// replaced further down by one that has a handler.
		m_isHoockedPivotCB = new JCheckBox("Accrocheur/Accroché");
		
		if(Feature.MY4D_EXTENDED.isAvailable()) {
			
			
			JLabel constraintLabel = new JLabel("Contraintes:");
			constraintLabel.setEnabled(bIsVisible);
			m_advancedSetting.add(constraintLabel, "cell 0 0,growx");
			
			
			JButton constraintButton = new JButton("Choisir les contraintes");	
	
			// Opens a fresh all-axes constraint window. Its rows then feed the next added hook.
			constraintButton.addActionListener(e -> {
				
				
				constraintFrame();
	
			});
			constraintButton.setEnabled(bIsVisible);
			m_advancedSetting.add(constraintButton, "cell 1 0,growx");
			
			
			
			
			// Normal and special form an exclusive pair through the ButtonGroup below. Only
			// selecting special enables the behaviour chooser and its settings button, which both
			// start disabled to match the initial Normal selection.
			JRadioButton normalBehaviour = new JRadioButton("Normal");
			normalBehaviour.setMnemonic(KeyEvent.VK_B);
			normalBehaviour.setActionCommand("Normal");
			normalBehaviour.setSelected(true);
			
			
			normalBehaviour.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					JRadioButton source = (JRadioButton) e.getSource();
			          boolean selected = source.isSelected();
			          
			          if(m_specialBehaviourComboBox!=null) {
			        	  m_specialBehaviourComboBox.setEnabled(!selected);
			          }
			          if(m_specialBehaviourSettingButton!=null) {
			        	  m_specialBehaviourSettingButton.setEnabled(!selected);
			          }
				}
			});
			
			normalBehaviour.setEnabled(bIsVisible);
			m_advancedSetting.add(normalBehaviour, "cell 0 1,growx");
			
			
			m_specialBehaviour = new JRadioButton("Comportement Special");
			m_specialBehaviour.setMnemonic(KeyEvent.VK_C);
			m_specialBehaviour.setActionCommand("Comportement Special");
			
			m_specialBehaviour.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					JRadioButton source = (JRadioButton) e.getSource();
			        boolean selected = source.isSelected();
			          
			        if(m_specialBehaviourComboBox!=null) {
			        	m_specialBehaviourComboBox.setEnabled(selected);
			        }   
			        
			        if(m_specialBehaviourSettingButton!=null) {
			        	m_specialBehaviourSettingButton.setEnabled(selected);
			        }
				}
			});
			
			m_specialBehaviour.setEnabled(bIsVisible);
			m_advancedSetting.add(m_specialBehaviour, "cell 1 1,growx");
			
			//Group the radio buttons.
			ButtonGroup group = new ButtonGroup();
			group.add(normalBehaviour);
			group.add(m_specialBehaviour);
			
			// A single behaviour name, so the chooser always has that one entry.
			String[] specialBehaviourNames = new String[] {"Mouvement de Levage"};
			
			if(specialBehaviourNames!=null && specialBehaviourNames.length>0)
				m_specialBehaviourComboBox = new JComboBox(specialBehaviourNames);
			else 
				m_specialBehaviourComboBox = new JComboBox();
			m_specialBehaviourComboBox.setEnabled(false);
			m_specialBehaviourComboBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {}});
			
			m_advancedSetting.add(m_specialBehaviourComboBox, "cell 0 2,growx");
			
			
			
			
			// Built once and kept hidden. The settings button only shows it, so its widgets, whose
			// values the add button reads, keep their values between openings.
			m_behaviourSettingWindows2 =   new My4DObjectVisualizationTimePanel("Configurer le comportement",m_module,m_scenarioElt) {

				@Override
				protected void createMiddleOfMainPanel() {
					
					// Follower pivots are read once, at build time. Pivots added later through the
					// manager do not appear in these choosers.
					IRvElement4D transformableItem = m_scenarioElt.getTransformableItem();
					
					List<RvPivot> followerLocalPivots = null;
					if(transformableItem!=null) {
						followerLocalPivots = transformableItem.getPivots();
					}
					
					 String[] followerLocalPivotNames = null;
					
					if(followerLocalPivots!=null) {
						
						followerLocalPivotNames = new String[followerLocalPivots.size()];
						
						for(int i = 0; i<followerLocalPivots.size(); i++) {
							RvPivot pivot = followerLocalPivots.get(i);
							followerLocalPivotNames[i] = pivot.getName();
							// Adds to the follower map shared with the add button, so both point
							// lookups resolve through it.
							m_localPivotFollowerHashMap.put(pivot.getName(), pivot);
						}
					}
					
					JLabel P1Pivot =  new JLabel("Point 1:");
					P1Pivot.setVisible(true);
					P1Pivot.setEnabled(true);
					
					m_middleOfMainPanel.add(P1Pivot, "cell 0 0,growx");
					
					if(followerLocalPivotNames!=null && followerLocalPivotNames.length>0)
						m_p1PivotNameComboBox = new JComboBox(followerLocalPivotNames);
					else 
						m_p1PivotNameComboBox = new JComboBox();
					
					m_p1PivotNameComboBox.setVisible(true);
					m_p1PivotNameComboBox.setEnabled(true);
					
					m_middleOfMainPanel.add(m_p1PivotNameComboBox, "cell 1 0,growx");
					
					if(transformableItem instanceof RvDEElement) {
						final RvDEElement elem = (RvDEElement) transformableItem;
						 JButton addP1LocalPivotButton = new JButton("Ajout d'un pivot");
						 addP1LocalPivotButton.addActionListener(new ActionListener() {
								public void actionPerformed(ActionEvent e) {
									
									launchPivotManagerAction.accept(elem);
									
								}
							});
						 addP1LocalPivotButton.setVisible(true);
						 addP1LocalPivotButton.setEnabled(true);
						 m_middleOfMainPanel.add(addP1LocalPivotButton, "cell 2 0,growx");
					}
					
					JLabel P2Pivot =  new JLabel("Point 2:");
					P2Pivot.setVisible(true);
					P2Pivot.setEnabled(true);
					
					m_middleOfMainPanel.add(P2Pivot, "cell 0 1,growx");
					
					if(followerLocalPivotNames!=null && followerLocalPivotNames.length>0)
						m_p2PivotNameComboBox = new JComboBox(followerLocalPivotNames);
					else 
						m_p2PivotNameComboBox = new JComboBox();
					
					m_p2PivotNameComboBox.setVisible(true);
					m_p2PivotNameComboBox.setEnabled(true);
					
					m_middleOfMainPanel.add(m_p2PivotNameComboBox, "cell 1 1,growx");
					
					
					if(transformableItem instanceof RvDEElement) {
						final RvDEElement elem1 = (RvDEElement) transformableItem;
						 JButton addP2LocalPivotButton = new JButton("Ajout d'un pivot");
						 addP2LocalPivotButton.addActionListener(new ActionListener() {
								public void actionPerformed(ActionEvent e) {
									
									launchPivotManagerAction.accept(elem1);
								}
							});
						 addP2LocalPivotButton.setVisible(true);
						 addP2LocalPivotButton.setEnabled(true);
						 m_middleOfMainPanel.add(addP2LocalPivotButton, "cell 2 1,growx");
					}
					
					
					// Stays at 2, which places the elevation on row 2 and the reverse checkbox on
					// row 3.
					AtomicInteger pos = new AtomicInteger(2);
					
					
	
					
					JLabel evelationLabel =  new JLabel("Evelation:");
					m_middleOfMainPanel.add(evelationLabel, "cell 0 "+pos.get()+",growx");
					 // Assigns the panel-level field that the add button parses. The text starts
					 // at "0", so an untouched field parses to 0.0.
					 m_evelationField = new JTextField();
					 m_evelationField.setText("0");
					m_middleOfMainPanel.add( m_evelationField, "cell 1 "+pos.get()+",growx");
					 m_evelationField.setColumns(4);
					 
					 m_reverseCB = new JCheckBox("Reverse");
					 m_reverseCB.setSelected(false);
					 m_middleOfMainPanel.add( m_reverseCB, "cell 0 "+(pos.get()+1)+",growx");
				}

				@Override
				protected void createBottomOfMainPanel() {
				}
				
			};
			
			m_behaviourSettingWindows2.m_middleOfMainPanel.setBorder(
					new TitledBorder(
							new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null), "Contraintes d'accrochage", TitledBorder.CENTER, TitledBorder.TOP, null, null));
			// The bottom panel is removed before createPanels, as in the constraint window.
			m_behaviourSettingWindows2.m_mainPanel.remove(m_behaviourSettingWindows2.m_bottomOfMainPanel);
			
			m_behaviourSettingWindows2.createPanels();
			
			// Hidden until the settings button is pressed.
			m_behaviourSettingWindows2.setVisible(false);
			
			
			
						
			m_specialBehaviourSettingButton = new JButton("Configurer le comportement");
			m_specialBehaviourSettingButton.setEnabled(false);
			m_specialBehaviourSettingButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					m_behaviourSettingWindows2.setVisible(true);
				}
			});
			m_advancedSetting.add(m_specialBehaviourSettingButton, "cell 1 2,growx");
			
			// This replacement is the box actually added to the panel.
			m_isHoockedPivotCB = new JCheckBox("Accrocheur/Accroché");
			
			// Shows or hides the whole pivot block together. The follower add button exists only
			// when the follower item is an RvDEElement, so this handler skips it otherwise.
			m_isHoockedPivotCB.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					JCheckBox cb = (JCheckBox)e.getSource();
					
					boolean selected = cb.isSelected();
					
					// Refers to the pivot widgets created below. These exist by the time a user
					// can click, since the box becomes visible only after the whole block is
					// built.
					m_followerPivot.setVisible(selected);
					m_followerPivot.setEnabled(selected);
					
					m_followerLocalPivotNameComboBox.setVisible(selected);
					m_followerLocalPivotNameComboBox.setEnabled(selected);
					
					if(m_addFollowerLocalPivotButton!=null) {
						m_addFollowerLocalPivotButton.setVisible(selected);
						m_addFollowerLocalPivotButton.setEnabled(selected);
					}
					
					m_leaderPivot.setVisible(selected);
					m_leaderPivot.setEnabled(selected);
					
					m_leaderLocalPivotNameComboBox.setVisible(selected);
					m_leaderLocalPivotNameComboBox.setEnabled(selected);
					
					m_addLeaderLocalPivotButton.setVisible(selected);
					m_addLeaderLocalPivotButton.setEnabled(selected);
					
				}
			});
						
			
			
			
			m_isHoockedPivotCB.setEnabled(bIsVisible);
			m_advancedSetting.add(m_isHoockedPivotCB, "cell 0 3,growx");
			
			
				
			 // Hidden until the pivot checkbox is ticked. The later setEnabled(bIsVisible)
			 // overrides the false set just before.
			 m_followerPivot =  new JLabel("Pivot d'accrochage Suiveur:");
			 m_followerPivot.setVisible(false);
			 m_followerPivot.setEnabled(false);
			 
			 m_followerPivot.setEnabled(bIsVisible);
			 
			
			m_advancedSetting.add(m_followerPivot, "cell 0 4,growx");
			
			// The same follower pivots as in the behaviour window. Duplicate names simply map to
			// the last pivot read.
			IRvElement4D transformableItem = m_scenarioElt.getTransformableItem();
			
			List<RvPivot> followerLocalPivots = null;
			if(transformableItem!=null) {
				followerLocalPivots = transformableItem.getPivots();
			}
			
			 String[] followerLocalPivotNames = null;
			
			if(followerLocalPivots!=null) {
				
				followerLocalPivotNames = new String[followerLocalPivots.size()];
				
				for(int i = 0; i<followerLocalPivots.size(); i++) {
					RvPivot pivot = followerLocalPivots.get(i);
					followerLocalPivotNames[i] = pivot.getName();
					m_localPivotFollowerHashMap.put(pivot.getName(), pivot);
				}
			}
			
			if(followerLocalPivotNames!=null && followerLocalPivotNames.length>0)
				m_followerLocalPivotNameComboBox = new JComboBox(followerLocalPivotNames);
			else 
				m_followerLocalPivotNameComboBox = new JComboBox();
			
			m_followerLocalPivotNameComboBox.setVisible(false);
			m_followerLocalPivotNameComboBox.setEnabled(false);
			
			
			m_followerLocalPivotNameComboBox.setEnabled(bIsVisible);
			
			m_advancedSetting.add(m_followerLocalPivotNameComboBox, "cell 1 4,growx");
			
			// The follower add button exists only when the item is an RvDEElement, so it may stay
			// null.
			if(transformableItem instanceof RvDEElement) {
				final RvDEElement elem = (RvDEElement) transformableItem;
				m_addFollowerLocalPivotButton = new JButton("Ajout d'un pivot");
				m_addFollowerLocalPivotButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						launchPivotManagerAction.accept(elem);
					}
				});
				m_addFollowerLocalPivotButton.setVisible(false);
				m_addFollowerLocalPivotButton.setEnabled(false);
	
				m_addFollowerLocalPivotButton.setEnabled(bIsVisible);
				m_advancedSetting.add(m_addFollowerLocalPivotButton, "cell 2 4,growx");
			}
			
			
			
			m_leaderPivot = new JLabel("Pivot d'accrochage Meneur:");
			m_leaderPivot.setVisible(false);
			m_leaderPivot.setEnabled(false);
			m_leaderPivot.setEnabled(bIsVisible);
			
			m_advancedSetting.add(m_leaderPivot, "cell 0 5,growx");
			
			// Uses the leader selected at build time, which is why standandSetting must already
			// have filled the chooser and the map. When nothing is selected, the element, its item
			// and the pivot list all stay null.
			String leaderTransformableItemName = (String)m_animableObjectComboBox.getSelectedItem();
			My4DynScenarioElement my4DynScenarioElement = m_scenarioEltHashMap.get(leaderTransformableItemName);
			
			IRvElement4D transformableItem2 = my4DynScenarioElement!= null?my4DynScenarioElement.getTransformableItem():null;
			
			List<RvPivot> leaderLocalPivots = null;
			if(transformableItem2!=null) {
				leaderLocalPivots = transformableItem2.getPivots();
			}
			
			 String[] leaderLocalPivotNames = null;
			
			if(leaderLocalPivots!=null) {
				
				leaderLocalPivotNames = new String[leaderLocalPivots.size()];
				
				for(int i = 0; i<leaderLocalPivots.size(); i++) {
					RvPivot pivot = leaderLocalPivots.get(i);
					leaderLocalPivotNames[i] = pivot.getName();
					m_localPivotLeaderHashMap.put(pivot.getName(), pivot);
				}
			}
			
			// An empty chooser when the leader has no pivots, matching the rebuild in the leader
			// chooser's listener.
			if(leaderLocalPivotNames!=null && leaderLocalPivotNames.length>0)
				m_leaderLocalPivotNameComboBox = new JComboBox(leaderLocalPivotNames);
			else 
				m_leaderLocalPivotNameComboBox = new JComboBox();
			
			m_leaderLocalPivotNameComboBox.setVisible(false);
			m_leaderLocalPivotNameComboBox.setEnabled(false);
			m_leaderLocalPivotNameComboBox.setEnabled(bIsVisible);
			
			m_advancedSetting.add(m_leaderLocalPivotNameComboBox, "cell 1 5,growx");
	
	
			m_addLeaderLocalPivotButton = new JButton("Ajout d'un pivot");
			m_addLeaderLocalPivotButton.setVisible(false);
			m_addLeaderLocalPivotButton.setEnabled(false);
			m_addLeaderLocalPivotButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					
					// Resolves the leader at click time, so it follows any change made in the
					// leader chooser after the panel was built.
					String leaderTransformableItemName = (String)m_animableObjectComboBox.getSelectedItem();
					My4DynScenarioElement my4DynScenarioElement = m_scenarioEltHashMap.get(leaderTransformableItemName);
					
					IRvElement4D transformableItem2 = my4DynScenarioElement!= null?my4DynScenarioElement.getTransformableItem():null;
					
					if(transformableItem2 instanceof RvDEElement) {
						RvDEElement elem  = (RvDEElement)transformableItem2;
						
						launchPivotManagerAction.accept(elem);
					}	
				}
			});
			m_addLeaderLocalPivotButton.setEnabled(bIsVisible);
			
			m_advancedSetting.add(m_addLeaderLocalPivotButton, "cell 2 5,growx");
			
			
		}
		
		
		
	}
	
	@Override
	protected Object[] getmodelColumnName() {
		
		
		// Nine columns. The row handler relies on these indices: 0 id and delete, 2 leader, 3
		// constraints, 4 behaviour, 6 duration, 7 start, 8 end.
		final Object[] columnNames = { "Id","Nom", "élément d'accrochage", "Contraintes", "Comportement d'accrochage","Dog Mode","Durée","date de début","date de fin" };
		
		return columnNames;
	}
	
	
	@Override
	protected void fillModelWithExistingScenarioEltContent() {
		// Adds one row per stored hook, in the same layout as the add button. A hook without a
		// parent shows an empty leader cell.
		if(m_scenarioElt.getHookTemporalList().size()>0) {
			for(KinematicHookObjectTimed kinematicHook : m_scenarioElt.getHookTemporalList()) {
				Object[] data = { kinematicHook.getId(),kinematicHook.getName(),kinematicHook.getParentHook()!=null?kinematicHook.getParentHook().getName():"","voir détails","voir détails","voir détails",RvMy4DHelper.getDurationSmartString(kinematicHook.getDuration()),RvUtilDate.getDateTimeString(new Date(kinematicHook.getStartDate()),"dd.MM.yyyy HH:mm:ss"),RvUtilDate.getDateTimeString(new Date(kinematicHook.getEndDate()),"dd.MM.yyyy HH:mm:ss")};
				m_model.addRow(data);
			}
			

		}
	}
	
	@Override
	protected void addListenerToListTable() {
		// Only the right button acts. It uses the table's selected row and column rather than the
		// click position, and returns early when no row is selected.
		objectVisualizationTimeListTable.addMouseListener(new MouseListener() {
			
			@Override
			public void mouseReleased(MouseEvent e) {
				
			}
			
			@Override
			public void mousePressed(MouseEvent e) {
				Point2f pt = new Point2f(e.getX(), e.getY());
				switch (e.getButton()) {
				case MouseEvent.BUTTON1:
					
					
					break;
				
				case MouseEvent.BUTTON3:{
					
					int row = objectVisualizationTimeListTable.getSelectedRow();
					int column = objectVisualizationTimeListTable.getSelectedColumn();
					if(row<0)
						break;
					
				
					// Column 0 holds the hook id as a String. A hook that cannot be found by that
					// id ends the delete branch without any change.
					String id = (String)m_model.getValueAt(row, 0);
					KinematicHookObjectTimed hook = m_scenarioElt.getHookElementById(id);
					
					if(column ==0 ) {
						
						
						int result = -1;
						
						if (hook == null) {
							return;
						} else {
							String msg = "Voulez-vous vraiment le supprimer?";

							result = JOptionPane.showConfirmDialog(My4DKinematicHookPanel.this,
									msg, "Suppresion scenario Element", JOptionPane.YES_NO_OPTION);

						
							if (result == JOptionPane.YES_OPTION) {
								// Removes the row and the hook together, after confirmation, so
								// the table and the hook list stay in step.
								m_model.removeRow(row);
								m_scenarioElt.getHookTemporalList().remove(hook);
							}
						}
					}
					else if(column == 2) {
						m_animableObjectComboBoxForModification.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent e) {
							}
						});
						
						// Preselects the hook's current leader; otherwise the chooser keeps its
						// previous selection.
						if(hook.parentHook!=null) {
							m_animableObjectComboBoxForModification.setSelectedItem(hook.parentHook.getName());
						}
				
						final JFrame frame = new JFrame("Changement de Meneur");
						frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
						frame.getContentPane().setLayout(new MigLayout("","[grow]","[][grow][grow]"));
		
						
		
						frame.getContentPane().add(m_animableObjectComboBoxForModification, "cell 0 0,growx");
						frame.setVisible(true);
		
						JButton okButton = new JButton("Valider");
						okButton.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								JButton source = (JButton) e.getSource();
								
								String parentHookName = (String)m_animableObjectComboBoxForModification.getSelectedItem();
								My4DynScenarioElement my4DynScenarioElement = m_scenarioEltHashMap.get(parentHookName);
								
								// Replaces the hook's leader with the element found for the chosen
								// name, then refreshes the leader cell.
								hook.parentHook = my4DynScenarioElement;
								
								m_model.setValueAt(hook.parentHook.getName(),row,2);
								
								frame.setVisible(false);
							}
						});
						frame.getContentPane().add(okButton, "cell 0 1,growx,aligny top");
		
						JButton cancelButton = new JButton("ANNULER");
						cancelButton.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								frame.setVisible(false);
							}
						});
						frame.getContentPane().add(cancelButton, "cell 1 1,alignx left,aligny top");
		
						
						frame.pack();
						
						
					}
					else if(column == 3) {
						
						// Seeds a new constraint window with this hook's enable flags. Its rows
						// overwrite the panel-level capacity fields and do not change the stored
						// hook.
						AnimationCapacity animationCapaticities = hook.getAnimationCapaticities();
						constraintFrame(
										animationCapaticities.translationX.bEnable,
										animationCapaticities.translationY.bEnable,
										animationCapaticities.translationZ.bEnable,
										animationCapaticities.rotationX.bEnable,
										animationCapaticities.rotationY.bEnable,
										animationCapaticities.rotationZ.bEnable
										);
					}
					else if(column == 4) {
						
						My4DObjectVisualizationTimePanel behaviourSettingWindows = new My4DObjectVisualizationTimePanel("Configurer le comportement",m_module,m_scenarioElt) {

							@Override
							protected void createMiddleOfMainPanel() {
								
								// The element's local-to-world matrix, premultiplied by the
								// project's data-to-native matrix, seeds both point editors. When
								// that matrix is null, the editors receive null.
								Mat4f initialPosition = m_scenarioElt.getTransformableItem().getLocalToWorldTransformationMatrix();
								
								 RvSiteStructure siteStructure = RvSelectionManager.getActiveSiteStructure();
								 IRvProject project=  siteStructure.getProject();
								 
								 // Handed to both editors and then read for the elevation and
								 // reverse rows, so any change the helper makes to it decides
								 // where those later rows land.
								 AtomicInteger pos = new AtomicInteger(1);
								
								Mat4f m_initialPosition_real = null;
								if (initialPosition != null) {
									Rvlog.logger.error("Processing a suspicious matrix operation...");
									Mat4d mtxDataToNatif = IRvProject.getMatDataToNatif(project, true);
									m_initialPosition_real = new Mat4f(mtxDataToNatif);
									m_initialPosition_real.mul(initialPosition);
								}
								 
								 m_specialBehaviourPt1MatrixEdition = RvMy4DHelper.pivotMatrixEdition(m_middleOfMainPanel,"Point 1","center",m_initialPosition_real,pos,true);
								 m_specialBehaviourPt1MatrixEdition.addListener();
								 m_specialBehaviourPt1MatrixEdition.hasToBeVisible(true);
								 m_specialBehaviourPt1MatrixEdition.hasToBeEnable(true);
								 
								 if (initialPosition != null) {
										Rvlog.logger.error("Processing a suspicious matrix operation...");
										Mat4d mtxDataToNatif = IRvProject.getMatDataToNatif(project, true);
										m_initialPosition_real = new Mat4f(mtxDataToNatif);
										m_initialPosition_real.mul(initialPosition);
									}
								 
								 m_specialBehaviourPt2MatrixEdition = RvMy4DHelper.pivotMatrixEdition(m_middleOfMainPanel,"Point 2","center",m_initialPosition_real,pos,true);
								 m_specialBehaviourPt2MatrixEdition.addListener();
								 m_specialBehaviourPt2MatrixEdition.hasToBeVisible(true);
								 m_specialBehaviourPt2MatrixEdition.hasToBeEnable(true);
								
								
								JLabel evelationLabel =  new JLabel("Evelation:");
								m_middleOfMainPanel.add(evelationLabel, "cell 0 "+pos.get()+",growx");
								 // A local shadowing the panel field, so values typed here do not
								 // reach the add button or the hook.
								 JTextField m_evelationField = new JTextField();
								 m_evelationField.setText("0");
								m_middleOfMainPanel.add( m_evelationField, "cell 1 "+pos.get()+",growx");
								 m_evelationField.setColumns(4);
								 
								 JCheckBox m_reverseCB = new JCheckBox("Reverse");
								 m_reverseCB.setSelected(false);
								 m_middleOfMainPanel.add( m_reverseCB, "cell 0 "+(pos.get()+1)+",growx");
							}

							@Override
							protected void createBottomOfMainPanel() {
							}
							
						};
						
						behaviourSettingWindows.m_middleOfMainPanel.setBorder(
								new TitledBorder(
										new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null), "Contraintes d'accrochage", TitledBorder.CENTER, TitledBorder.TOP, null, null));
						behaviourSettingWindows.m_mainPanel.remove(behaviourSettingWindows.m_bottomOfMainPanel);
						
						behaviourSettingWindows.createPanels();
						behaviourSettingWindows.setVisible(true);
						
					}
					else if(column == 5) { //Dog Mode
						
					}
					else if(column == 6) { // durée
						
					}
					else if(column == 7) { // début
						
						
						// Loads the hook's start into the picker's current Date, shows the picker
						// and reads the value back as soon as setVisible returns. Then the
						// duration, start and end cells are all refreshed from the hook.
						m_startDateTimePicker.getDate().setTime(hook.getStartDate());
						
						m_startDateTimePicker.setVisible(true);
						Date startDate = m_startDateTimePicker.getDate();
						hook.setStartDate(startDate.getTime());
						
						
						m_model.setValueAt(RvMy4DHelper.getDurationSmartString(hook.getDuration()),row,6);
						m_model.setValueAt(RvUtilDate.getDateTimeString(new Date(hook.getStartDate()),"dd.MM.yyyy HH:mm:ss"),row,7);
						m_model.setValueAt(RvUtilDate.getDateTimeString(new Date(hook.getEndDate()),"dd.MM.yyyy HH:mm:ss"),row,8);
						
					}
					else if(column == 8) { //fin
						// Same sequence as the start column, applied to the hook's end date.
						m_endDateTimePicker.getDate().setTime(hook.getEndDate());
						
						m_endDateTimePicker.setVisible(true);
						Date endDate = m_endDateTimePicker.getDate();
						hook.setEndDate(endDate.getTime());
						
						m_model.setValueAt(RvMy4DHelper.getDurationSmartString(hook.getDuration()),row,6);
						
						m_model.setValueAt(RvUtilDate.getDateTimeString(new Date(hook.getStartDate()),"dd.MM.yyyy HH:mm:ss"),row,7);
						m_model.setValueAt(RvUtilDate.getDateTimeString(new Date(hook.getEndDate()),"dd.MM.yyyy HH:mm:ss"),row,8);
						
						
					}

					break;
				}
				default:
					break;
				}
				

			}
			
			@Override
			public void mouseExited(MouseEvent e) {
				
			}
			
			@Override
			public void mouseEntered(MouseEvent e) {
				
			}
			
			@Override
			public void mouseClicked(MouseEvent e) {
				
			}
		});
	}



	
	@Override
	protected void footerButton() {
		// Makes the chosen leader this element's parent and adds this element to that leader's
		// children. Each click appends again without checking for an existing entry, and the panel
		// hides even when no leader is found.
		JButton okButton = new JButton("Accrocher à");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String volumeSelected = (String)m_animableObjectComboBox.getSelectedItem();
				My4DynScenarioElement my4DynScenarioElement = m_scenarioEltHashMap.get(volumeSelected);
				if(my4DynScenarioElement!=null) {
					m_scenarioElt.setParentKinematicHook(my4DynScenarioElement);
					my4DynScenarioElement.getChildrenKinematicHook().add(m_scenarioElt);
				}
				
			setVisible(false);
			}
		});
		footerPanel.setLayout(new MigLayout("","[89px][89px]","[23px]"));
		footerPanel.add(okButton, "cell 1 0,growx,aligny top");
		
		JButton cancelButton = new JButton("ANNULER");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Only hides the panel; hooks already added stay in the element's list.
				setVisible(false);
				
			}
		});
		footerPanel.add(cancelButton, "cell 2 0,alignx left,aligny top");
	}
	

}

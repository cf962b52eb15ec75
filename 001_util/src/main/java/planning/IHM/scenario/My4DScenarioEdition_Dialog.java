/*
 * Dialog for creating or editing one scenario: its name, its start position, its type and the list
 * of scenario elements it animates. The constructor makes sure a scenario exists, then the
 * three-part main panel is built from it: settings on top, an element editor with an Add button in
 * the middle, and a table of elements at the bottom. Added elements wait in a temporary list and
 * in the table; the OK action writes the settings and merges that list into the scenario, then
 * adds it to the planning or updates it there. While the position fields are edited,
 * temporary-modification events go to the registered scenario listeners, which include the element
 * editor.
 */
package planning.IHM.scenario;

import algo.IRvElement4D;

import app.appstate.RvSelectionManager;
import app.site.RvSiteStructure;

import event.RvContextMenuEvent;

import io.project.IRvProject;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

import planning.IHM.My4DGUIModel;
import planning.IHM.MySurveyHorizontalThreePanel;
import planning.RvMy4DModule;
import planning.helper.RvMy4DHelper;
import planning.my4DElement.kinematics.My4DynKinematic;
import planning.my4DElement.scenario.My4DynElement;
import planning.my4DElement.scenario.My4DynScenario;
import planning.my4DElement.scenario.My4DynScenarioElement;
import planning.my4DElement.scenario.RvMy4DynScenarioStructureEvent;
import planning.my4DElement.scenario.RvMy4DynScenarioStructureListener;

import tuples.Matrices;
import tuples.Points;

import util.components.RvUtilComponent;

/**
 * m_scenario is the scenario being edited, and the table model mirrors its elements plus the
 * pending ones. New elements stay in m_scenarioElementTempList until the OK action merges them.
 */
@SuppressWarnings("serial")
public class My4DScenarioEdition_Dialog extends My4DGUIModel {

  /**
   * One row per scenario element, backed by m_model. The right-click actions read its selected
   * cell.
   */
  private JTable									  scenarioElementListTable			  = null;

  /**
   * Editor for a single element. It is registered as scenario, planning and DE item listener, so
   * it receives the position previews.
   */
  private My4DScenarioElementEditionPanel				  m_scenarioElementEditionPanel		  = null;
  /**
   * Eight String columns in columnNames order. Column 0 holds the element id, which both isIdInTab
   * and right-click deletion rely on.
   */
  private DefaultTableModel							  m_model;
  private My4DynScenario								  m_scenario;
  /**
   * Elements created with the Add button. They are only attached to m_scenario in okButtonAction,
   * so a cancelled dialog never adds them.
   */
  private List<My4DynScenarioElement>					  m_scenarioElementTempList			  = new ArrayList<>();

  /**
   * Receive the millimetre copy of the position, written by the change listeners in
   * advanceedSetting.
   */
  private JTextField									  m_initialXPosTF					  = new JTextField();
  private JTextField									  m_initialYPosTF					  = new JTextField();
  private JTextField									  m_initialZPosTF					  = new JTextField();

  /**
   * Start position in native coordinates, parsed with Float.parseFloat by applySettingToScenario.
   * Non-numeric text there throws NumberFormatException.
   */
  private JTextField									  m_scenarioInitialZPosTF			  = new JTextField();
  private JTextField									  m_scenarioInitialYPosTF			  = new JTextField();
  private JTextField									  m_scenarioInitialXPosTF			  = new JTextField();
  /**
   * standandSetting replaces this instance with a new field prefilled with the scenario name; that
   * new field is the one read on OK.
   */
  private JTextField									  m_nameField						  = new JTextField();

  /**
   * Live copy of the typed position, updated by each field edit and sent as
   * "SCENARIO_INITIAL_POSITION" event data.
   */
  private Points.Point3d								  m_scenarioInitialPosition			  = new Points.Point3d();

  public List<My4DynScenario> getScenarioList() {
	return m_my4DPlanning.getScenarios();
  }

  /**
   * Holds the listeners that receive temporary scenario changes.
   */
  private final EventListenerList						  m_scenarioListeners				  = new EventListenerList();

  /**
   * Groups the two type radio buttons. It stays null until advanceedSetting runs, so
   * getSelectedScenarioType must not be called before that.
   */
  private ButtonGroup									  m_scenarioType					  = null;

  private JPanel										  m_standardSetting;

  /**
   * Built once in scenarioSettingPanel, then attached to or detached from the settings panel by
   * the advanced-settings checkbox.
   */
  private JPanel										  m_advancedSetting;

  /**
   * Walks the group's buttons and returns the first selected one, or null if none is.
   * advanceedSetting always preselects one of the two.
   */
  public JRadioButton getSelectedScenarioType() {
	for (Enumeration e = m_scenarioType.getElements(); e.hasMoreElements();) {
	  AbstractButton b = (AbstractButton) e.nextElement();
	  if (b.isSelected()) {
		return (JRadioButton) b;
	  }
	}
	return null;
  }

  /**
   * Registers the listener only if that same instance is not already present (identity check), so
   * it is never notified twice per event.
   */
  public void addScenarioListener(RvMy4DynScenarioStructureListener listener) {
	RvMy4DynScenarioStructureListener[] listeners = m_scenarioListeners.getListeners(RvMy4DynScenarioStructureListener.class);
	for (int i = 0; i < listeners.length; i++) {
	  if (listeners[i] == listener)
		return;
	}
	m_scenarioListeners.add(RvMy4DynScenarioStructureListener.class, listener);
  }

  /**
   * Removes a scenario listener; EventListenerList ignores one that was never added.
   */
  public void removeRemoveListener(RvMy4DynScenarioStructureListener listener) {
	m_scenarioListeners.remove(RvMy4DynScenarioStructureListener.class, listener);
  }

  /**
   * EventListenerList returns a new array, so listeners can register or unregister while a caller
   * iterates the result.
   */
  public RvMy4DynScenarioStructureListener[] getScenarioListeners() {
	return m_scenarioListeners.getListeners(RvMy4DynScenarioStructureListener.class);

  }

  public My4DScenarioEdition_Dialog(String name, RvMy4DModule module, My4DynScenario scenario) {
	super(name, module, (byte) 6);

	m_scenario = scenario;

	// With no scenario given, a new one gets an identity transform. Its second argument is the
	// existing scenario count concatenated with "1": with 2 scenarios it is "21", with none or a
	// null list it is "01".
	if (m_scenario == null) {
	  Matrices.Mat4f mat_identity = new Matrices.Mat4f();
	  mat_identity.setIdentity();
	  m_scenario = new My4DynScenario(m_my4DPlanning.getPlanningSetting(),
			  ((getScenarioList() != null) ? getScenarioList().size() : 0) + "1", "", 0L, mat_identity);

	  // Identity start position, so advanceedSetting reads a translation of 0, 0, 0 and converts
	  // that to native coordinates.
	  Matrices.Mat4f mat = new Matrices.Mat4f();
	  mat.setIdentity();
	  m_scenario.setInitialPosition(mat);

	}

	// Runs after m_scenario is set, because every panel builder reads the scenario.
	createPanels();

  }

  /**
   * The three-part panel's creation hooks route each area to this dialog's builders. Top goes to
   * scenarioSettingPanel, middle to scenarioElementSettingPanel, bottom to
   * scenarioElementListPanel; the content hooks do nothing.
   */
  @Override
  protected void mainPanelCreation() {

	m_mainPanel = new MySurveyHorizontalThreePanel((byte) 7) {

	  @Override
	  protected void middlePanelCreation() {

		scenarioElementSettingPanel(this, m_middlePanel);

		middlePanelContent();
	  }

	  @Override
	  protected void middlePanelContent() {
	  }

	  @Override
	  protected void bottomPanelCreation() {

		scenarioElementListPanel(this, m_bottomPanel);

		bottomPanelContent();
	  }

	  @Override
	  protected void bottomPanelContent() {
	  }

	  @Override
	  protected void topPanelContent() {
		scenarioSettingPanel(m_topPanel);
	  }

	};

	// MigLayout constraint: row 1 of the content pane, growing in both directions.
	m_contentPane.add(m_mainPanel, "cell 0 1,grow");

	mainPanelContent();

  }

  @Override
  protected void okButtonAction() {
	// On valide les modifs
	m_okButton.setName("Créer le scénario");

	// Confirmation is asked only when the scenario has no children and nothing was added.
	// Answering No returns with the dialog still open and nothing written.
	if (m_scenario.getChildren().size() == 0 && m_scenarioElementTempList.size() == 0) {
	  String msg = "La liste des scénarioElt est vide. Etes-vous sur de vouloir créer le scénario?";
	  int result = JOptionPane.showConfirmDialog(My4DScenarioEdition_Dialog.this, msg, "Création "
		  + "scénario vide", JOptionPane.YES_NO_OPTION);
	  if (result == JOptionPane.NO_OPTION)
		return;
	}

	// Runs before the merge, so the child-position loop inside it only touches elements the
	// scenario already had. If a position field fails to parse, the exception stops the action
	// before anything below runs and the dialog stays open.
	applySettingToScenario();

	m_scenario.addScenarioElements(m_scenarioElementTempList);
	// A scenario not yet in the planning is added, but only when the scenario list is non-null;
	// one already there is updated instead.
	if (!m_my4DPlanning.getScenarios().contains(m_scenario)) {
	  if (getScenarioList() != null) {
		m_my4DPlanning.addScenario(m_scenario);
	  }
	} else {
	  m_my4DPlanning.updateScenario(m_scenario);
	}

	// Hidden only after the scenario has been written.
	setVisible(false);

  }

  @Override
  protected void cancelButtonAction() {

	// The dialog hides only on Yes. Table deletions already applied to m_scenario by right-click
	// are not undone.
	String msg = "Etes-vous sur de vouloir annuler sans créer le scénario?";
	int result = JOptionPane.showConfirmDialog(My4DScenarioEdition_Dialog.this, msg, "Annulation "
		+ "Création de scénario", JOptionPane.YES_NO_OPTION);
	if (result == JOptionPane.YES_OPTION) {
	  setVisible(false);
	}
  }

  /**
   * Writes the name, then turns the typed native coordinates into data coordinates with
   * getNatifToData, the reverse of the getDataToNatif call in advanceedSetting. The result becomes
   * the translation column (m03, m13, m23) of an identity matrix. For example, a conversion result
   * of (1.5, 2, 0) gives a pure translation of (1.5, 2, 0), and any rotation previously held by
   * the start matrix is replaced.
   */
  private void applySettingToScenario() {

	m_scenario.setName(m_nameField.getText());

	float scenarioInitialPosX_real = Float.parseFloat(m_scenarioInitialXPosTF.getText());
	float scenarioInitialPosY_real = Float.parseFloat(m_scenarioInitialYPosTF.getText());
	float scenarioInitialPosZ_real = Float.parseFloat(m_scenarioInitialZPosTF.getText());

	// Needs an active site structure with a project, whose converter defines the coordinate
	// change.
	RvSiteStructure siteStructure = RvSelectionManager.getActiveSiteStructure();
	IRvProject project = siteStructure.getProject();

	Points.Point3d initialPosMotor = project.getNatifToData(scenarioInitialPosX_real, scenarioInitialPosY_real, scenarioInitialPosZ_real, true);

	Points.Point3f initialPosMotorf = new Points.Point3f(initialPosMotor);

	Matrices.Mat4f scenarioInitialPosition = new Matrices.Mat4f();
	scenarioInitialPosition.setIdentity();
	scenarioInitialPosition.m03 = initialPosMotorf.x;
	scenarioInitialPosition.m13 = initialPosMotorf.y;
	scenarioInitialPosition.m23 = initialPosMotorf.z;

	m_scenario.setInitialPosition(scenarioInitialPosition);

	// modif position relative des scnario element
	for (My4DynElement elt : m_scenario.getChildren()) {

	  My4DynScenarioElement scenarioElt = (My4DynScenarioElement) elt;

	  scenarioElt.getInitialPosition();

	  scenarioElt.computeInitialPosition();
	}

	// The type comes from the selected button's label. The camera-sequencer label maps to
	// Sequenceur_Camera; the other label maps to Scenario_Objet.
	JRadioButton selectedScenarioType = getSelectedScenarioType();
	String text = selectedScenarioType.getText();

	if (text == "Séquenceur de Caméras") {
	  m_scenario.setScenarioType(My4DynScenario.ScenarioType.valueOf("Sequenceur_Camera"));
	} else {
	  m_scenario.setScenarioType(My4DynScenario.ScenarioType.valueOf("Scenario_Objet"));
	}
  }

  /**
   *  Panel scnaroElt liste
   * @param contentPanel
   * @param panel
   */
  public void scenarioElementListPanel(JPanel contentPanel, JPanel panel) {

	// Bottom area: fills the table from the scenario's current children and adds the right-click
	// handling.
	contentPanel.add(panel, "cell 0 2,grow");
	panel.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));

	panel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED,
			Color.WHITE, null), "Liste des scénarioElements", TitledBorder.LEADING, TitledBorder.TOP,
			null, null));

	JScrollPane scrollPane = new JScrollPane();
	panel.add(scrollPane, "cell 0 0,grow");

	Object[] columnNames = { "N°", "Nom", "Objet", "Cinématique", "Durée", "Top Chrono", "Position initiale",
		"Pivot Relatif" };
	// All cells are read-only; rows change only through the Add button and right-click deletion.
	m_model = new DefaultTableModel(null, columnNames) {
	  @Override
	  public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	  }
	};

	// Each child is added on its own. One that throws, for example a failed cast or a null
	// transformable item in addScenarioEltInTab, is printed and skipped so the remaining rows
	// still appear.
	if (m_scenario.getChildren().size() > 0) {

	  for (My4DynElement elt : m_scenario.getChildren()) {

		try {

		  My4DynScenarioElement scenarioElt = (My4DynScenarioElement) elt;

		  addScenarioEltInTab(scenarioElt); // ajout dans le tableau

		} catch (Throwable e) {

		  System.out.println(e.toString());
		}

	  }
	}

	scenarioElementListTable = new JTable(m_model) {

	  private static final long serialVersionUID = 1L;

	  // Every column reports String, matching the String values built in addScenarioEltInTab.
	  @Override
	  public Class getColumnClass(int column) {
		switch (column) {
		case 0:
		  return String.class; // N°
		case 1:
		  return String.class; // Nom
		case 2:
		  return String.class; // Objet
		case 3:
		  return String.class; // Cinématique
		case 4:
		  return String.class; // Durée
		case 5:
		  return String.class; // topChrono
		case 6:
		  return String.class; // Position Initiale
		case 7:
		  return String.class; // RvPivot
		default:
		  return String.class;
		}
	  }
	};

	scrollPane.setViewportView(scenarioElementListTable);

	// Only mousePressed reacts; the other callbacks are empty.
	scenarioElementListTable.addMouseListener(new MouseListener() {
	  @Override
	  public void mouseReleased(MouseEvent e) {
	  }

	  @Override
	  public void mousePressed(MouseEvent e) {

		// Press position relative to the table, used as the popup location.
		Points.Point2f mousePosition = new Points.Point2f(e.getX(), e.getY());

		switch (e.getButton()) {
		// Row and column come from the table selection, not from hit-testing the press point. With
		// no selected row, nothing happens.
		case MouseEvent.BUTTON3: // Clic droit dans le la liste des scenarioElt
		  int row = scenarioElementListTable.getSelectedRow();
		  int column = scenarioElementListTable.getSelectedColumn();
		  if (row < 0)
			break;

		  // Column 0 holds the id. The element is looked up before confirming, and on Yes it is
		  // removed from the table, from the pending list (matched by id) and from the scenario,
		  // so it goes away whichever of them holds it.
		  if (column == 0) { // supression de l'élément scenario
			int result = -1;
			String id = (String) m_model.getValueAt(row, column);
			My4DynScenarioElement scenarioElement = m_scenario.getScenarioElementById(id);

			String msg = "Voulez-vous vraiment le supprimer?";
			result = JOptionPane.showConfirmDialog(My4DScenarioEdition_Dialog.this, msg, "Suppresion scenario"
				+ " Element", JOptionPane.YES_NO_OPTION);

			if (result == JOptionPane.YES_OPTION) {
			  m_model.removeRow(row); // Suppr de la list
			  m_scenarioElementTempList.removeIf(elt -> id.equals(elt.getId()));
			  m_scenario.removeScenarioElement(scenarioElement); // Suppr du scenério
			}

		  } else if (column == 2) { // menu contextuel Objet

			// Column 2 shows an object name. The name is resolved back to the animated object,
			// whose context menu opens at the press point.
			String transformableItemSelected = (String) scenarioElementListTable.getValueAt(row, column);

			IRvElement4D transformableItem = m_my4DPlanning.getAnimatedObjectByName(transformableItemSelected);

			RvContextMenuEvent ev = new RvContextMenuEvent(e.getComponent(), transformableItem,
					(int) mousePosition.x, (int) mousePosition.y);
			ev.showPopupMenu();

		  } else if (column == 3) {// menu contextuel Cinematique

			// Column 3 shows a kinematic name, resolved the same way before its context menu
			// opens.
			String kinematicSelected = (String) scenarioElementListTable.getValueAt(row, column);

			My4DynKinematic kinematic = m_my4DPlanning.getKinematicByName(kinematicSelected);

			RvContextMenuEvent ev = new RvContextMenuEvent(e.getComponent(), kinematic, (int) mousePosition.x,
					(int) mousePosition.y);
			ev.showPopupMenu();
		  }

		  break;
		}
	  }

	  @Override
	  public void mouseClicked(MouseEvent e) {
	  }

	  @Override
	  public void mouseEntered(MouseEvent e) {
	  }

	  @Override
	  public void mouseExited(MouseEvent e) {
	  }
	});

  }

  /**
   * Panel Paramètre du scénario
   * @param panel
   */
  public void scenarioSettingPanel(JPanel panel) {

	// Top area: the standard part is always shown, while the advanced panel is added or removed by
	// the checkbox.
	panel.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));

	panel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED,
			Color.WHITE, null), "Paramètres Scénario", TitledBorder.LEADING, TitledBorder.TOP, null, null));

	m_standardSetting = new JPanel();
	m_standardSetting.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));
	panel.add(m_standardSetting, "flowx,cell 0 0,growx");

	// Starts unchecked, so the advanced panel starts detached even though its fields are already
	// filled.
	JCheckBox m_advancedSettingCB = new JCheckBox("Paramètres Avancées");
	panel.add(m_advancedSettingCB, "flowx,cell 0 1,growx");
	m_advancedSettingCB.addActionListener(new ActionListener() {
	  @Override
	  public void actionPerformed(ActionEvent e) {

		JCheckBox source = (JCheckBox) e.getSource();
		boolean selected = source.isSelected();

		// Unchecked removes the advanced panel; checked puts it back in row 2.
		if (selected == false) {

		  panel.remove(m_advancedSetting);

		} else {

		  panel.add(m_advancedSetting, "flowx,cell 0 2,growx");

		}

		// Both the panel and its parent are revalidated because the panel's height changes, which
		// lets the enclosing layout re-flow.
		panel.validate();
		panel.repaint(50);
		panel.getParent().validate();
		panel.getParent().repaint(50);

	  }
	});

	// setEnabled is passed on to every direct child, so enabling or disabling the panel reaches
	// its fields and buttons.
	m_advancedSetting = new JPanel() {

	  @Override
	  public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		for (Component c : getComponents()) {
		  c.setEnabled(enabled);
		}
	  }
	};
	m_advancedSetting.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));

	// Paramètres standards
	standandSetting(m_standardSetting);

	// Paramètres avancés
	advanceedSetting(m_advancedSetting, true);// true=enable

  }

  // Settings scénario standard
  private void standandSetting(JPanel panel) {

	// Standard part: a single name field prefilled from the scenario.
	JLabel nameLabel = new JLabel("Nom du scénario:");
	panel.add(nameLabel, "cell 0 0,growx");

	m_nameField = new JTextField();
	m_nameField.setText(m_scenario.getName());
	panel.add(m_nameField, "cell 1 0,growx");
	m_nameField.setColumns(10);

  }

  // Settings scénario avancés
  private void advanceedSetting(JPanel panel, boolean bIsEnable) {

	// Reads the translation column of the scenario's start matrix and converts it to native
	// coordinates to fill the three fields. With a null matrix, the Point3d built just below is
	// shown as is.
	JLabel scenarioInitialPosLabel = new JLabel("Position Initiale:");
	scenarioInitialPosLabel.setEnabled(bIsEnable);
	panel.add(scenarioInitialPosLabel, "cell 0 0,growx");

	// pos initiale
	Matrices.Mat4f scenarioInitialPosition = m_scenario.getInitialPosition();

	Points.Point3d scenarioInitialPosReal = new Points.Point3d();
	RvSiteStructure siteStructure = RvSelectionManager.getActiveSiteStructure();
	IRvProject project = siteStructure.getProject();
	if (scenarioInitialPosition != null) {
	  scenarioInitialPosReal = project.getDataToNatif(scenarioInitialPosition.getM03(),
			  scenarioInitialPosition.getM13(), scenarioInitialPosition.getM23(), true);
	}

	// A separate copy that the change listeners update and the preview events send.
	m_scenarioInitialPosition = new Points.Point3d(scenarioInitialPosReal.x, scenarioInitialPosReal.y,
			scenarioInitialPosReal.z);

	// initial position scenario
	m_scenarioInitialXPosTF.setEnabled(bIsEnable);
	panel.add(m_scenarioInitialXPosTF, "cell 1 0,growx");
	m_scenarioInitialXPosTF.setColumns(10);
	m_scenarioInitialXPosTF.setText("" + m_scenarioInitialPosition.x);

	// On each change the X text is parsed as metres, the millimetre copy is written and a preview
	// is sent. Text that is not a number, such as an empty field mid-edit, makes parseFloat throw
	// inside the listener.
	ChangeListener cl11 = (ChangeEvent e) -> {

	  m_scenarioInitialPosition.x = Float.parseFloat(m_scenarioInitialXPosTF.getText()); // m
	  m_initialXPosTF.setText("" + RvMy4DHelper.castInMillimiters(m_scenarioInitialPosition.x)); // mm

	  sendScenarioTemporaryModificationEvent();
	};
	RvUtilComponent.addChangeListener(m_scenarioInitialXPosTF, cl11);

	m_scenarioInitialYPosTF.setEnabled(bIsEnable);
	panel.add(m_scenarioInitialYPosTF, "cell 2 0,growx");
	m_scenarioInitialYPosTF.setColumns(10);
	m_scenarioInitialYPosTF.setText("" + m_scenarioInitialPosition.y);

	// Same preview path for Y.
	ChangeListener cl22 = (ChangeEvent e) -> {

	  m_scenarioInitialPosition.y = Float.parseFloat(m_scenarioInitialYPosTF.getText()); // m
	  m_initialYPosTF.setText("" + RvMy4DHelper.castInMillimiters(m_scenarioInitialPosition.y)); // mm

	  // envoie signal pour mettre à jour position à partir des input box
	  sendScenarioTemporaryModificationEvent();
	};
	RvUtilComponent.addChangeListener(m_scenarioInitialYPosTF, cl22);

	m_scenarioInitialZPosTF.setEnabled(bIsEnable);
	panel.add(m_scenarioInitialZPosTF, "cell 3 0,growx");
	m_scenarioInitialZPosTF.setColumns(10);
	m_scenarioInitialZPosTF.setText("" + m_scenarioInitialPosition.z);

	// Same preview path for Z.
	ChangeListener cl33 = (ChangeEvent e) -> {

	  m_scenarioInitialPosition.z = Float.parseFloat(m_scenarioInitialZPosTF.getText()); // m
	  m_initialZPosTF.setText("" + RvMy4DHelper.castInMillimiters(m_scenarioInitialPosition.z)); // mm

	  sendScenarioTemporaryModificationEvent();
	};
	RvUtilComponent.addChangeListener(m_scenarioInitialZPosTF, cl33);

	// type de scénario
	JLabel scenarioType = new JLabel("Type du scénario:");
	scenarioType.setEnabled(bIsEnable);
	panel.add(scenarioType, "cell 0 1,growx");

	JRadioButton option1 = new JRadioButton("Scénario d'Objets");
	JRadioButton option2 = new JRadioButton("Séquenceur de Caméras");

	// Any type other than Sequenceur_Camera preselects the object-scenario button, so the group
	// always starts with a selection.
	if (m_scenario.getScenarioType() == My4DynScenario.ScenarioType.Sequenceur_Camera) {
	  option2.setSelected(true);
	} else {
	  option1.setSelected(true);
	}

	// The group is rebuilt on each call, and getSelectedScenarioType reads it.
	m_scenarioType = new ButtonGroup();
	m_scenarioType.add(option1);
	m_scenarioType.add(option2);

	option1.setEnabled(bIsEnable);
	option2.setEnabled(bIsEnable);

	panel.add(option1, "cell 1 1,growx");
	panel.add(option2, "cell 2 1,growx");

  }

  /**
   * The parameter is rebound to a new JPanel, placed in row 1 of contentPanel, which holds the
   * editor and the Add button.
   */
  public void scenarioElementSettingPanel(JPanel contentPanel, JPanel panel) {

	panel = new JPanel();
	panel.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));
	contentPanel.add(panel, "cell 0 1,growx");

	// The editor is seeded with a blank element of m_scenario, and its three listener
	// registrations let it receive the position previews.
	m_scenarioElementEditionPanel = new My4DScenarioElementEditionPanel(this,
			new My4DynScenarioElement(m_scenario));
	addScenarioListener(m_scenarioElementEditionPanel);
	addPlanningListener(m_scenarioElementEditionPanel);
	m_appState.addDEItemListener(m_scenarioElementEditionPanel);

	panel.add(m_scenarioElementEditionPanel, "cell 0 0,growx");

	addScenarioEltButton(panel);

  }

  /**
   * Bouton Ajouter element scénario
   * @param panel
   */
  private void addScenarioEltButton(JPanel panel) {

	// Add: a new element is filled from the editor, given a free id, then shown in the table and
	// queued in the pending list. It reaches the scenario only in okButtonAction.
	JButton btnNewButton = new JButton("Ajouter");
	btnNewButton.addActionListener((e) -> {

	  // Ajout scenario dans métier
	  My4DynScenarioElement scenarioElt = new My4DynScenarioElement(m_scenario);

	  m_scenarioElementEditionPanel.applySetting(scenarioElt); // Récupération des panes

	  // The id starts at the table row count plus one: with 3 rows the new element gets "4". It is
	  // increased while that id is already in the table.
	  int id = m_model.getRowCount() + 1;
	  while (isIdInTab("" + id)) {
		id++;
	  }
	  scenarioElt.setId("" + id);

	  // Ajout scenarioElt dans liste des scenarioElt
	  addScenarioEltInTab(scenarioElt);

	  // Ajout scenarioElt dans liste temporaire , ajoutée au scénario à la création
	  m_scenarioElementTempList.add(scenarioElt);

	});
	panel.add(btnNewButton, "cell 0 1,growx");

  }

  /**
   * Linear scan of column 0 using String equality.
   */
  private boolean isIdInTab(String id) {
	for (int r = 0; r < m_model.getRowCount(); r++) {
	  if (id.equals(m_model.getValueAt(r, 0))) {
		return true;
	  }
	}
	return false;
  }

  /**
   * Ajout Scnareio elt dans liste des scenarioElt
   * @param scenarioElt
   */
  private void addScenarioEltInTab(My4DynScenarioElement scenarioElt) {
	// Builds one row in columnNames order. A missing kinematic leaves name and duration empty and
	// a null pivot string shows as empty, but the transformable item must be non-null because
	// name() is called on it.
	String id = scenarioElt.getId();
	String name = scenarioElt.getName();

	IRvElement4D animatedObject = scenarioElt.getTransformableItem();
	String animatedObjectName = animatedObject.name();

	My4DynKinematic kinematic = scenarioElt.getKinematic();
	String kinematicName = (kinematic != null) ? kinematic.getName() : "";

	// Duration comes from compileKinematicDuration, formatted by getDurationSmartString.
	String durationString = ((scenarioElt.getKinematic() != null) ? RvMy4DHelper.getDurationSmartString(
			scenarioElt.getKinematic().compileKinematicDuration()) : "");

	String topChrono = scenarioElt.getTopChrono();
	String initialPositionString = scenarioElt.getInitialPositionString();

	String rvPivot = ((scenarioElt.getRvPivotString() != null) ? scenarioElt.getRvPivotString() : "");

	Object[] data = new Object[] { id, name, animatedObjectName, kinematicName, durationString, topChrono,
		initialPositionString, rvPivot };

	m_model.addRow(data);

  }

  @Override
  public String getPopupDescription() {
	// Builds the help text as HTML by string concatenation. The title is a non-null literal, so
	// the heading is always included, and empty paragraphs separate the sections.
	String descriptionPopupTitle = "Aide";
	String descriptionPopupContent = "<HTML>";
	descriptionPopupContent = descriptionPopupContent + "  <BODY>";
	if (descriptionPopupTitle != null) {
	  descriptionPopupContent = descriptionPopupContent + "<H2><font color=\"black\">" + descriptionPopupTitle
		  + "</H2></font>";
	}

	descriptionPopupContent = descriptionPopupContent + "<p>" + "\"Objet\":" + "</p>";
	descriptionPopupContent = descriptionPopupContent + "<p>" + "- Sélectionner l'objet à animer." + "</p>";
	descriptionPopupContent = descriptionPopupContent
		+ "<p>"
		+ "- Bouton \"Localiser Position Original\":Permet de visualiser l'objet sélectionné à sa postion originale avant "
		+ "modification." + "</p>";
	descriptionPopupContent = descriptionPopupContent + "<p>" + "" + "</p>";

	descriptionPopupContent = descriptionPopupContent + "<p>" + "\"Cinématique\":" + "</p>";
	descriptionPopupContent = descriptionPopupContent
		+ "<p>"
		+ "- Sélectionner la cinématique selon laquelle l'objet va être animé." + "</p>";
	descriptionPopupContent = descriptionPopupContent
		+ "<p>"
		+ "- Bouton \"Visualiser Cinématique\":Permet de visualiser la cinématique." + "</p>";
	descriptionPopupContent = descriptionPopupContent + "<p>" + "" + "</p>";

	descriptionPopupContent = descriptionPopupContent + "<p>" + "\"Top Chrono\":" + "</p>";
	descriptionPopupContent = descriptionPopupContent
		+ "<p>"
		+ "- Permet de définir un départ différé de l'animation de l'objet animé" + "</p>";
	descriptionPopupContent = descriptionPopupContent
		+ "<p>"
		+ "(Date de départ de l'objet animé : Date de départ du scénario + top chrono)." + "</p>";
	descriptionPopupContent = descriptionPopupContent + "<p>" + "" + "</p>";

	descriptionPopupContent = descriptionPopupContent + "<p>" + "\"Position initiale\":" + "</p>";
	descriptionPopupContent = descriptionPopupContent
		+ "<p>"
		+ "- Permet de définir la position de départ de l'objet animé" + "</p>";
	descriptionPopupContent = descriptionPopupContent
		+ "<p>"
		+ "- Bouton \"Localiser\":Permet de visualiser l'objet sélectionné à sa position de départ." + "</p>";
	descriptionPopupContent = descriptionPopupContent + "<p>" + "" + "</p>";

	descriptionPopupContent = descriptionPopupContent + "<p>" + "\"Pivot\":" + "</p>";
	descriptionPopupContent = descriptionPopupContent
		+ "<p>"
		+ "- Permet de définir le point de rotation de l'objet animé (par défaut: centre de l'objet)" + "</p>";
	descriptionPopupContent = descriptionPopupContent + "<p>" + "" + "</p>";

	descriptionPopupContent = descriptionPopupContent + "<p>" + "Pour supprimer un scénarioElt:" + "</p>";
	descriptionPopupContent = descriptionPopupContent + "<p>" + "- Clic Droit sur le n° de l'élément" + "</p>";
	descriptionPopupContent = descriptionPopupContent + "<p>" + "" + "</p>";
	descriptionPopupContent = descriptionPopupContent + "  </BODY>";
	descriptionPopupContent = descriptionPopupContent + "</HTML>";

	return descriptionPopupContent;
  }

  /**
   * Preview only: one event carrying the live position goes to each scenario listener, while
   * m_scenario itself changes only on OK.
   */
  private void sendScenarioTemporaryModificationEvent() {

	RvMy4DynScenarioStructureEvent event = new RvMy4DynScenarioStructureEvent();

	event.setEventData("SCENARIO_INITIAL_POSITION", m_scenarioInitialPosition);

	for (RvMy4DynScenarioStructureListener listener : getScenarioListeners()) {
	  listener.scenarioModifiedTemporary(event);
	}

  }

  private void sendKinematicEvent() {

	if (getPlanningListeners() == null || getPlanningListeners().length <= 0)
	  return;

	RvMy4DynScenarioStructureEvent event = new RvMy4DynScenarioStructureEvent();

	event.setEventData("SCENARIO_INITIAL_POSITION", m_scenarioInitialPosition);

	for (RvMy4DynScenarioStructureListener listener : getScenarioListeners()) {
	  listener.scenarioModifiedTemporary(event);
	}

  }

}

/*
 * Builds a Swing window that edits the hiding periods, as ObjectTimed entries, held in one
 * scenario element's visualization time list. The constructor only lays out empty titled sections
 * and the date pickers; createPanels must be called next to fill the name field, the form that
 * adds a period, the table of periods and the footer. The table model m_model mirrors the
 * element's list, so adding a period appends to both and a confirmed right-click on an id removes
 * from both. These edits take effect at once, not on Valider. While the window has focus it is
 * pushed onto the app state as a keyboard consumer.
 */
package planning.IHM;

import app.appstate.RvAppState;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

import planning.RvMy4DModule;
import planning.RvMy4DPlanning;
import planning.helper.KinematicHookObjectTimed;
import planning.helper.ObjectTimed;
import planning.helper.RvMy4DHelper;
import planning.my4DElement.scenario.My4DynScenario;
import planning.my4DElement.scenario.My4DynScenarioElement;

import tuples.Points;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.gen.RvUtilDate;

import view.gen.IEventConsumer;

/**
 * Both interfaces are implemented, but clicks on the table go through the anonymous listener that
 * addListenerToListTable installs.
 */
@SuppressWarnings("serial")
public class My4DObjectVisualizationTimePanel extends JFrame implements
		IEventConsumer.KeyboardOnly, MouseListener {

	private JPanel m_contentPane;
	private JTextField textField;
	/**
	 * Shows one row per entry of getTimedList(). No row sorter is set, so a selected row index is
	 * also the model row index.
	 */
	protected JTable objectVisualizationTimeListTable;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
			}
		});
	}

	// Variables
	protected RvMy4DPlanning m_my4DPlanning = null;
	protected RvAppState m_appState = null;

	// table field
	protected DefaultTableModel m_model;

	public RvMy4DPlanning getMy4DPlanning() {
		return m_my4DPlanning;
	}

	public void setMy4DPlanning(RvMy4DPlanning my4dPlanning) {
		m_my4DPlanning = my4dPlanning;

	}

	protected RvMy4DModule m_module;
	protected My4DynScenario m_scenario;
	/**
	 * May be null at construction, which only leaves m_scenario null. createPanels, the Add button
	 * and the table fill dereference it without a check, so it must be non-null before
	 * createPanels runs.
	 */
	protected My4DynScenarioElement m_scenarioElt;

	// Variables graphique
	protected HashMap<String, My4DynScenarioElement> m_scenarioEltHashMap = new HashMap<String, My4DynScenarioElement>();

	protected JComboBox m_animableObjectComboBox;
	protected JTextField m_nameField;

	/**
	 * Each picker supplies a Date through getDate() when a period is added. The buttons in the
	 * date panel only make a picker visible.
	 */
	protected RvDateTimePicker m_startDateTimePicker;
	protected RvDateTimePicker m_endDateTimePicker;
	protected JTextField m_hidingNameField;

	public HashMap<String, My4DynScenarioElement> getTransformableItemHashMap() {
		return m_scenarioEltHashMap;
	}

	// Bouton help
	protected JPanel footerPanel = new JPanel();
	protected JPanel m_topOfMainPanel;
	protected JPanel m_middleOfMainPanel;
	protected JPanel m_bottomOfMainPanel;
	protected JScrollPane m_scrollPane;
	protected JPanel m_mainPanel;
	private JScrollPane m_jScrollPane;
	protected JCheckBox m_hookTimeCB;

	/**
	 * retourne la liste de tous les scenarios.
	 */
	public List<My4DynScenario> getScenarioList() {
		return m_my4DPlanning.getScenarios();
	}

	/**
	 * create an object visualization time panel
	 * 
	 * @param name
	 *            the name of the panel
	 * @param module
	 *            the module
	 * @param scenarioElt
	 *            the scenarioElt
	 */
	public My4DObjectVisualizationTimePanel(String name, RvMy4DModule module,
			My4DynScenarioElement scenarioElt) {
		// get the parameter
		m_module = module;
		// Requires a non-null module; the planning and its app state are read from it before
		// anything else is built.
		m_my4DPlanning = m_module.getMy4DPlanning();
		m_appState = m_my4DPlanning.getAppState();
		m_scenarioElt = scenarioElt;
		if (m_scenarioElt != null) {
			// The cast expects the element's parent to be a My4DynScenario; any other parent type
			// throws ClassCastException here.
			m_scenario = (My4DynScenario) (m_scenarioElt.getParent());
		}

		// creation de part de la fenêtre
		this.setTitle(name);
		this.setAlwaysOnTop(true);
		setBounds(100, 100, 450, 300);
		m_contentPane = new JPanel();
		// The content panel sits inside a scroll pane, so the 450x300 window scrolls instead of
		// clipping its sections.
		this.m_jScrollPane = new JScrollPane(m_contentPane);
		this.setContentPane(m_jScrollPane);

		m_contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		m_contentPane.setLayout(new MigLayout("", "[grow]", "[][grow][grow]"));
		// With a known scenario, both pickers start from the scenario's start date. Otherwise they
		// are built without a date argument.
		if (m_scenario != null) {

			m_startDateTimePicker = new RvDateTimePicker(
					2, m_scenario.getStartDate()
							.getTime(), false);
			m_endDateTimePicker = new RvDateTimePicker(
					2, m_scenario.getStartDate()
							.getTime(), false);
		} else {
			m_startDateTimePicker = new RvDateTimePicker(
					2, false);

			m_endDateTimePicker = new RvDateTimePicker(
					2, false);
		}

		// la partie supérieur
		m_mainPanel = new JPanel();
		m_contentPane.add(m_mainPanel, "cell 0 0,grow");
		// MigLayout "cell c r" places a component at column c, row r. The three sections stack in
		// rows 0, 1 and 2 of this single growing column.
		m_mainPanel.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));

		m_topOfMainPanel = new JPanel();
		m_topOfMainPanel.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));
		m_topOfMainPanel
				.setBorder(new TitledBorder(
						new EtchedBorder(EtchedBorder.LOWERED,
								Color.DARK_GRAY, null),
						"Paramètres Scénario Element", TitledBorder.CENTER,
						TitledBorder.TOP, null, null));

		m_mainPanel.add(m_topOfMainPanel, "cell 0 0,grow");

		m_middleOfMainPanel = new JPanel();
		m_middleOfMainPanel
				.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));
		m_middleOfMainPanel
				.setBorder(new TitledBorder(new EtchedBorder(
						EtchedBorder.LOWERED, Color.DARK_GRAY, null),
						"Paramètres de la période de masquage",
						TitledBorder.CENTER, TitledBorder.TOP,
						null, null));
		m_mainPanel.add(m_middleOfMainPanel, "cell 0 1,grow");

		m_bottomOfMainPanel = new JPanel();
		m_bottomOfMainPanel
				.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));
		m_bottomOfMainPanel.setBorder(new TitledBorder(new EtchedBorder(
				EtchedBorder.LOWERED, Color.DARK_GRAY, null),
				"Liste des périodes de masquage", TitledBorder.CENTER,
				TitledBorder.TOP, null, null));

		m_scrollPane = new JScrollPane();
		m_bottomOfMainPanel.add(m_scrollPane, "cell 0 0,grow");

		m_mainPanel.add(m_bottomOfMainPanel, "cell 0 2,grow");

		footerPanel.setLayout(new MigLayout("", "[89px][89px]", "[23px]"));
		// Swing removes a component from its current parent before adding it again. The later add
		// in footerPanelCreation therefore decides where the footer finally sits.
		m_contentPane.add(footerPanel, "cell 0 2,alignx right,growy");

		// On rajoute un écouteur
		this.addWindowFocusListener(new WindowFocusListener() {
			// Consumer registration follows window focus, so consumeKeyEvent only receives keys
			// while this window is the focused one.
			public void windowLostFocus(WindowEvent e) {
				m_my4DPlanning.getAppState().removeConsumer(
						My4DObjectVisualizationTimePanel.this);
			}

			public void windowGainedFocus(WindowEvent e) {
				m_my4DPlanning.getAppState().pushConsumer(
						My4DObjectVisualizationTimePanel.this);
			}
		});

		// The window starts with no fields or table; createPanels adds them afterwards.
		this.validate();
		this.repaint(50);
	}

	public void createPanels() {
		// The main panel must be built before the footer, and createBottomOfMainPanel must run
		// before the Add button is pressed, because the button writes into m_model.
		createComponentOfMainPanel();
		footerPanelCreation();

	}

	protected void createComponentOfMainPanel() {
		createTopOfMainPanel();
		createMiddleOfMainPanel();
		this.createBottomOfMainPanel();
	}

	protected void createTopOfMainPanel() {
		// top part
		JLabel nameLabel = new JLabel("Nom de l'objet:");
		m_topOfMainPanel.add(nameLabel, "cell 0 0,growx");

		m_nameField = new JTextField();
		// Prefilled from the element's transformable item name, or empty when no element was
		// given.
		m_nameField.setText(m_scenarioElt != null ? m_scenarioElt
				.getTransformableItemName() : "");
		m_topOfMainPanel.add(m_nameField, "cell 1 0,growx");
		m_nameField.setColumns(10);

	}

	protected void createMiddleOfMainPanel() {

		JLabel hidingNameLb = new JLabel("Nom de masquage:");
		m_middleOfMainPanel.add(hidingNameLb, "cell 0 0,growx");

		m_hidingNameField = new JTextField();
		m_hidingNameField.setText("");
		m_middleOfMainPanel.add(m_hidingNameField, "cell 1 0,growx");
		m_hidingNameField.setColumns(10);


		// Debut et fin de la période de masquage, affichés seulement si
		// "Tout le temps" est décoché
		final JPanel datePanel = new JPanel();
		// Not added to the middle section here; the check box listener attaches it on demand.
		datePanel.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));

		JLabel hookTimeLabel = new JLabel("Temps d'affichage:");
		m_middleOfMainPanel.add(hookTimeLabel, "cell 0 1,growx");

		// Starts checked, so the date panel stays hidden until the user unchecks "Tout le temps".
		m_hookTimeCB = new JCheckBox("Tout le temps", true);
		m_middleOfMainPanel.add(m_hookTimeCB, "cell 1 1,growx");

		m_hookTimeCB.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				JCheckBox source = (JCheckBox) e.getSource();
				boolean selected = source.isSelected();
				// Removing the panel when it is not attached, or adding it again, leaves one copy
				// at most, because a Swing component has a single parent.
				if (selected) {
					m_middleOfMainPanel.remove(datePanel);
				} else {
					m_middleOfMainPanel.add(datePanel, "flowx,cell 0 2,growx");
				}
				// Adding or removing a child needs validate() to recompute the MigLayout.
				// repaint(50) asks for a repaint within 50 ms.
				My4DObjectVisualizationTimePanel.this.validate();
				My4DObjectVisualizationTimePanel.this.repaint(50);
			}
		});

		JButton startDateButton = new JButton("Choisir date de début");
		startDateButton
				.addActionListener(e -> m_startDateTimePicker.setVisible(true));
		datePanel.add(startDateButton, "flowx,cell 0 0,growx");

		JButton endDateButton = new JButton("Choisir date de fin");
		endDateButton
				.addActionListener(e -> m_endDateTimePicker.setVisible(true));
		datePanel.add(endDateButton, "flowx,cell 1 0,growx");

		JButton btnNewButton = new JButton("Ajouter");
		// The picker dates are read even when "Tout le temps" is checked; the check box state is
		// only passed along as a flag.
		btnNewButton.addActionListener(e -> {
            String name = m_hidingNameField.getText();
            boolean bAlwaysHooked = m_hookTimeCB.isSelected();
            Date startDate = m_startDateTimePicker.getDate();
            Date endDate = m_endDateTimePicker.getDate();
            long duration = endDate.getTime() - startDate.getTime();
        // on crée le objectTimed correspondant
            
            ObjectTimed timeObj = new ObjectTimed(
                nextFreeId(m_scenarioElt.getObjectVisualizationTimeList()),
                name, m_scenarioElt.getStartDate().getTimeInMillis(), bAlwaysHooked,
                startDate.getTime(), endDate.getTime());
            // The entry goes into the element's list before its row is added, so the list and the
            // table keep the same order.
            m_scenarioElt.getObjectVisualizationTimeList().add(timeObj);
            // Same five-column row layout as fillModelWithExistingScenarioEltContent. Both dates
            // are formatted with the pattern dd.MM.yyyy HH:mm:ss.
            Object[] data = { timeObj.getId(), timeObj.getName(),
                RvMy4DHelper.getDurationSmartString(timeObj.getDuration()),
                RvUtilDate.getDateTimeString(new Date(timeObj.getStartDate()),
                    "dd.MM.yyyy HH:mm:ss"),
                RvUtilDate.getDateTimeString(new Date(timeObj.getEndDate()),
                    "dd.MM.yyyy HH:mm:ss"), };
            m_model.addRow(data);
		});
		m_middleOfMainPanel.add(btnNewButton, "cell 2 3,growx");

		JSeparator separator2 = new JSeparator();
		// "cell 0 3 2 3" means column 0, row 3, spanning 2 columns and 3 rows. The second
		// separator starts at column 3 and spans 6 columns.
		m_middleOfMainPanel.add(separator2, "cell 0 3 2 3,growx");

		JSeparator separator3 = new JSeparator();
		m_middleOfMainPanel.add(separator3, "cell 3 3 6 3,growx");
	}



	protected void createBottomOfMainPanel() {

		Object[] columnNames = getmodelColumnName();
		// Every cell refuses edits, so the table only changes through the Add button and the
		// right-click delete.
		m_model = new DefaultTableModel(null, columnNames) {
			// aucune cellule n'est éditable
			public boolean isCellEditable(int rowIndex, int columnIndex) {
				return false;
			}
		};

		// The model is filled before the table is created, so the first paint already shows the
		// element's existing periods.
		fillModelWithExistingScenarioEltContent();
		objectVisualizationTimeListTable = new JTable(m_model) {
			private static final long serialVersionUID = 1L;

			// Column 0 reports Integer.class, and every other index, including 5 or more, reports
			// String.class.
			public Class getColumnClass(int column) {
				switch (column) {
				case 0:
					return Integer.class;
				case 1:
					return String.class;
				case 2:
					return String.class;
				case 3:
					return String.class;
				case 4:
					return String.class;
				case 5:
					return String.class;
				default:
					return String.class;
				}
			}
		};

		m_scrollPane.setViewportView(objectVisualizationTimeListTable);

		this.addListenerToListTable();

	}

	protected void addListenerToListTable() {
		objectVisualizationTimeListTable.addMouseListener(new MouseListener() {

			public void mouseReleased(MouseEvent e) {
			}

			public void mousePressed(MouseEvent e) {
				new Points.Point2f(e.getX(), e.getY());
				// Only the right button (BUTTON3) acts; left and middle presses fall through the
				// switch.
				switch (e.getButton()) {
				case MouseEvent.BUTTON3:
					String id;

					// Reads the table's current selection, not the cell under the pointer. A
					// delete therefore hits whichever row and column were selected before the
					// right-click.
					int row = objectVisualizationTimeListTable.getSelectedRow();
					int column = objectVisualizationTimeListTable
							.getSelectedColumn();

					switch (column) {
					// Only column 0, the Id column, triggers a delete; a selected cell in any
					// other column does nothing.
					case 0:
						if (row < 0)
							break;
						int result = -1;
						String msg;
						// The id cell is cast to String; the ids come from nextFreeId or from
						// ObjectTimed.getId() through the model rows.
						id = (String) m_model.getValueAt(row, column);

						ObjectTimed hook = null;
						for (ObjectTimed timeObj : getTimedList()) {
							if (id.equals(timeObj.getId())) {
								hook = timeObj;
								break;
							}
						}
						// When no list entry has this id, the method returns without a dialog and
						// the row stays in the table.
						if (hook == null) {
							return;
						}
						msg = "Voulez-vous vraiment le supprimer?";
						result = JOptionPane.showConfirmDialog(
								My4DObjectVisualizationTimePanel.this, msg,
								"Suppresion scenario Element",
								JOptionPane.YES_NO_OPTION);
						// On confirmation the row leaves the table model and the period leaves the
						// element's visualization time list, in that order.
						if (result == JOptionPane.YES_OPTION) {
							// The row is removed by its index and the entry by reference, so two
							// entries sharing an id would still remove only the one found first.
							m_model.removeRow(row);
							getTimedList().remove(hook);
						}

						break;

					}
					break;

				}

			}

			public void mouseClicked(MouseEvent e) {
			}

			public void mouseEntered(MouseEvent e) {
			}

			public void mouseExited(MouseEvent e) {
			}

		});
	}

	/** The id starts at the list size plus one and is raised until no entry of the list uses it. */
	protected static String nextFreeId(List<? extends ObjectTimed> list) {
		Set<String> usedIds = new HashSet<>();
		for (ObjectTimed other : list)
			usedIds.add(other.getId());
		// Example: ids "1" and "3" give size 2, so the search starts at 3. "3" is taken, so the
		// result is "4". An empty list gives "1".
		int id = list.size() + 1;
		// Ids that are not decimal strings never match a candidate, so they do not block any
		// number.
		while (usedIds.contains("" + id))
			id++;
		return "" + id;
	}

	/** The list whose entries the table rows show, by id; the delete of a row removes from it. */
	protected List<? extends ObjectTimed> getTimedList() {
		// The same list the Add button appends to, so removing from it changes the scenario
		// element directly.
		return m_scenarioElt.getObjectVisualizationTimeList();
	}

	protected void fillModelWithExistingScenarioEltContent() {
		// An empty list adds no rows, which leaves an empty table with just the five headers.
		if (m_scenarioElt.getObjectVisualizationTimeList().size() > 0) {
			for (ObjectTimed timeObj : m_scenarioElt
					.getObjectVisualizationTimeList()) {
				Object[] data = {

				timeObj.getId(),
						timeObj.getName(),
						RvMy4DHelper.getDurationSmartString(timeObj
								.getDuration()),
						RvUtilDate.getDateTimeString(new Date(timeObj
								.getStartDate()), "dd.MM.yyyy HH:mm:ss"),
						RvUtilDate.getDateTimeString(new Date(
								timeObj.getEndDate()), "dd.MM.yyyy HH:mm:ss"), };
				m_model.addRow(data);

			}
		}
	}

	protected Object[] getmodelColumnName() {
		Object[] columnNames = { "Id", "Nom", "Durée", "date de début",
				"date de fin" };
		return columnNames;
	}

	protected void footerPanelCreation() {

		// This second add moves footerPanel from cell 0 2, set in the constructor, to cell 0 1.
		m_contentPane.add(footerPanel, "cell 0 1,alignx right,growy");

		// bouttons valider, annuler
		footerButton();

		// Help
		helpCreation();
	}

	protected void footerButton() {

		JButton okButton = new JButton("Valider");
		// Valider and ANNULER both only hide the window. Periods added or deleted have already
		// changed the element's list, so neither button reverts them.
		okButton.addActionListener(e -> {
			setVisible(false);
		});
		footerPanel.add(okButton, "cell 1 0,growx,aligny top");

		JButton cancelButton = new JButton("ANNULER");
		cancelButton.addActionListener(e -> {
			setVisible(false);
		});
		footerPanel.add(cancelButton, "cell 2 0,alignx left,aligny top");
	}

	private void helpCreation() {
		String iconName = "";
		String iconPath = "";

		int iconSize = 32;

		iconName = "infos.png";
		iconPath = "PROGRAMDATA/RESOURCES/icons/";
		String iconStd, iconSelected, iconHovered, iconSelectedHovered;
		// One icon file serves all four button states: standard, selected, hovered and selected
		// while hovered.
		iconStd = iconSelected = iconHovered = iconSelectedHovered = iconName;
		String actionCmd = null;
		RvTranslation tooltip = new RvTranslation(null,
				getPopupDescription());

		Action action = new AbstractAction("") {
			public void actionPerformed(ActionEvent e) {

			}
		};
		// The HTML from getPopupDescription is passed as the tooltip argument, with a 32-pixel
		// icon size.
		JButton m_helpButton = ButtonFeatures.createButton(null, iconStd,
				iconSelected, iconHovered, iconSelectedHovered, iconPath,
				actionCmd, action, tooltip, iconSize);

		m_helpButton.setSelected(false);
		// bouton help
		footerPanel.add(m_helpButton, "cell 0 0,alignx left,aligny top");

	}

	/**
	 * Retourne le texte de l'aide à afficher dans les pop-up.
	 */
	public String getPopupDescription() {

		String title = "Aide";
		String content = "<HTML>";
		content = content + "  <BODY>";
		// title is a non-null literal, so the H2 heading is always included.
		if (title != null)
			content = content + "<H2><font color=\"black\">" + title
					+ "</H2></font>";

		content = content + "<p>\"Objet\":</p>";
		content = content
				+ "<p>- Sélectionner l'objet à animer.</p>";
		content = content
				+ "<p>- Bouton \"Localiser Position Original\":Permet de visualiser l'objet sélectionné à sa postion originale avant modification.</p>";

		content = content + "<p></p>";

		content = content + "<p>\"Cinématique\":</p>";
		content = content
				+ "<p>- Sélectionner la cinématique selon laquelle l'objet va être animé.</p>";
		content = content
				+ "<p>- Bouton \"Visualiser Cinématique\":Permet de visualiser la cinématique.</p>";

		content = content + "<p></p>";

		content = content + "<p>\"Top Chrono\":</p>";
		content = content
				+ "<p>- Permet de définir un départ différé de l'animation de l'objet animé</p>";
		content = content
				+ "<p>(Date de départ de l'objet animé : Date de départ du scénario + top chrono).</p>";

		content = content + "<p></p>";

		content = content + "<p>\"Position initiale\":</p>";
		content = content
				+ "<p>- Permet de définir la position de départ de l'objet animé</p>";
		content = content
				+ "<p>- Bouton \"Localiser\":Permet de visualiser l'objet sélectionné à sa position de départ.</p>";

		content = content + "<p></p>";

		content = content + "<p>\"Pivot\":</p>";
		content = content
				+ "<p>- Permet de définir le point de rotation de l'objet animé (par défaut: centre de l'objet)</p>";

		content = content + "<p></p>";

		// The delete instructions match the table listener: a right-click on an element's number
		// (column 0) after selecting its row.
		content = content + "<p>Pour supprimer un scénarioElt:</p>";
		content = content + "<p>- Clic Droit sur le n° de l'élément</p>";

		content = content + "<p></p>";

		content = content + "  </BODY>";
		content = content + "</HTML>";

		return content;

	}

	/**
	 * Keyboard feedback.
	 */
	@Override
	public boolean consumeKeyEvent(KeyEvent e) {
		// Every key code returns true; the VK_CONTROL case and the default give the same result.
		switch (e.getKeyCode()) {
		case KeyEvent.VK_CONTROL:
			return true;
		default:
			return true;
		}
	}

	/**
	 * The frame's own MouseListener methods have empty bodies.
	 */
	@Override
	public void mouseClicked(MouseEvent e) {

	}

	@Override
	public void mouseEntered(MouseEvent e) {

	}

	@Override
	public void mouseExited(MouseEvent e) {

	}

	@Override
	public void mousePressed(MouseEvent e) {

	}

	@Override
	public void mouseReleased(MouseEvent e) {

	}
}

/*
 * A window for editing one scenario element's predecessors, chosen among the other elements of the
 * same scenario. The constructor copies the element's current predecessors into a working list and
 * into the table. The "Ajouter" button and a right click on an Id cell then add entries to that
 * working list or remove them, and the same change is made in the table each time. That list is
 * exposed through getPredecessorList, and the element's own predecessor collection is not changed
 * by this class. "Valider" links the element under the combo box selection as this element's
 * parent kinematic hook and hides the window. The window registers itself as a keyboard consumer
 * only while it holds focus.
 */
package planning.IHM;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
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

import planning.RvMy4DPlanning;
import planning.my4DElement.scenario.My4DynElement;
import planning.my4DElement.scenario.My4DynScenario;
import planning.my4DElement.scenario.My4DynScenarioElement;

import tuples.Points;

import util.RvTranslation;
import util.components.ButtonFeatures;

import view.gen.IEventConsumer;

public class My4DScenarioEltPredecessorAndSuccessorPanel extends JFrame implements IEventConsumer.KeyboardOnly,
		MouseListener {
	private JPanel contentPane;
	private DefaultTableModel m_model;
	private JTable predecessorListTable;
	private RvMy4DPlanning m_my4DPlanning = null;
	private My4DynScenarioElement m_scenarioElt = null;
	private My4DynScenario m_scenario = null;
	/**
	 * Working copy of the predecessors. It holds the same elements as the table rows, in the same
	 * order, because every add and remove is applied to both.
	 */
	private ArrayList<My4DynScenarioElement> m_predecessorListTmp = new ArrayList<My4DynScenarioElement>();

	public ArrayList<My4DynScenarioElement> getPredecessorList() {
		return this.m_predecessorListTmp;
	}

	/**
	 * Maps each sibling's name to the sibling, for resolving combo box selections. If two siblings
	 * share a name, the one met later in the children list wins.
	 */
	private HashMap<String, My4DynScenarioElement> m_scenarioEltHashMap = new HashMap<String, My4DynScenarioElement>();
	private JTextField m_nameField;
	private JComboBox m_animableObjectComboBox;

	/**
	 * Create the frame.
	 */
	public My4DScenarioEltPredecessorAndSuccessorPanel(String name, RvMy4DPlanning planning,
			My4DynScenarioElement scenarioElt) {

		m_my4DPlanning = planning;
		m_scenarioElt = scenarioElt;
		// The element's parent must be a My4DynScenario, otherwise this cast throws.
		m_scenario = (My4DynScenario) m_scenarioElt.getParent();

		setTitle(name);
		setAlwaysOnTop(true);
		setBounds(100, 100, 450, 300);
		setPreferredSize(new Dimension(700, 700));

		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		contentPane.setLayout(new MigLayout("", "[grow]", "[][grow][grow]"));

		JPanel mainPanel = new JPanel();
		contentPane.add(mainPanel, "cell 0 0,grow");
		mainPanel.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));

		// Pushing on focus gain and removing on focus loss keeps the app state routing keyboard
		// events to this window only while it is the focused one.
		addWindowFocusListener(new WindowFocusListener() {

			@Override
			public void windowLostFocus(WindowEvent e) {

				m_my4DPlanning.getAppState().removeConsumer(My4DScenarioEltPredecessorAndSuccessorPanel.this);
			}

			@Override
			public void windowGainedFocus(WindowEvent e) {
				m_my4DPlanning.getAppState().pushConsumer(My4DScenarioEltPredecessorAndSuccessorPanel.this);
			}
		});

		// Built before the table because it fills m_scenarioEltHashMap and the combo box that the
		// footer's "Valider" button reads.
		createComponentOfThePanel(mainPanel);

		JPanel predecessorListTablePanel = new JPanel();

		JScrollPane scrollPane = new JScrollPane();
		predecessorListTablePanel.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));
		predecessorListTablePanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null),
				"Liste des prédecessor", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		predecessorListTablePanel.add(scrollPane, "cell 0 0,grow");
		contentPane.add(predecessorListTablePanel, "cell 0 1,grow");

		// titre des colonnes
		Object[] columnNames = { "Id", "Nom", "Objet Animé", "Cinématique", "Top Chrono", "Durée", "date de début",
				"date de fin" };
		// création d'un model de type DefaultTableModel
		m_model = new DefaultTableModel(null, columnNames) {

			public boolean isCellEditable(int rowIndex, int columnIndex) {
				return false; // on interdit la modification des cellules du
								// tableau
			}
		};
		// Each existing predecessor is cast to My4DynScenarioElement and is added both to the
		// working list and as a table row. The row layout is the same one the "Ajouter" button
		// uses.
		if (m_scenarioElt.getPredecessor().size() > 0) {

			for (My4DynElement elt : m_scenarioElt.getPredecessor()) {
				My4DynScenarioElement scenarioElt2 = (My4DynScenarioElement) elt;
				this.m_predecessorListTmp.add(scenarioElt2);

				Object[] data = { scenarioElt2.getId(), scenarioElt2.getName(),
						scenarioElt2.getTransformableItem().name(), scenarioElt2.getKinematic().getName(),
						scenarioElt2.getTopChrono(), scenarioElt2.getDurationSmartString(),
						scenarioElt2.getStartDateString("dd.MM.yyyy HH:mm:ss"),
						scenarioElt2.getEndDateString("dd.MM.yyyy HH:mm:ss") };
				m_model.addRow(data);
			}
		}
		predecessorListTable = new JTable(m_model) {
			private static final long serialVersionUID = 1L;

			@Override
			public Class getColumnClass(int column) {
				// Column 0 holds the element id and is declared Integer. Every other column,
				// including 6 and 7 through the default branch, is declared String.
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

		scrollPane.setViewportView(predecessorListTable);
		this.predecessorListTable.addMouseListener(new MouseListener() {

			@Override
			public void mouseClicked(MouseEvent e) {

			}

			@Override
			public void mousePressed(MouseEvent e) {

				new Points.Point2f(e.getX(), e.getY());
				switch (e.getButton()) {
				case java.awt.event.MouseEvent.BUTTON3: // Bouton droit
				{
					// A right click acts on the cell under the pointer, and it only does
					// anything when that column is the Id column. If the pointer is below the
					// last row, row is -1 here and nothing is done.
					int row = predecessorListTable.rowAtPoint(e.getPoint());
					int column = predecessorListTable.columnAtPoint(e.getPoint());
					if (column == 0 && row >= 0) {
						int result = -1;
						String id = (String) m_model.getValueAt(row, column);
						My4DynScenarioElement predecesseur = m_scenario.getScenarioElementById(id);

						String msg = "Voulez-vous vraiment le supprimer?";
						result = JOptionPane.showConfirmDialog(My4DScenarioEltPredecessorAndSuccessorPanel.this, msg,
								"Suppresion Prédecesseur", JOptionPane.YES_NO_OPTION);
						if (result == JOptionPane.YES_OPTION) {

							// Removing by the element found through the id deletes only the first
							// matching entry in the working list, so an element added twice needs
							// two removals.
							m_model.removeRow(row);
							m_predecessorListTmp.remove(predecesseur);
						}
					}
			
				}
				}

			}

			@Override
			public void mouseReleased(MouseEvent e) {
			}

			@Override
			public void mouseEntered(MouseEvent e) {

			}

			@Override
			public void mouseExited(MouseEvent e) {

			}

		});
		JPanel footerPanel = new JPanel();
		contentPane.add(footerPanel, "cell 0 2,alignx right,growy");

		JButton okButton = new JButton("Valider");
		okButton.addActionListener(e -> {
			// The combo box selection is resolved through the name map. When the box is empty the
			// lookup gives null, and only the hide step runs.
			String volumeSelected = (String) m_animableObjectComboBox.getSelectedItem();
			My4DynScenarioElement my4DynScenarioElement = m_scenarioEltHashMap.get(volumeSelected);

			if (my4DynScenarioElement != null) {

				// The link is recorded on both sides, as parent on this element and as a child in
				// the selected element's list.
				m_scenarioElt.setParentKinematicHook(my4DynScenarioElement);
				my4DynScenarioElement.getChildrenKinematicHook().add(m_scenarioElt);
			}
			// The window is hidden and not disposed, so the same instance and its working list can
			// be shown again.
			this.setVisible(false);
		});
		footerPanel.setLayout(new MigLayout("", "[89px][89px]", "[23px]"));
		footerPanel.add(okButton, "cell 1 0,growx,aligny top");

		JButton cancelButton = new JButton("ANNULER");
		// Cancel only hides the window. Adds or removes already made to the working list are not
		// undone.
		cancelButton.addActionListener(e -> {
			
			this.setVisible(false);
		});
		footerPanel.add(cancelButton, "cell 2 0,alignx left,aligny top");

		String iconName = "";
		String iconPath = "";
		int iconSize = 32;
		iconName = "infos.png";
		iconPath = "PROGRAMDATA/RESOURCES/icons/";
		String iconStd = iconName;
		String iconSelected = iconName;
		String iconHovered = iconName;
		String iconSelectedHovered = iconName;
		String actionCmd = null;
		// The help text is carried by the tooltip built from getPopupDescription, which is why the
		// button's action does nothing.
		RvTranslation tooltip = new RvTranslation(null, this.getPopupDescription());
		Action action = new AbstractAction("") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// the help is shown through the button tooltip
			}
		};
		JButton m_helpButton = ButtonFeatures.createButton(null, iconStd, iconSelected, iconHovered,
				iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);
		m_helpButton.setSelected(false);
		footerPanel.add(m_helpButton, "cell 0 0,alignx left,aligny top");

	}

	public String getPopupDescription() {
		// The title is a non-null constant, so the H2 heading is always added.
		String title = "Aide";
		String content = "<HTML>";
		content += "  <BODY>";
		if (title != null)
			content += "<H2><font color=\"black\">" + title + "</H2></font>";

		content += "<p>\"Objet\":</p>";
		content += "<p>- Sélectionner l'objet à animer.</p>";
		content += "<p>- Bouton \"Localiser Position Original\":Permet de visualiser l'objet sélectionné à sa postion originale avant modification.</p>";

		content += "<p></p>";

		content += "<p>\"Cinématique\":</p>";
		content += "<p>- Sélectionner la cinématique selon laquelle l'objet va être animé.</p>";
		content += "<p>- Bouton \"Visualiser Cinématique\":Permet de visualiser la cinématique.</p>";

		content += "<p></p>";

		content += "<p>\"Top Chrono\":</p>";
		content += "<p>- Permet de définir un départ différé de l'animation de l'objet animé</p>";
		content += "<p>(Date de départ de l'objet animé : Date de départ du scénario + top chrono).</p>";

		content += "<p></p>";

		content += "<p>\"Position initiale\":</p>";
		content += "<p>- Permet de définir la position de départ de l'objet animé</p>";
		content += "<p>- Bouton \"Localiser\":Permet de visualiser l'objet sélectionné à sa position de départ.</p>";

		content += "<p></p>";

		content += "<p>\"Pivot\":</p>";
		content += "<p>- Permet de définir le point de rotation de l'objet animé (par défaut: centre de l'objet)</p>";

		content += "<p></p>";

		content += "<p>Pour supprimer un scénarioElt:</p>";
		content += "<p>- Clic Droit sur le n° de l'élément</p>";

		content += "<p></p>";

		content += "  </BODY>";
		content += "</HTML>";
		return content;
	}

	private void createComponentOfThePanel(JPanel mainPanel) {

		// les composants

		String[] scenarioEltNames = null;
		// The array has one slot fewer than the children count because the current element is
		// skipped, and the loop fills every slot in children order.
		scenarioEltNames = new String[m_scenario.getChildren().size() - 1];
		int cpt = 0;
		for (My4DynElement child : m_scenario.getChildren()) {
			My4DynScenarioElement scenarioElt = (My4DynScenarioElement) child;
			// The comparison is by reference, so only this exact element is left out, and neither
			// the map nor the combo box offers it.
			if (scenarioElt != m_scenarioElt) {
				scenarioEltNames[cpt] = scenarioElt.getName();
				m_scenarioEltHashMap.put(scenarioElt.getName(), scenarioElt);
				cpt++;

			}
		}

		// panel paramètre SceneElt
		JPanel scenarioSettingPanel = new JPanel();
		scenarioSettingPanel.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));
		scenarioSettingPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null),
				"Paramètres Scénario Element", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		mainPanel.add(scenarioSettingPanel, "cell 0 0,grow");

		JLabel nameLabel = new JLabel("Nom de la liaison:");
		scenarioSettingPanel.add(nameLabel, "cell 0 0,growx");

		m_nameField = new JTextField();

		m_nameField.setText(m_scenarioElt.getName());
		scenarioSettingPanel.add(m_nameField, "cell 1 0,growx");
		m_nameField.setColumns(10);

		// panel Ajout Prédecesseur
		JPanel predecessorAddingPanel = new JPanel();
		predecessorAddingPanel.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));
		predecessorAddingPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null),
				"Ajout de Prédecesseurs", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		mainPanel.add(predecessorAddingPanel, "cell 0 1,grow");

		JLabel animableObjectLabel = new JLabel("scenarioElt:");
		predecessorAddingPanel.add(animableObjectLabel, "cell 0 0,growx");

		// With no siblings, the combo box is created empty and the selection is null in both
		// button handlers.
		if (scenarioEltNames != null && scenarioEltNames.length > 0) {
			m_animableObjectComboBox = new JComboBox(scenarioEltNames);

		} else {
			m_animableObjectComboBox = new JComboBox();

		}

		m_animableObjectComboBox.addActionListener(e -> {

		});
		predecessorAddingPanel.add(m_animableObjectComboBox, "flowx,cell 1 0,growx");

		JButton locateScenarioElt = new JButton("Localiser dans l'onglet scénario");
		locateScenarioElt.addActionListener(e -> {

		});
		predecessorAddingPanel.add(locateScenarioElt, "flowx,cell 2 0,growx");

		JButton btnNewButton = new JButton("Ajouter");
		// No duplicate check is made. Picking the same sibling twice adds two rows and two
		// working-list entries.
		btnNewButton.addActionListener(e -> {

			String predecessor = (String) m_animableObjectComboBox.getSelectedItem();
			My4DynScenarioElement my4DynScenarioElement = m_scenarioEltHashMap.get(predecessor);
			// nothing selected (empty list): nothing to add
			if (my4DynScenarioElement == null) {
				return;
			}
			m_predecessorListTmp.add(my4DynScenarioElement);

			Object[] data = { my4DynScenarioElement.getId(), my4DynScenarioElement.getName(),
					my4DynScenarioElement.getTransformableItem().name(), my4DynScenarioElement.getKinematic().getName(),
					my4DynScenarioElement.getTopChrono(), my4DynScenarioElement.getDurationSmartString(),
					my4DynScenarioElement.getStartDateString("dd.MM.yyyy HH:mm:ss"),
					my4DynScenarioElement.getEndDateString("dd.MM.yyyy HH:mm:ss") };
			m_model.addRow(data);

		});
		predecessorAddingPanel.add(btnNewButton, "cell 2 1,growx");

		JSeparator separator2 = new JSeparator();
		predecessorAddingPanel.add(separator2, "cell 0 1 2 1,growx");

		JSeparator separator3 = new JSeparator();
		predecessorAddingPanel.add(separator3, "cell 3 1 6 1,growx");

	}

	@Override
	public boolean consumeKeyEvent(KeyEvent event) {

		return false;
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

	@Override
	public void mousePressed(MouseEvent e) {

	}

	@Override
	public void mouseReleased(MouseEvent e) {

	}
}

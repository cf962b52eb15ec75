/*
 * Shows one kinematic in a read-only window, with one table row per kinematic element in the order
 * of its element list. The constructor builds the layout, fills the table model once from the
 * kinematic and attaches a focus listener. While the window has focus it is pushed as a keyboard
 * consumer onto the planning's application state, and it is removed again when focus is lost, so
 * consumeKeyEvent only runs for the focused window. Both buttons just hide the frame.
 */
package planning.IHM.kinematic;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.HashMap;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

import app.site.RvTransformations;

import net.miginfocom.swing.MigLayout;

import planning.RvMy4DPlanning;
import planning.helper.RvMy4DHelper;
import planning.my4DElement.kinematics.My4DynKinematic;
import planning.my4DElement.kinematics.My4DynKinematicElement;
import planning.my4DElement.scenario.My4DynScenario;
import planning.my4DElement.volumes.RvMy4DVolume;

import tuples.Points;
import tuples.Vectors;

import view.gen.IEventConsumer;

/**
 * Panel de visualisation d'une cinématique
 *
 */
public class My4DKinematicVisualizationPanel extends JFrame implements IEventConsumer.KeyboardOnly, MouseListener {

	private JPanel contentPane;
	private JTextField textField;

	// ----------------------------------------------------------------
	// Point d'entrée principal.
	// ----------------------------------------------------------------
	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {

			}
		});
	}

	private JTable kinematicListTable;
	/**
	 * Both fields are set by the constructor. setMy4DPlanning can replace the planning later, but
	 * getScenarioList then reads the new value and throws a NullPointerException if it is null.
	 */
	private RvMy4DPlanning m_my4DPlanning = null;
	private My4DynKinematic m_kinematic = null;

	public RvMy4DPlanning getMy4DPlanning() {
		return m_my4DPlanning;
	}

	/**
	 * définit le plannig utilisé pour la cinématique
	 */
	public void setMy4DPlanning(RvMy4DPlanning my4DPlanning) {
		this.m_my4DPlanning = my4DPlanning;
	}

	// hashmap des volumes
	private HashMap<String, RvMy4DVolume> m_volumeHashMap = new HashMap<String, RvMy4DVolume>();

	/**
	 * Returns the panel's own map, so changes made by a caller are seen by every later caller.
	 */
	public HashMap<String, RvMy4DVolume> getVolumeHashMap() {
		return m_volumeHashMap;
	}

	// hashmap de toutes les cinématiques
	private HashMap<String, My4DynKinematic> m_kinematicHashMap = new HashMap<String, My4DynKinematic>();

	public HashMap<String, My4DynKinematic> getKinematicHashMap() {
		return m_kinematicHashMap;
	}

	public List<My4DynScenario> getScenarioList() {
		return m_my4DPlanning.getScenarios();
	}

	/**
	 * Fenêtre de visualisation d'une cinématique (avec 2 paramètres):
	 * 
	 * @param my4DPlanning
	 *            : planning de l'état de l'application
	 * @param kinematic
	 *            : cinématique à visualiser
	 */
	public My4DKinematicVisualizationPanel(RvMy4DPlanning my4DPlanning, My4DynKinematic kinematic) {

		setTitle("Visualisation d'une cinématique");
		setAlwaysOnTop(true);
		setBounds(100, 100, 450, 300);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		// One growing column and three rows: the name header, then the table and the button bar,
		// which share the extra height.
		contentPane.setLayout(new MigLayout("", "[grow]", "[][grow][grow]"));

		// The listener captures the constructor parameter, not m_my4DPlanning, so a later
		// setMy4DPlanning call does not change which application state the window registers with.
		addWindowFocusListener(new WindowFocusListener() {
			public void windowLostFocus(WindowEvent e) {
				my4DPlanning.getAppState().removeConsumer(My4DKinematicVisualizationPanel.this);
			}

			public void windowGainedFocus(WindowEvent e) {
				my4DPlanning.getAppState().pushConsumer(My4DKinematicVisualizationPanel.this);
			}
		});

		JPanel panel = new JPanel();
		contentPane.add(panel, "cell 0 0,grow");
		panel.setLayout(new MigLayout("", "[grow]", "[]"));

		m_my4DPlanning = my4DPlanning;
		m_kinematic = kinematic;
		// kinematic must not be null, because its name is read here and its element list is read
		// further down.
		JLabel kinematicName = new JLabel(m_kinematic.getName());
		panel.add(kinematicName, "cell 0 0,alignx center");

		JScrollPane scrollPane = new JScrollPane();
		contentPane.add(scrollPane, "cell 0 1,grow");

		// This replaces the EmptyBorder set above with an etched, titled border whose title is
		// empty.
		contentPane.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null), "",
				TitledBorder.CENTER, TitledBorder.TOP, null, null));

		Object[] columnNames = new Object[] { "N°", "X_Translation", "Y_Translation", "Z_Translation", "Valeur Angle",
				"Angle XYZ", "Durée", "Commentaire" };

		// Every cell refuses edits, so the table only displays data.
		m_model = new DefaultTableModel(null, columnNames) {
			@Override
			public boolean isCellEditable(int rowIndex, int columnIndex) {
				return false;
			}
		};

		kinematicListTable = new JTable(m_model) {
			private static final long serialVersionUID = 1L;

			@Override
			// On définit le type des colonne par leur classes:
			public Class getColumnClass(int column) {
				switch (column) {
				case 0:
					return Integer.class;
				case 1:
					return Double.class;
				case 2:
					return Double.class;
				case 3:
					return Double.class;
				case 4:
					return Double.class;
				case 5:
					return String.class;
				case 6:
					return String.class;
				case 7:
					return String.class;
				default:
					return String.class;
				}
			}

		};

		// -------------- Remplissage de la kinematicListTable ---------------//

		// On parcourt la liste des éléments de cinématiques:
		for (My4DynKinematicElement kinematicElt : m_kinematic.getKinematicElementList()) {

			int id = kinematicElt.getId();

			double xMotor = kinematicElt.getComponentLastTranslation().x;
			double yMotor = kinematicElt.getComponentLastTranslation().y;
			double zMotor = kinematicElt.getComponentLastTranslation().z;
			// The element's last translation is in motor coordinates and is converted with
			// RvTransformations before display.
			Vectors.Vector3d vReal = RvTransformations.motorToRealVector(xMotor, yMotor, zMotor);
			double angleValue = kinematicElt.getAngleValue();
			String angleXYZ = kinematicElt.getRotationAxisType();
			long duration = kinematicElt.getDuration();
			String comment = kinematicElt.getComment();

			// The translation is shown in real coordinates and the angle, stored in radians, in
			// degrees: for example PI/2 becomes 90.0.
			Object[] data = new Object[] { id, vReal.x, vReal.y, vReal.z, angleValue * 180 / Math.PI, angleXYZ,
					RvMy4DHelper.getDurationSmartString(duration), comment };
			// Rows are added only here, in list order; an empty element list leaves the table with
			// headers only.
			m_model.addRow(data);
		}

		scrollPane.setViewportView(kinematicListTable);

		// This anonymous listener receives clicks on the table. It is separate from the frame's
		// own MouseListener methods further down.
		kinematicListTable.addMouseListener(new MouseListener() {

			@Override
			public void mouseReleased(MouseEvent e) {

			}

			@Override
			public void mousePressed(MouseEvent e) {

				// 1. Récupération du point de clic:
				Points.Point2f clickedPt = new Points.Point2f(e.getX(), e.getY());

				// Only the left button has a case, and it returns at once like any other button.
				switch (e.getButton()) {
				case MouseEvent.BUTTON1: {
					break;
				}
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

		JPanel panel_1 = new JPanel();
		contentPane.add(panel_1, "cell 0 2,alignx right,growy");

		JButton btnNewButton_1 = new JButton("OK");
		// OK and ANNULER do the same thing: they hide the window without disposing it, so it can
		// be shown again with the same rows.
		btnNewButton_1.addActionListener((action) -> setVisible(false));
		panel_1.setLayout(new MigLayout("", "[89px][89px]", "[23px]"));
		panel_1.add(btnNewButton_1, "cell 0 0,growx,aligny top");

		JButton btnNewButton_2 = new JButton("ANNULER");
		btnNewButton_2.addActionListener((action) -> setVisible(false));
		panel_1.add(btnNewButton_2, "cell 1 0,alignx left,aligny top");
	}

	/**
	 * The field has no initializer and is assigned only in the constructor, before the table that
	 * uses it is built.
	 */
	private DefaultTableModel m_model;

	@Override
	public boolean consumeKeyEvent(KeyEvent ke) {

		// Ctrl has its own case but follows the same path as every other key.
		switch (ke.getKeyCode()) {
		// Ctrl
		case KeyEvent.VK_CONTROL: {
			break;
		}
		default:
			break;
		}

		// Every key event is reported as consumed, whatever its key code.
		return true;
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

/*
 * Swing window that creates or edits a kinematic: a list of elements, each with a translation, a
 * rotation about X, Y or Z around a centre, a duration and a comment. The constructor takes the
 * kinematic to edit, or asks the planning for a new one, builds the entry fields and fills a table
 * from the existing elements. The Ajouter button converts the typed real-world values to motor
 * coordinates and appends both an element and a table row. Table edits and right-click actions
 * write back into the element at the same index, so table rows and the element list must stay in
 * the same order. The OK button names the kinematic, compiles its duration and adds it to the
 * planning or updates it there.
 */
package planning.IHM.kinematic;

import app.site.RvTransformations;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.HashMap;
import java.util.List;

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
import planning.helper.RvMy4DHelper;
import planning.my4DElement.kinematics.My4DynKinematic;
import planning.my4DElement.kinematics.My4DynKinematicElement;

import tuples.Points;
import tuples.Vectors;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.units.UnitOfTime;

import view.gen.IEventConsumer;

/**
 * The frame's own MouseListener callbacks are all empty; mouse handling for the table is done by a
 * separate anonymous listener added in the constructor.
 */
public class My4DKinematicEditionPanel extends JFrame implements IEventConsumer.KeyboardOnly, MouseListener {

	private JPanel contentPane;
	private JTextField textField;
	private JTable kinematicElementListTable;
	
	/**
	 * Schedules an empty task on the event dispatch thread, so running this class on its own opens
	 * no window.
	 */
	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
			}
		});
	}

	/**
	 * Planning that provides new kinematics, receives added or updated ones on OK, and gives the
	 * application state used for keyboard consumers.
	 */
	private RvMy4DPlanning m_my4DPlanning = null;
	private DefaultTableModel m_model;
	/**
	 * Kinematic being edited; never null once the constructor has run. Row i of the table maps to
	 * index i of its element list.
	 */
	My4DynKinematic m_kinematic = null;		
	/**
	 * Maps each column header text to its index so the model can test columns by name;
	 * getColumnClass uses literal indices, so both must change together if columns are reordered.
	 */
	HashMap<String,Integer> m_columnNames = new HashMap<String,Integer>();

	public RvMy4DPlanning getMy4DPlanning() {
		return m_my4DPlanning;
	}

	public void setMy4DPlanning(RvMy4DPlanning my4DPlanning) {
		m_my4DPlanning = my4DPlanning;
	}

	/**
	 * Delegates to the planning, so m_my4DPlanning must be set or this throws
	 * NullPointerException.
	 */
	public List<My4DynKinematic> getKinematics() {
		return m_my4DPlanning.getKinematics();
	}
	
	/**
	 * Create the frame.
	 */
	public My4DKinematicEditionPanel(RvMy4DPlanning my4DPlanning, My4DynKinematic kinematic) {
		// A null kinematic argument means creation. The title, the OK label and the OK action test
		// this original argument, not m_kinematic, which is replaced by a new kinematic here.
		m_my4DPlanning = my4DPlanning;
		m_kinematic = kinematic;
		
		setAlwaysOnTop(true);
		if (m_kinematic==null)
			m_kinematic = my4DPlanning.createNewKinematic();
		
		setTitle((kinematic==null? "Création " : "Edition ") + "d'une cinématique");
		setBounds(100, 100, 450, 300);
		setPreferredSize(new Dimension(500, 700));
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		contentPane.setLayout(new MigLayout("", "[grow]", "[][grow][grow]"));
		
		// While this window has focus it is pushed on the application state as a keyboard
		// consumer, and it is removed when focus is lost, so consumeKeyEvent only sees keys typed
		// in this window.
		addWindowFocusListener(new WindowFocusListener() {
			
			@Override
			public void windowLostFocus(WindowEvent e) {
				my4DPlanning.getAppState().removeConsumer(My4DKinematicEditionPanel.this);			
			}
			
			@Override
			public void windowGainedFocus(WindowEvent e) {
				my4DPlanning.getAppState().pushConsumer(My4DKinematicEditionPanel.this);						
				
			}
		});
		
		JPanel kinematicSettingPanel = new JPanel();
		kinematicSettingPanel.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));		
		kinematicSettingPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null), "Paramètres cinématique", TitledBorder.CENTER, TitledBorder.TOP, null, null));

		JPanel kinematicElementSettingPanel = new JPanel();
		kinematicElementSettingPanel.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));		
		kinematicElementSettingPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null), "Paramètres Element", TitledBorder.CENTER, TitledBorder.TOP, null, null));
		
		contentPane.add(kinematicSettingPanel, "cell 0 0,growx");
		contentPane.add(kinematicElementSettingPanel, "cell 0 1,growx");

		JLabel kinematicNameLabel = new JLabel("Nom de la cinématique:");
		kinematicSettingPanel.add(kinematicNameLabel, "cell 0 0,growx");
		
		// The name is only read back into the kinematic when OK is pressed.
		JTextField kinematicNameTF = new JTextField();
		kinematicNameTF.setText(m_kinematic.getName());
		kinematicNameTF.setColumns(10);
		kinematicSettingPanel.add(kinematicNameTF, "cell 1 0,growx");
		
		
		JLabel xTranslationLabel = new JLabel("Translation (X,Y,Z):");
		kinematicElementSettingPanel.add(xTranslationLabel, "cell 0 0,growx");
		
		// Translation fields take real-world coordinates; the add button converts them to motor
		// coordinates before storing.
		JTextField xTranslationTF = new JTextField();
		xTranslationTF.setText("0");
		xTranslationTF.setColumns(10);
		kinematicElementSettingPanel.add(xTranslationTF, "cell 1 0,growx");

		JTextField yTranslationTF = new JTextField();
		yTranslationTF.setText("0");
		yTranslationTF.setColumns(10);
		kinematicElementSettingPanel.add(yTranslationTF, "cell 2 0,growx");
		
		JTextField zTranslationTF = new JTextField();
		zTranslationTF.setText("0");
		zTranslationTF.setColumns(10);
		kinematicElementSettingPanel.add(zTranslationTF, "cell 3 0,growx");
		
		
		JLabel angleValueLabel = new JLabel("Rotation Angle (°):");
		kinematicElementSettingPanel.add(angleValueLabel, "cell 0 1,growx");

		JTextField angleValueTF = new JTextField();
		angleValueTF.setText("0");
		angleValueTF.setColumns(10);
		kinematicElementSettingPanel.add(angleValueTF, "cell 1 1,growx");
		
		String[] axeXYZName = {"X", "Y", "Z"};
		// The selected string is passed to getRotationAxis on add and shown as is in the Axe XYZ
		// column.
		JComboBox axeXYZComboBox = new JComboBox(axeXYZName);
		kinematicElementSettingPanel.add(axeXYZComboBox, "cell 2 1,growx");

		JLabel rotCenterInnerLabel = new JLabel("Centre de rotation (X,Y,Z):");
		kinematicElementSettingPanel.add(rotCenterInnerLabel, "cell 0 2,growx");

		JTextField xRotCenterInnerTF = new JTextField();
		xRotCenterInnerTF.setText("0");
		xRotCenterInnerTF.setColumns(10);
		kinematicElementSettingPanel.add(xRotCenterInnerTF, "cell 1 2,growx");
		

		JTextField yRotCenterInnerTF = new JTextField();
		yRotCenterInnerTF.setText("0");
		yRotCenterInnerTF.setColumns(10);
		kinematicElementSettingPanel.add(yRotCenterInnerTF, "cell 2 2,growx");

		JTextField zRotCenterInnerTF = new JTextField();
		zRotCenterInnerTF.setText("0");
		zRotCenterInnerTF.setColumns(10);
		kinematicElementSettingPanel.add(zRotCenterInnerTF, "cell 3 2,growx");
		
		JLabel durationLabel = new JLabel("Durée:");
		kinematicElementSettingPanel.add(durationLabel, "cell 0 3,growx");
		
		JTextField durationTF = new JTextField();
		durationTF.setText("0");
		durationTF.setColumns(10);
		kinematicElementSettingPanel.add(durationTF, "cell 1 3,growx");		

		// The typed duration is read in whichever unit is selected here, defaulting to seconds.
		JComboBox timeComboBox = new JComboBox(UnitOfTime.values());
		timeComboBox.setSelectedItem(UnitOfTime.SECONDS);
		kinematicElementSettingPanel.add(timeComboBox, "flowx,cell 2 3,growx");
		
		JLabel commentLabel = new JLabel("Commentaire:");
		kinematicElementSettingPanel.add(commentLabel, "cell 0 4,growx");
		
		JTextField commentTF = new JTextField();
		commentTF.setText("");
		commentTF.setColumns(10);
		kinematicElementSettingPanel.add(commentTF, "cell 1 4,growx");
		
		JButton btnNewButton = new JButton("Ajouter");
		
		btnNewButton.addActionListener(e -> {
			// Ids start at one past the current row count; with two rows the next element gets id
			// 3.
			int id = m_model.getRowCount()+1;			

			// A field that does not parse as a number throws NumberFormatException here, before
			// any element or row is added.
			double xTranslationReal = Double.parseDouble(xTranslationTF.getText());
			double yTranslationReal = Double.parseDouble(yTranslationTF.getText());
			double zTranslationReal = Double.parseDouble(zTranslationTF.getText());
			// The element stores motor coordinates, while the table row below keeps the real
			// values that were typed.
			Vectors.Vector3d vTranslationMotor = RvTransformations.realToMotorVector(xTranslationReal, yTranslationReal, zTranslationReal);
			
			double xRotationCenterReal = Double.parseDouble(xRotCenterInnerTF.getText());
			double yRotationCenterReal = Double.parseDouble(yRotCenterInnerTF.getText());			
			double zRotationCenterReal = Double.parseDouble(zRotCenterInnerTF.getText());						
			Points.Point3d rotationCenterMotor = RvTransformations.realToMotor(xRotationCenterReal, yRotationCenterReal, zRotationCenterReal);
			
			double angleDegrees = Double.parseDouble(angleValueTF.getText());
			// The element takes radians as a float, while the table shows degrees; 45 becomes
			// about 0.7854.
			float angleValueRad = (float) (angleDegrees * Math.PI / 180);
			String axeXYZ = (String) axeXYZComboBox.getSelectedItem();
			
			double time = Double.parseDouble(durationTF.getText());
			UnitOfTime timeUnit = (UnitOfTime) timeComboBox.getSelectedItem();
			// The cast to long drops any fractional part of the converted duration.
			long duration = (long) UnitOfTime.ConvertToDefault(time, timeUnit);
			String comment = commentTF.getText();
			
			Vectors.Vector3f rotAxis = My4DynKinematicElement.getRotationAxis(axeXYZ);
			
			// The element is appended before the row so the list index and table row stay in step
			// for later edits.
			m_kinematic.addKinematicElement(id, vTranslationMotor, angleValueRad, rotAxis, rotationCenterMotor, duration, comment);
			Object[] rowData = { id, xTranslationReal, yTranslationReal, zTranslationReal, angleDegrees, axeXYZ, RvMy4DHelper.getDurationSmartString(duration) , comment};
			
			m_model.addRow( rowData );
			//réinitialisation de l'interface
			xTranslationTF.setText("0");
			yTranslationTF.setText("0");
			zTranslationTF.setText("0");
			angleValueTF.setText("0");
			axeXYZComboBox.setSelectedItem("X");
			durationTF.setText("0");
			timeComboBox.setSelectedItem(UnitOfTime.SECONDS);
			commentTF.setText("");
		});
		
		// The button spans two columns and four rows of the grid, between the two separators.
		kinematicElementSettingPanel.add(btnNewButton, "cell 1 5 2 4,growx");
		
		JSeparator separator2 = new JSeparator();
		kinematicElementSettingPanel.add(separator2, "cell 0 5 1 4,growx");

		JSeparator separator3 = new JSeparator();
		kinematicElementSettingPanel.add(separator3, "cell 3 5 4 4,growx");
		
		JPanel scenarioElementListTablePanel = new JPanel();
		final JScrollPane scrollPane = new JScrollPane();
		
		scenarioElementListTablePanel.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));		
		scenarioElementListTablePanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null), "Liste des Elements", TitledBorder.CENTER, TitledBorder.TOP, null, null));
		
		scenarioElementListTablePanel.add(scrollPane, "cell 0 0,grow");
		
		contentPane.add(scenarioElementListTablePanel, "cell 0 2,growx");

		//1- TABLE SETTINGS
		// create columns names
		Object[] columnNames = new Object[] {"N°","X Translation", "Y Translation", "Z Translation", "Valeur Angle", "Axe XYZ" ,"Durée", "Commentaire"};
		// Fills m_columnNames from the header array so each header text maps to its position, e.g.
		// "Durée" to 6.
		for (int i=0;i<columnNames.length;i++) {
			m_columnNames.put(columnNames[i].toString(), i);
		}

		// create table model
		m_model = new DefaultTableModel(null, columnNames) {
			// N° and Durée cells cannot be edited inline; ids come from the code and durations
			// from the right-click dialog.
			@Override
			public boolean isCellEditable(int rowIndex, int columnIndex) {
				if (columnIndex == m_columnNames.get("N°") || columnIndex == m_columnNames.get("Durée")) return false;
				else return true;
			}
			
			// Every cell change goes through here, including calls made by this class: inline
			// edits, renumbering after a delete and the duration dialog. The element at the same
			// row index is updated alongside the cell.
			@Override
			public void setValueAt(Object aValue, int row, int column) {
				//on récupère l'élément correspondant à la ligne modifiée
				My4DynKinematicElement my4DynKinematicElement = m_kinematic.m_kinematicElementList.get(row);
				
				// Among the eight columns, this branch covers Axe XYZ, Durée, Commentaire and N°;
				// the four numeric columns go to the else branch.
				if (column != m_columnNames.get("X Translation") && column != m_columnNames.get("Y Translation") && column != m_columnNames.get("Z Translation") && column != m_columnNames.get("Valeur Angle")) {//si ce n'est pas des donnees sur xyz de translation ni la rotation
					if(column==m_columnNames.get("Axe XYZ")) {
	
						// Only "X", "Y" or "Z" are stored; any other text shows an information
						// dialog and leaves both the cell and the element unchanged.
						String axis=(String) aValue;
						if(axis.equals("X")||axis.equals("Y")||axis.equals("Z")) {
							super.setValueAt(aValue, row, column);
							my4DynKinematicElement.setRotationAxisType((String) aValue);
						}
						else {
							JOptionPane jOptionPane = new JOptionPane();
							jOptionPane.showMessageDialog(My4DKinematicEditionPanel.this, "Erreur de Saisie:\n Veuillez entrer une des valeurs suivantes: \"X\" , \"Y\" , \"Z\" ",
									"Information",
									JOptionPane.INFORMATION_MESSAGE);
						}
					}
					else if(column == m_columnNames.get("Durée")) {
						
						// Cell only: the duration dialog sets the element's duration itself before
						// writing the formatted text here.
						super.setValueAt(aValue, row, column);
					}
						
					else if (column == m_columnNames.get("Commentaire")) {
						
						// The comment is stored both in the cell and in the element.
						super.setValueAt(aValue, row, column);
						my4DynKinematicElement.setComment((String) aValue);
					}
					
					
					else {
						// Only the N° column reaches this branch; renumbering after a delete
						// updates the cell while the element's id is set separately.
						super.setValueAt(aValue, row, column);
					}
				}
					


				else {
					// The cast holds because getColumnClass declares Double for these columns, so
					// the table's editor passes a Double. A NaN value leaves cell and element
					// unchanged.
					if(Double.isNaN((Double) aValue)) {
						return;
					}
					else {
						super.setValueAt(aValue, row, column);
					}
					
					double valDouble = (double) aValue;
					float valFloat = (float) valDouble;
					
					//modification de la trajectoire
					if (column == m_columnNames.get("X Translation")) {
						// Axes are remapped when written into the last trajectory point: X is
						// negated into x, Y goes to z and Z to y. Typing 2.5 in X Translation sets
						// x to -2.5.
						my4DynKinematicElement.getTrajectoryLastPoint().x = -valFloat;
						
					}
					if (column == m_columnNames.get("Y Translation")) {
						my4DynKinematicElement.getTrajectoryLastPoint().z = valFloat;
					}
					if (column == m_columnNames.get("Z Translation")) {
						my4DynKinematicElement.getTrajectoryLastPoint().y = valFloat;
					}
					if(column == m_columnNames.get("Valeur Angle") ) {
						// The table shows degrees, while the element stores radians; 90 becomes
						// about 1.5708.
						float angleValueRad =(float) (valFloat * Math.PI/180);
						my4DynKinematicElement.setAngleValue(angleValueRad);
						
					}
				}
			}
			};
		
		// Builds one row per existing element, in list order, so row indices match element indices
		// from the start.
		if (m_kinematic.getKinematicElementList().size() > 0) {
			//initialisation de la table si la cinématique n'est pas vide
			for (My4DynKinematicElement elt : m_kinematic.getKinematicElementList()) {
				My4DynKinematicElement kinematicElt = elt;
				//récuperer les coordonnées reelles de la translation sur x, y et z
				double xMotor = kinematicElt.getComponentLastTranslation().x;
				double yMotor = kinematicElt.getComponentLastTranslation().y;
				double zMotor = kinematicElt.getComponentLastTranslation().z;
				// Converts the stored motor translation back to real coordinates, the inverse
				// direction of the add button. The angle goes from radians to degrees, so π/2
				// shows as 90.
				Vectors.Vector3d vReal = RvTransformations.motorToRealVector(xMotor, yMotor, zMotor);
				
				String angleType = kinematicElt.getRotationAxisType();
				double angleValue = kinematicElt.getAngleValue();

				
				// Values are placed in the same order as the column names array.
				Object[] data = { kinematicElt.getId(), vReal.x, vReal.y, vReal.z, angleValue * 180 / Math.PI, angleType, RvMy4DHelper.getDurationSmartString(kinematicElt.getDuration()), kinematicElt.getComment() };
				m_model.addRow(data);
			}
		}
		
		// define table
		kinematicElementListTable = new JTable(m_model) {
			private static final long serialVersionUID = 1L;

			// These classes pick the table's editors and renderers; a Double column editor gives
			// Double values, which setValueAt casts.
			public Class getColumnClass(int column) {
				switch (column) {
				case 0:
					return Integer.class;// le numero de l'element
				case 1:
					return Double.class;// translation X
				case 2:
					return Double.class;// translation Y
				case 3:
					return Double.class;// translation Z
				case 4:
					return Double.class;// valeur de l'angle
				case 5:
					return String.class;// axe XYZ
				case 6:
					return String.class;// duree
				case 7:
					return String.class;// commentaire
				default:
					return String.class;
				}
			}
		};
		
		
		scrollPane.setViewportView(kinematicElementListTable);
		
		// Only right clicks are handled; left double clicks fall through to the table's normal
		// inline editing.
		kinematicElementListTable.addMouseListener( new MouseListener() {	
			
			@Override
			public void mouseClicked(MouseEvent e) {
			}

			@Override
			public void mousePressed(MouseEvent e) {
			Points.Point2f p = new Points.Point2f(e.getX(), e.getY());
			
			switch (e.getButton()) {
				case MouseEvent.BUTTON3 :
					{
					// The row and column come from the click point, so a right click acts on the
					// clicked cell; a click outside any cell does nothing.
					int row = kinematicElementListTable.rowAtPoint(e.getPoint());
					int column = kinematicElementListTable.columnAtPoint(e.getPoint());				
					if (row < 0 || column < 0) break;
					
					// Takes the element at the clicked row index, relying on the row and list
					// order being aligned.
					My4DynKinematicElement my4DynKinematicElement = m_kinematic.m_kinematicElementList.get(row);
					
					if (column == m_columnNames.get("N°")) {
						int result = -1;
						
						String msg = "Voulez-vous vraiment le supprimer?";
						result = JOptionPane.showConfirmDialog(My4DKinematicEditionPanel.this,
								msg,
								"Suppresion kinematic Element",
								JOptionPane.YES_NO_OPTION);
						// On yes, the row and the element are removed, and the remaining elements
						// are renumbered from zero. With three elements, deleting the second
						// leaves ids 0 and 1 named Elt0 and Elt1.
						if (result == JOptionPane.YES_OPTION) {
							m_model.removeRow(row);
							m_kinematic.removeKinematicElement(my4DynKinematicElement);
							int idCpt = 0;
							for (My4DynKinematicElement kinematicElt : m_kinematic.getKinematicElementList()) {
								kinematicElt.setId(idCpt);
								kinematicElt.setName("Elt"+idCpt);
								// This goes through the overridden model's N° branch, which only
								// updates the cell.
								m_model.setValueAt(idCpt, idCpt, 0);
								idCpt++;
							}
						}
					}
					else if (column == m_columnNames.get("Durée")) {
						//creation d'une nouvelle fenetre pour modifier la duree du point
						JFrame frame = new JFrame("Modification Durée");
						JPanel panel =  new JPanel();
						
						JPanel mainPanel = new JPanel();
						panel.add(mainPanel,"cell 0 0,grow");
						mainPanel.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));		
						mainPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null), "Paramètres Durée", TitledBorder.CENTER, TitledBorder.TOP, null, null));
						
						JLabel durationLabel = new JLabel("Durée:");
						mainPanel.add(durationLabel, "cell 0 0,growx");
						
						long duration = my4DynKinematicElement.getDuration();
						UnitOfTime timeUnit = RvMy4DHelper.getDurationUnit(duration);
						// Shows the stored duration in the unit chosen by getDurationUnit:
						// duration divided by the size of one such unit in default units. If one
						// unit converts to 1000, a duration of 2500 shows as 2.5.
						double time = duration / UnitOfTime.ConvertToDefault(1, timeUnit);
						
						JTextField durationTF = new JTextField();
						durationTF.setText(""+time);
						durationTF.setColumns(10);
						mainPanel.add(durationTF, "cell 1 0,growx");
						
		
						JComboBox timeComboBox = new JComboBox(UnitOfTime.values());
						timeComboBox.setSelectedItem(timeUnit);
						mainPanel.add(timeComboBox, "flowx,cell 2 0,growx");
						
						// Initialiser replaces the duration, Ajouter adds the typed value and
						// Enlever subtracts it.
						String[] actionName = {"Initialiser", "Ajouter", "Enlever"};
						JComboBox actionComboBox = new JComboBox(actionName);
						mainPanel.add(actionComboBox, "flowx,cell 3 0,growx");
						
						JPanel footerPanel =  new JPanel();;
						panel.add(footerPanel, "cell 0 1,alignx right,growy");
						
						JButton okButton = new JButton("OK");						
						okButton.addActionListener(okEvent -> {
							double typedTime = Double.parseDouble(durationTF.getText());
							UnitOfTime typedTimeUnit = (UnitOfTime) timeComboBox.getSelectedItem();
							// The typed value is converted to default units and truncated to a
							// long.
							long durationTyped = (long) UnitOfTime.ConvertToDefault(typedTime, typedTimeUnit);
							
							String selectedAction = (String) actionComboBox.getSelectedItem();
							
							long durationToSet = 0;
							// Ajouter and Enlever start from the element's current duration; with
							// 5000 stored, Enlever with 2000 sets 3000.
							if (selectedAction.equals("Initialiser")) durationToSet = durationTyped;
							else if (selectedAction.equals("Ajouter")) durationToSet = my4DynKinematicElement.getDuration()+durationTyped;
							else if (selectedAction.equals("Enlever")) durationToSet = my4DynKinematicElement.getDuration()-durationTyped;
					
							my4DynKinematicElement.setDuration(durationToSet);
							// Writes the formatted text through the model's Durée branch, which
							// only updates the cell, then hides the dialog.
							m_model.setValueAt(RvMy4DHelper.getDurationSmartString(durationToSet), row, column);
							frame.setVisible(false);
						});
	
						footerPanel.setLayout(new MigLayout("", "[89px][89px]", "[23px]"));
						footerPanel.add(okButton, "cell 0 0,growx,aligny top");
						
						JButton cancelButton = new JButton("ANNULER");
						cancelButton.addActionListener(cancelEvent -> {
							frame.setVisible(false);
						});
						
						footerPanel.add(cancelButton, "cell 0 0,growx,aligny top");						
						
						// The title-bar close disposes the dialog; OK and ANNULER only hide it.
						frame.setAlwaysOnTop(true);
						frame.setBounds(100, 100, 450, 200);								
						frame.add(panel);
						frame.setLocationRelativeTo(null);
						frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
						frame.setVisible(true);
									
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
		
		JPanel footerPanel =  new JPanel();;
		contentPane.add(footerPanel, "cell 0 3,alignx right,growy");

		JButton okButton = new JButton((kinematic==null? "Créer la cinématique" : "Modifier la cinématique"));
		
		// Handles creation and modification, chosen by whether the constructor argument was null.
		okButton.addActionListener(e -> {
			if (m_kinematic.getKinematicElementList().size() == 0) {
				String msg = "La liste des éléments est vide. Etes-vous sur de vouloir " + (kinematic==null? "Créer " : "Modifier ") + "la cinématique?";
				int result = JOptionPane.showConfirmDialog(
						this,
						msg,
						(kinematic==null? "Création " : "Modification ") + "cinématique vide",
						JOptionPane.YES_NO_OPTION);
				// Only an explicit No aborts; closing the confirmation returns CLOSED_OPTION,
				// which continues.
				if (result == JOptionPane.NO_OPTION) return;
			}

			m_kinematic.setName(kinematicNameTF.getText());
			// The duration is compiled after every element change and before the kinematic is
			// handed to the planning.
			m_kinematic.compileKinematicDuration();
			
			if (kinematic==null) {
				// A new kinematic is only added when the planning's kinematic list is not null;
				// otherwise the frame hides without adding it.
				if (getKinematics() != null) my4DPlanning.addKinematic(m_kinematic); 
				}
			else
				m_my4DPlanning.updateKinematic(m_kinematic);
			
			setVisible(false);
		});
		

		footerPanel.setLayout(new MigLayout("", "[89px][89px]", "[23px]"));
		footerPanel.add(okButton, "cell 0 0,growx,aligny top");
		
		JButton cancelButton = new JButton("ANNULER");
		// Only hides the frame. Elements added, deleted or edited have already been written to
		// m_kinematic, so they stay on that object. Only the name, the duration compilation and
		// the add or update call are skipped.
		cancelButton.addActionListener(e -> {
			setVisible(false);
		});
		
		footerPanel.add(cancelButton, "cell 1 0,alignx left,aligny top");
						
		// Help button built from one icon for all four states; the help text comes from
		// getPopupDescription and is passed as the tooltip.
		String iconName = "";
		String iconPath = "";
		final int iconSize = 32;
		
		iconName = "infos.png"; 	iconPath = "PROGRAMDATA/RESOURCES/icons/";
		String iconStd = iconName;
		String iconSelected = iconName;
		String iconHovered = iconName;
		String iconSelectedHovered = iconName;
		String actionCmd = null;
		
		RvTranslation tooltip = new RvTranslation(null, getPopupDescription());
		// The button's action is empty; the text is only shown through its tooltip.
		Action action = new AbstractAction("") {
			@Override
			public void actionPerformed(ActionEvent evt) {					
			}
		};
		
		JButton m_helpButton = ButtonFeatures.createButton(null, iconStd, iconSelected, iconHovered, iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);					
		m_helpButton.setSelected(false);
		footerPanel.add(m_helpButton, "cell 2 0,alignx left,aligny top");		
	}
	
	/**
	 * Builds the HTML help text that explains the right-click and double-click actions handled in
	 * the constructor. It must be kept in step with those handlers.
	 */
	public String getPopupDescription() {	
	String title = "Aide";
	String content = "<HTML>";
 
	content += "  <BODY>";
	
	// The title is a fixed non-null string, so the heading is always included.
	if (title != null) {
		content += "<H2><font color=\"black\">" + title + "</H2></font>";
	}

	content += "<p>Pour supprimer un élément:</p>";
	content += "<p>- Clic Droit sur le n° de l'élément.</p>";
	content += "<p></p>";
	content += "<p>Pour modifier les paramètres \"(X,Y,Z,Valeur Angle, Commentaire)\"  "
			+ "d'un élément ajouté:</p>";
	content += "<p>- Double Clic Gauche sur la cellule concernée.</p>";
	content += "<p>- Modifier la valeur.</p>";
	content += "<p>- Valider avec \"Entrée\".</p>";
	content += "<p></p>";
	content += "<p>Pour modifier le paramètre \"Axe XYZ\" d'un élément ajouté:</p>";
	content += "<p>- Double Clic Gauche sur la cellule concernée.</p>";
	content += "<p>- Modifier la valeur (valeur acceptée: \"X\", \"Y\", \"Z\").</p>";
	content += "<p>- Valider avec \"Entrée\".</p>";
	content += "<p></p>";
	content += "<p>Pour modifier le paramètre \"durée\" d'un élément ajouté:</p>";
	content += "<p>- Clic Droit sur la cellule concernée.</p>";
	content += "<p>- Une fenêtre de modification de la durée s'ouvre.</p>";
	content += "<p>- Modifier la durée.</p>";
	content += "<p>- Choisir l'option (\"initialiser\": permet d'initialiser la durée avec la valeur entrée</p>";
	content += "<p>\"Ajouter\": permet d'ajouter la valeur entrée à la durée actuelle,</p>";
	content += "<p>\"Enlever\": permet de retirer la valeur entrée à la durée actuelle).</p>";
	content += "<p>- Appuyer sur \"OK\".</p>";
	content += "<p></p>";
	

	content += "  </BODY>";
	content += "</HTML>";
	return content;
}
	

	@Override
	public boolean consumeKeyEvent(KeyEvent e) {
		// Returns true for every key code; the VK_CONTROL case gives the same result as the
		// default.
		switch (e.getKeyCode()) {
		case KeyEvent.VK_CONTROL : return true;
		
		default: return true;
		}
	}

	/**
	 * The five MouseListener callbacks below have no effect.
	 */
	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
		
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


}

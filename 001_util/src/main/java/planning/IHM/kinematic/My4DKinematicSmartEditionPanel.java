/*
 * Builds a Swing frame for creating or editing a kinematic, which is an ordered list of movement
 * steps recorded from transformable scene items. The user picks an item and moves it in the views.
 * Each press of "Ajouter un déplacement" records the translation and one-axis rotation since the
 * previous press, using the baseline held in transLast and anglesLast, plus a duration and
 * comment, and appends a matching table row. Choosing an item in the combo box resets that
 * baseline to the item's current pose. OK names and compiles the kinematic and adds it to, or
 * updates it in, the planning; OK and ANNULER both restore every item from properties captured at
 * construction and then hide the frame.
 */
package planning.IHM.kinematic;

import algo.IRvElement4D;

import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.site.RvTransformations;

import event.RvContextMenuEvent;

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
import javax.swing.JComboBox;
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

import net.miginfocom.swing.MigLayout;

import planning.RvMy4DModule;
import planning.RvMy4DPlanning;
import planning.helper.RvMy4DHelper;
import planning.my4DElement.kinematics.My4DynKinematic;
import planning.my4DElement.kinematics.My4DynKinematicElement;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.geom.RvMatrixTransformation;
import util.orga.RvConfigurationManager;
import util.units.UnitOfTime;

import view.gen.IEventConsumer;

/**
 * Registered as a keyboard consumer with the planning's app state only while the window has focus;
 * its own MouseListener methods are empty, and the table gets a separate anonymous listener.
 */
public class My4DKinematicSmartEditionPanel extends JFrame implements IEventConsumer.KeyboardOnly, MouseListener {

	private JPanel contentPane;
	private JTextField durationTextField;
	private JTable kinematicListTable;

	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {

			}
		});
	}
	private RvMy4DPlanning m_my4DPlanning = null;
	private DefaultTableModel m_model;

	public RvMy4DPlanning getMy4DPlanning() {
		return m_my4DPlanning;
	}

	public void setMy4DPlanning(RvMy4DPlanning my4DPlanning) {
		this.m_my4DPlanning = my4DPlanning;
	}

	/**
	 * Transformable items from the planning, or null when no planning was given; it drives the
	 * combo box contents and resetAnimatedObjectPosition.
	 */
	private List<IRvElement4D> m_transformableItems;

	/**
	 * Baseline pose of the previous step: the translation column (m03, m13, m23) of the item's
	 * matrix and the three angles from getAngles. Both start at zero, so a step added before any
	 * combo selection is measured from the origin; e.g. an item at (2, 0, 1) then gives a step of
	 * (2, 0, 1).
	 */
	private Vectors.Vector3f transLast = new Vectors.Vector3f();
	private double[] anglesLast = new double[3];

	/**
	 * Maps each item name to its item; when two items share a name, the later one wins here while
	 * both names still appear in the combo box.
	 */
	private HashMap<String, IRvElement4D> m_transformableItemHashMap = new HashMap<>();

	public HashMap<String, IRvElement4D> getTransformableItemHashMap() {
		return m_transformableItemHashMap;
	}

	/**
	 * Snapshot of each item's properties taken at construction, keyed by name, which
	 * resetAnimatedObjectPosition uses to put items back.
	 */
	private HashMap<String, RvConfigurationManager> m_keepItemProperties = new HashMap<>();

	/**
	 * Nothing in this class fills this map; the column-2 menu action falls back to m_kinematic
	 * when no entry matches the cell text.
	 */
	private HashMap<String, My4DynKinematic> m_kinematicHashMap = new HashMap<>();
	private JTextField commentTextField;

	public HashMap<String, My4DynKinematic> getKinematicHashMap() {
		return m_kinematicHashMap;
	}

	/**
	 * Both this getter and getKinematics return the planning's kinematic list.
	 */
	public List<My4DynKinematic> getkinematicList() {
		return m_my4DPlanning.getKinematics();
	}

	/**
	 * The kinematic being built or edited; every added step and the OK action work on this
	 * instance.
	 */
	My4DynKinematic m_kinematic = null;

	public List<My4DynKinematic> getKinematics() {
		return m_my4DPlanning.getKinematics();
	}

	/**
	 * Create the frame.
	 */
	public My4DKinematicSmartEditionPanel(RvMy4DPlanning my4DPlanning , My4DynKinematic kinematic) {
		setTitle("Créer une cinématique");
		m_my4DPlanning = my4DPlanning;
		// The constructor argument is kept separately: the OK handler tests that original value,
		// so a null argument means add and a non-null one means update.
		m_kinematic = kinematic;
		// A null kinematic asks the planning for a new one, so this path needs a non-null
		// planning.
		if (m_kinematic == null)
			m_kinematic = m_my4DPlanning.createNewKinematic();

		setAlwaysOnTop(true);
		setBounds(100, 100, 450, 300);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		contentPane.setLayout(new MigLayout("", "[grow]", "[][grow][grow]"));

		// Pushing on focus gain and removing on focus loss means consumeKeyEvent only receives
		// keys while this frame is the focused window.
		this.addWindowFocusListener(new WindowFocusListener() {

			public void windowLostFocus(WindowEvent e) {
				my4DPlanning.getAppState().removeConsumer(My4DKinematicSmartEditionPanel.this);
			}

			public void windowGainedFocus(WindowEvent e) {
				my4DPlanning.getAppState().pushConsumer(My4DKinematicSmartEditionPanel.this);
			}
		});

		JPanel panel = new JPanel();
		contentPane.add(panel, "cell 0 0,grow");
		panel.setLayout(new MigLayout("", "[][grow]", "[]"));

		// Creation d'une cinématique lié a un objet 

		m_transformableItems = null;
		// gets animated object list
		if (m_my4DPlanning != null)
			m_transformableItems = m_my4DPlanning.getTransformableItemList();


		JLabel kinematicNameLabel = new JLabel("Nom de la cinématique:");
		panel.add(kinematicNameLabel, "cell 0 0,growx");

		JTextField kinematicNameTF = new JTextField();
		kinematicNameTF.setText(m_kinematic.getName());
		kinematicNameTF.setColumns(10);
		panel.add(kinematicNameTF, "cell 1 0,growx");


		// threat animated objects into planning object
		String[] transformableItemName = null;

		// One pass fills the name array in list order, the name-to-item map and the property
		// snapshot, so all three share the same names.
		if (m_transformableItems != null) {
			transformableItemName = new String[m_transformableItems.size()];

			for (int i = 0; i < m_transformableItems.size(); i++) {

				IRvElement4D transformableItem = m_transformableItems.get(i);
				transformableItemName[i] = transformableItem.name();
				m_transformableItemHashMap.put(transformableItem.name(), transformableItem);
				m_keepItemProperties.put(transformableItem.name(), transformableItem.getCurrentProperties());
			}
		}
		
		
		JComboBox volumeNameComboBox;

		// With no items the combo box is created empty.
		if (transformableItemName != null && transformableItemName.length > 0) {
			volumeNameComboBox = new JComboBox(transformableItemName);
		}else {
			volumeNameComboBox = new JComboBox();
		}

		// Selecting an item moves the baseline to that item's current pose, so the next step is
		// measured from where the item was when it was chosen. For groups the helper writes
		// transLast in place and returns the angles; for other items both come from the
		// local-to-world matrix.
		volumeNameComboBox.addActionListener(e -> {

			// get the selected volume object
			String volumeSelected = (String) volumeNameComboBox.getSelectedItem();
			IRvElement4D selectedItem = m_transformableItemHashMap.get(volumeSelected);

			Matrices.Mat4f mtx= null;

			// get volume transformation matrix
			if (selectedItem instanceof RvDEItemGroup) {
				anglesLast = getRvDEItemGroupTransformationMatrixInfo_NOT_WORKING_ON_GROUP(selectedItem,transLast);
			}else {
				mtx = selectedItem.getLocalToWorldTransformationMatrix();
				transLast.set(mtx.m03, mtx.m13, mtx.m23);
				anglesLast = RvMatrixTransformation.getAngles(new Matrices.Mat4d(mtx));
			}

		});
		
		JLabel volumeLabel = new JLabel("Objet:");
		panel.add(volumeLabel, "cell 0 1,growx");

		panel.add(volumeNameComboBox, "flowx,cell 1 1,growx");

		JButton objectVisualizationButton = new JButton("Localiser");
		objectVisualizationButton.addActionListener(e -> {

			// get the selected volume object
			String volumeSelected = (String) volumeNameComboBox.getSelectedItem();
			IRvElement4D selectedItem = m_transformableItemHashMap.get(volumeSelected);

			// localize selected object on the views
			RvMy4DModule.locateAnimatedObjectOnViews(selectedItem);

		});
		panel.add(objectVisualizationButton, "flowx,cell 2 1,growx");

		JButton getObjectPositionInfoButton = new JButton("Info Position");
		// Opens a separate window showing the selected item's current translation and angles.
		getObjectPositionInfoButton.addActionListener(e -> {
			getObjectPositionInfo_NOT_WORKING_ON_GROUP(volumeNameComboBox);
		});
		panel.add(getObjectPositionInfoButton, "flowx,cell 2 1,growx");

		JLabel axeXYZLabel = new JLabel("Axe XYZ:");
		panel.add(axeXYZLabel, "cell 0 2,growx");

		// fill X Y Z values in comboBox
		String[] axeXYZName = { "X", "Y", "Z" };
		// The chosen axis decides which single angle component a step records.
		JComboBox axeXYZComboBox = new JComboBox(axeXYZName);
		panel.add(axeXYZComboBox, "cell 1 2,growx");

		JLabel durationTextLbl = new JLabel("Durée:");
		panel.add(durationTextLbl, "cell 0 3,growx");

		durationTextField = new JTextField();
		panel.add(durationTextField, "cell 1 3,growx");
		durationTextField.setColumns(10);
		// Starts at "0"; a non-numeric entry makes Double.parseDouble throw when a step is added,
		// so no element or row is created.
		durationTextField.setText("0");


		// time unit comBox

		JComboBox timeComboBox = new JComboBox(UnitOfTime.values());
		panel.add(timeComboBox, "flowx,cell 2 3,growx");

		JLabel commentTextLbl = new JLabel("Commentaire:");
		panel.add(commentTextLbl, "cell 0 4");

		commentTextField = new JTextField();
		panel.add(commentTextField, "cell 1 4");
		commentTextField.setColumns(10);

		// add kinematic Element to the cinematic
		JButton btnNewButton = new JButton("Ajouter un déplacement");
		// The new element id is the current row count, so ids follow row order from 0; with two
		// rows present the next id is 2.
		btnNewButton.addActionListener(e -> {

			int id = m_model.getRowCount();
			// get the selected volume object
			String volumeSelected = (String) volumeNameComboBox.getSelectedItem();
			IRvElement4D selectedItem = m_transformableItemHashMap.get(volumeSelected);
			// get volume transformation matrix

			Matrices.Mat4f mtx = null;
			double[] angles = new double[3];
			Vectors.Vector3f trans = new Vectors.Vector3f() ;
			
			// Same pose extraction as the combo listener, but into fresh locals so the baseline
			// stays unchanged until the row has been added.
			if (selectedItem instanceof RvDEItemGroup) {
				angles = getRvDEItemGroupTransformationMatrixInfo_NOT_WORKING_ON_GROUP(selectedItem,trans);
			}else {
				 mtx = selectedItem.getLocalToWorldTransformationMatrix();
				trans.set(mtx.m03, mtx.m13, mtx.m23);
				angles = RvMatrixTransformation.getAngles(new Matrices.Mat4d(mtx));
			}
			
			
			

			double durationEntered = Double.parseDouble(durationTextField.getText());
			UnitOfTime timeUnit = (UnitOfTime) timeComboBox.getSelectedItem();
			// Converts the entered value to the default time unit, then truncates it to a whole
			// long.
			long duration = (long) UnitOfTime.ConvertToDefault(durationEntered, timeUnit);

			String comment = commentTextField.getText();

			String axeXYZ =  (String) axeXYZComboBox.getSelectedItem();

			float angleValue = 0;
			float angleValueDiff = 0;

			// The comparison ignores case; X reads angles[0], Z reads angles[1] and Y reads
			// angles[2]. The stored difference is in radians: a last angle of 0 and a current
			// angle of π/2 give π/2, which the table shows as 90.
			if (axeXYZ.equalsIgnoreCase("X")) {
				angleValue = (float) angles[0] ;
				angleValueDiff = (float) (angleValue - anglesLast[0]);
			}
			else if(axeXYZ.equalsIgnoreCase("Z")) {
				angleValue = (float) angles[1] ;
				angleValueDiff = (float) (angleValue - anglesLast[1]);
			}
			else if (axeXYZ.equalsIgnoreCase("Y")) {
				angleValue = (float) angles[2] ;
				angleValueDiff = (float) (angleValue - anglesLast[2]);
			}

			Vectors.Vector3f diffVect = new Vectors.Vector3f();
			// Component-wise translation since the previous step; from a baseline (1, 0, 0) to a
			// position (3, 2, 0) this gives (2, 2, 0).
			diffVect.set(trans.x - transLast.x, trans.y-  transLast.y, trans.z-  transLast.z);

			// add Element to kinematic list

			My4DynKinematicElement addedElt = m_kinematic.addKinematicElementKeepPivotUnchanged(id, diffVect, angleValueDiff,axeXYZ,duration, comment);

			// update tableView with the added kinematic element
			double xMotor = addedElt.getComponentLastTranslation().x;
			// The table shows the element's own last translation converted by motorToRealVector,
			// not diffVect directly, so the row reflects what the kinematic stored.
			double yMotor = addedElt.getComponentLastTranslation().y;
			double zMotor =  addedElt.getComponentLastTranslation().z;
			Vectors.Vector3d vReal = RvTransformations.motorToRealVector(xMotor, yMotor, zMotor);

			// The values follow the columnNames order: id, real X/Y/Z, angle in degrees, axis,
			// formatted duration, comment.
			Object[] rowData = { id, vReal.x, vReal.y, vReal.z, (angleValueDiff*180/Math.PI), axeXYZ,RvMy4DHelper.getDurationSmartString(duration),comment };

			// After the row is added, the baseline moves to this press's pose and anglesLast takes
			// this press's array, so each step is relative to the one before it.
			m_model.addRow(rowData);



			// keep movement preceding pos and angles
			transLast.set(trans);
			anglesLast = angles;


		});

		panel.add(btnNewButton, "cell 0 5,growx");

		JScrollPane scrollPane = new JScrollPane();
		contentPane.add(scrollPane, "cell 0 1,grow");

		// display kinematics in the tableView

		Object[] columnNames = { "N°", "X_Translation", "Y_Translation", "Z_Translation", "Valeur Angle", "Angle XYZ" , "Durée", "Commentaire" };

		// The add-button lambda reads m_model only when clicked, which is after this assignment.
		// Cells are read-only, so rows change only through addRow.
		m_model =  new DefaultTableModel(null,columnNames){

			@Override
			public boolean isCellEditable(int rowIndex, int columnIndex) {
				return false;
			}
		};

		// give the moving item pose in the table view

		if (m_kinematic.getKinematicElementList().size() > 0) {

			// Existing elements are listed as My4DKinematicEditionPanel lists them: the real
			// translation and the angle in degrees.
			for (My4DynKinematicElement elt : m_kinematic.getKinematicElementList()) {
				My4DynKinematicElement kinematicElt = elt;
				double xMotor = kinematicElt.getComponentLastTranslation().x;
				double yMotor = kinematicElt.getComponentLastTranslation().y;
				double zMotor =  kinematicElt.getComponentLastTranslation().z;
				Vectors.Vector3d vReal = RvTransformations.motorToRealVector(xMotor, yMotor, zMotor);
				double angleValue = kinematicElt.getAngleValue();
				String angleXYZ = kinematicElt.getRotationAxisType();
				double duration  = kinematicElt.getDuration();
				String comment = kinematicElt.getComment();

				Object[] data = { kinematicElt.getId(), vReal.x, vReal.y, vReal.z, angleValue * 180 / Math.PI, angleXYZ, RvMy4DHelper.getDurationSmartString(kinematicElt.getDuration()), kinematicElt.getComment() };
				m_model.addRow(data);

			}
		}

		// The column classes let the table render the id as an Integer and the three translations
		// and the angle as Doubles.
		kinematicListTable = new JTable(m_model) {

			private static final long serialVersionUID = 1L;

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

		scrollPane.setViewportView(kinematicListTable);

		kinematicListTable.addMouseListener(new MouseListener() {

			@Override
			public void mouseReleased(MouseEvent e) {

			}

			// Only the right button (BUTTON3) is handled. Row and column come from the table's
			// current selection, not from the click point, and with no selected row nothing
			// happens.
			@Override
			public void mousePressed(MouseEvent e) {

				Points.Point2f mousePosition = new Points.Point2f(e.getX(), e.getY());

				switch (e.getButton()) {

				case MouseEvent.BUTTON3:

					int row = kinematicListTable.getSelectedRow();

					int column = kinematicListTable.getSelectedColumn();
					if (row < 0)
						break;

					// Column 0 opens the context menu of the edited kinematic. Column 1 treats the
					// cell text as an item name and stops if no item matches. Column 2 opens a
					// visualization panel.
					if (column == 0 ) {

						// the menu of the edited kinematic, whose elements the rows are

						RvContextMenuEvent ev = new RvContextMenuEvent(
								kinematicListTable,
								m_kinematic,
								(int) mousePosition.x,
								(int) mousePosition.y);
						ev.showPopupMenu();





					}else if (column == 1) {

						String transformableItemSelected = String.valueOf(kinematicListTable.getValueAt(row, column));
						IRvElement4D transformableItem = m_transformableItemHashMap.get(transformableItemSelected);
						if (transformableItem == null)
							break;

						RvContextMenuEvent ev = new RvContextMenuEvent(
								kinematicListTable,
								transformableItem,
								(int) mousePosition.x,
								(int) mousePosition.y);
						ev.showPopupMenu();



					}else if (column == 2) {
						String kinematicSelected = String.valueOf(kinematicListTable.getValueAt(row, column));
						// With no entry for the cell text, the panel shows the edited kinematic.
						My4DynKinematic kinematic = m_kinematicHashMap.getOrDefault(kinematicSelected, m_kinematic);
						My4DKinematicVisualizationPanel panel = new My4DKinematicVisualizationPanel(m_my4DPlanning, kinematic);
						panel.setVisible(true);

					}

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

		JPanel panel_1 = new JPanel();
		contentPane.add(panel_1, "cell 0 2,alignx right,growy");

		JButton okBtn = new JButton("OK");
		// The name and the compiled duration are set before the kinematic reaches the planning, so
		// addKinematic and updateKinematic receive the finished state. A new kinematic is added
		// only when getKinematics returns a list.
		okBtn.addActionListener(e -> {

			// update kinematic name from the TextField
			m_kinematic.setName(kinematicNameTF.getText());

			// compile kinematic duration
			m_kinematic.compileKinematicDuration();


			 if (kinematic == null) {
					if (getKinematics() != null)
						my4DPlanning.addKinematic(m_kinematic); // add a new kinematic in planning
				}else {
					m_my4DPlanning.updateKinematic(m_kinematic); // update kinematic
				}
			
			// reset animated object to its first location
			resetAnimatedObjectPosition();
			setVisible(false);
		});

		panel_1.setLayout(new MigLayout("", "[89px][89px]", "[23px]"));

		panel_1.add(okBtn, "cell 0 0,growx,aligny top");

		JButton cancelBtn = new JButton("ANNULER");
		// Steps already added stay on m_kinematic; cancelling skips only the rename, compile and
		// the planning add/update.
		cancelBtn.addActionListener(e -> {

			resetAnimatedObjectPosition();
			setVisible(false);

		});
		panel_1.add(cancelBtn, "cell 1 0,alignx left,aligny top");


	}
	
	
	/**
	 * For a group, the translation comes from the group's own getTransformationMatrix, while the
	 * angles come from the local-to-world matrix of getFirstFoundRelatedItem. The translation is
	 * written into the caller's trans vector, and the angles are returned.
	 */
	private  double[]  getRvDEItemGroupTransformationMatrixInfo_NOT_WORKING_ON_GROUP(IRvElement4D transformableItem, Vectors.Vector3f trans) {
		double[]  angles = null;
		
		RvDEItemGroup rvDEItemGroup = (RvDEItemGroup)transformableItem;
		RvDEItem rvDEItem = rvDEItemGroup.getFirstFoundRelatedItem();
		
		Matrices.Mat4f transformMatrixChild = rvDEItem.getLocalToWorldTransformationMatrix();		
		Matrices.Mat4f mtx = transformableItem.getTransformationMatrix();
		trans.set(mtx.m03, mtx.m13, mtx.m23);
		angles = RvMatrixTransformation.getAngles(new Matrices.Mat4d(transformMatrixChild));
		return angles;
	}
	
	/**
	 * Unlike the add and combo handlers, non-group items here read getTransformationMatrix rather
	 * than getLocalToWorldTransformationMatrix. The translation is converted to real units before
	 * display.
	 */
	private void getObjectPositionInfo_NOT_WORKING_ON_GROUP(JComboBox volumeNameComboBox) {
		// get the selected volume object
		
		String volumeSelected = (String) volumeNameComboBox.getSelectedItem();			
			IRvElement4D transformableItem = m_transformableItemHashMap.get(volumeSelected);
		
			
			
			Matrices.Mat4f mtx = null;
			double[]  angles = new double[3];
			Vectors.Vector3f trans = new Vectors.Vector3f();
			
			// get volume transformation matrix
			if (transformableItem instanceof RvDEItemGroup) {
				angles = getRvDEItemGroupTransformationMatrixInfo_NOT_WORKING_ON_GROUP(transformableItem, trans);
			}else {
				 mtx = transformableItem.getTransformationMatrix();
				trans.set(mtx.m03, mtx.m13, mtx.m23);
				angles = RvMatrixTransformation.getAngles(new Matrices.Mat4d(mtx));
			}
			
			
			Vectors.Vector3d vTranslationReel = RvTransformations.motorToRealVector(
					(double) trans.x,
					(double) trans.y,
					(double) trans.z);
			
			
			// create Frame
			JFrame frame = new JFrame ("Info Position");
			// Every click builds a new window, and DISPOSE_ON_CLOSE frees each one when it is
			// closed.
			frame.setDefaultCloseOperation (JFrame.DISPOSE_ON_CLOSE);
			frame.getContentPane().setLayout(new MigLayout("", "[grow]", "[][grow][grow]"));

			
			// create Panel containing data
			
			JPanel objectPositionInfoPanel = new JPanel();
			objectPositionInfoPanel.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));
			objectPositionInfoPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null), "Info Position", TitledBorder.CENTER, TitledBorder.TOP, null, null));
			frame.getContentPane().add(objectPositionInfoPanel,"cell 0 0,growx");
			
			// X Y Z Translation
			JLabel xTranslationLabel = new JLabel("Translation (X,Y,Z):");
			objectPositionInfoPanel.add(xTranslationLabel, "cell 0 0,growx");

			JTextField xTranslationTF = new JTextField();
			xTranslationTF.setText(RvMy4DHelper.castInMillimiters(vTranslationReel.x)+"");
			xTranslationTF.setColumns(10);
			objectPositionInfoPanel.add(xTranslationTF, "cell 1 0,growx");

			JTextField yTranslationTF = new JTextField();
			yTranslationTF.setText(RvMy4DHelper.castInMillimiters(vTranslationReel.y)+"");
			yTranslationTF.setColumns(10);
			objectPositionInfoPanel.add(yTranslationTF, "cell 2 0,growx");

			JTextField zTranslationTF = new JTextField();
			zTranslationTF.setText(RvMy4DHelper.castInMillimiters(vTranslationReel.z)+"");
			zTranslationTF.setColumns(10);
			objectPositionInfoPanel.add(zTranslationTF, "cell 3 0,growx");
			
			
			// X Y Z Angle
			JLabel xAngleLabel = new JLabel("Angle (X,Y,Z):");
			objectPositionInfoPanel.add(xAngleLabel, "cell 0 1,growx");
			
			JTextField xAngleTF = new JTextField();
			// Angles are shown in degrees, radians × 180/π, and formatted through the same
			// castInMillimiters helper as the translations.
			xAngleTF.setText(RvMy4DHelper.castInMillimiters(angles[0]*180/Math.PI)+"");
			xAngleTF.setColumns(10);
			objectPositionInfoPanel.add(xAngleTF, "cell 1 1,growx");

			JTextField yAngleTF = new JTextField();
			yAngleTF.setText(RvMy4DHelper.castInMillimiters(angles[1]*180/Math.PI)+"");
			yAngleTF.setColumns(10);
			objectPositionInfoPanel.add(yAngleTF, "cell 2 1,growx");

			JTextField zAngleTF = new JTextField();
			zAngleTF.setText(RvMy4DHelper.castInMillimiters(angles[2]*180/Math.PI)+"");
			zAngleTF.setColumns(10);
			objectPositionInfoPanel.add(zAngleTF, "cell 3 1,growx");
			
			frame.pack ();
			frame.setVisible (true);
	}

	/**
	 * Each item gets an identity relative transform applied with its snapshot properties, which is
	 * how it returns to its state at construction.
	 */
	private void resetAnimatedObjectPosition() {
		for (int i =0; i < m_transformableItems.size(); i++) {

			IRvElement4D transformableItem = m_transformableItems.get(i);
			
			RvConfigurationManager properties = m_keepItemProperties.get(transformableItem.name());

			Matrices.Mat4d mtx = new Matrices.Mat4d();
			mtx.setIdentity();
			transformableItem.applyRelativeTransform(mtx,properties, true,true, true);

		}
	}

	/**
	 * Every key, including Control, is reported as consumed while this frame is the registered
	 * consumer.
	 */
	@Override
	public boolean consumeKeyEvent(KeyEvent e) {

		switch (e.getKeyCode()) {
		case KeyEvent.VK_CONTROL:
			break;

		default:
			break;
		}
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

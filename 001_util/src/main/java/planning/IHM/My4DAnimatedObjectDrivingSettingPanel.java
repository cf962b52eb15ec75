/*
 * Dialog panel for configuring how an animated object is remotely driven within a scenario: its
 * initial position, its rotation pivot, per-axis translation and rotation capacities, and an
 * optional kinematic. The constructor saves the object's current properties, builds the three
 * bordered sections through the create* overrides, then fills them from the scenario element.
 * Positions are converted from the element's data coordinates to native ("real") coordinates for
 * display. The "Configurer" button reads the edited values back into the element and adds it to
 * the planning's remoted-object list if it is not already there. Both footer buttons close the
 * dialog by hiding it.
 */
package planning.IHM;

import algo.IRvElement4D;

import app.appstate.RvSelectionManager;
import app.deitem.RvPivot;
import app.site.RvSiteStructure;

import io.project.IRvProject;

import java.awt.Color;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

import planning.IHM.kinematic.My4DKinematicVisualizationPanel;
import planning.RvMy4DModule;
import planning.helper.AnimationCapacityParameter;
import planning.helper.AnimationStandardCapacity;
import planning.helper.DrivingSpecialCapacity;
import planning.helper.PivotMatrixEdition;
import planning.helper.RvMy4DHelper;
import planning.my4DElement.kinematics.My4DynKinematic;
import planning.my4DElement.scenario.My4DynScenarioElement;

import tuples.Matrices;
import tuples.Points;

import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

public class My4DAnimatedObjectDrivingSettingPanel extends My4DObjectVisualizationTimePanel{

	/**
	 * Declared here but not assigned anywhere in this class.
	 */
	private JPanel contentPane;

	/**
	 * Item the scenario element transforms; createTopOfMainPanel reads its name and transformation
	 * matrix, so it must be set before createPanels runs.
	 */
	IRvElement4D m_animatedObject = null;
	/**
	 * Properties captured before any editing; the "Localiser Position Originale" button passes
	 * them back with an identity transform to put the object where it was when the dialog opened.
	 */
	RvConfigurationManager m_propertieSaved = null;
	/**
	 * Scenario element being configured; the constructor reads from it and the OK button writes
	 * back into it.
	 */
	private My4DynScenarioElement m_remoteControlObject = null;
	/**
	 * Maps each kinematic name shown in the combo box to its kinematic. kinematicSelection fills
	 * it, and every combo and checkbox lookup goes through it, so two kinematics with the same
	 * name resolve to whichever was put last.
	 */
	private HashMap<String, My4DynKinematic> m_kinematicHashMap = new HashMap<>();
	

	/**
	 * Position in native coordinates, computed as the data-to-native matrix times a data-space
	 * matrix; its translation column (m03, m13, m23) seeds the position and pivot fields.
	 */
	private Matrices.Mat4f m_initialPosition_real=null; 
	/**
	 * One holder per axis, created by createMiddleOfMainPanel; the constructor loads them from the
	 * element's driving capacities and the OK button writes them back.
	 */
	private AnimationStandardCapacity m_translationX=null;
	private AnimationStandardCapacity m_translationY=null;
	private AnimationStandardCapacity m_translationZ=null;
	private AnimationStandardCapacity m_rotationX=null;
	private AnimationStandardCapacity m_rotationY=null;
	private AnimationStandardCapacity m_rotationZ=null;


	/**
	 * Kinematic controls built by kinematicSelection; its kinematic field holds the choice the OK
	 * button commits.
	 */
	private DrivingSpecialCapacity m_specialCapacity;
	private PivotMatrixEdition m_initialPosMatrixEdition;
	private PivotMatrixEdition m_pivotMatrixEdition;



	/**
	 * Remoted-object list fetched from the planning in the constructor; the OK button appends the
	 * element to it when the planning does not already hold the object.
	 */
	private List<My4DynScenarioElement> m_remotedObjects;
	/**
	 * Returns the live map, so callers see and affect the entries kinematicSelection adds.
	 */
	public HashMap<String, My4DynKinematic> getKinematicHashMap( ) {return m_kinematicHashMap;}

	public My4DAnimatedObjectDrivingSettingPanel(RvMy4DModule module,My4DynScenarioElement remoteControlObject) {
		// The null passed to the parent leaves any further setup to the steps below.
		super("Configuration Pilotage", module, null);
		
		m_remoteControlObject = remoteControlObject;
		// With no element there is nothing to show, so the panel is left empty apart from what the
		// parent built.
		if( m_remoteControlObject ==null) {
			return;
		}
		
		m_topOfMainPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null), "Paramètres de l'objet", TitledBorder.CENTER, TitledBorder.TOP, null, null));
		m_middleOfMainPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null), "Capacités de pilotage Standard", TitledBorder.CENTER, TitledBorder.TOP, null, null));
		m_bottomOfMainPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null), "Capacités de pilotage Spéciales", TitledBorder.CENTER, TitledBorder.TOP, null, null));

		m_animatedObject = m_remoteControlObject.getTransformableItem(); 
		// Returns after setting the borders but before building any content, leaving the sections
		// empty.
		if(m_animatedObject == null) {
			return;
		}
		m_remotedObjects = m_my4DPlanning.getRemotedObjects();

		
		
		// sauvegarde des anciennes proprie du site
		m_propertieSaved =m_animatedObject.getCurrentProperties();

		// Everything below writes into editors made by the create* overrides (position and pivot
		// fields, capacity holders, kinematic controls), so they must exist by this point.
		createPanels();
		
		Matrices.Mat4f initialPosition = m_remoteControlObject.getInitialPosition();
		RvSiteStructure siteStructure = RvSelectionManager.getActiveSiteStructure();
		IRvProject project = siteStructure.getProject();
		
		
		// Gestion de l'initial position
		if (initialPosition!=null) {
			{Rvlog.logger.error("Processing a suspicious matrix operation...");}
			// Replaces the value computed in createTopOfMainPanel with data-to-native times the
			// element's stored initial position, so the fields show native coordinates.
			Matrices.Mat4d mtxDataToNatif = IRvProject.getMatDataToNatif(project,true);
			m_initialPosition_real=new Matrices.Mat4f(mtxDataToNatif);
			// RVWIP : mettre une valeur cadenassement a ajouter ici
			m_initialPosition_real.mul(initialPosition);	
		}
		// With no stored initial position each field reads "0"; otherwise it shows the converted
		// translation after castInMillimiters.
		m_initialPosMatrixEdition.xTF.setText(initialPosition!=null? ""+RvMy4DHelper.castInMillimiters(m_initialPosition_real.m03) : "0");
		m_initialPosMatrixEdition.yTF.setText(initialPosition!=null? ""+RvMy4DHelper.castInMillimiters(m_initialPosition_real.m13) : "0");
		m_initialPosMatrixEdition.zTF.setText(initialPosition!=null? ""+RvMy4DHelper.castInMillimiters( m_initialPosition_real.m23) :"0");
		
		// Gestion center
		Points.Point3d relativePivotMotor= m_remoteControlObject.getRotationCenterInner();
		// The rotation centre is stored relative to the object in data coordinates; this converts
		// it to native coordinates.
		Points.Point3d relativePivotReel = project.getCopyDataToNatif(relativePivotMotor,true);
		// Pivot fields show the absolute pivot: base translation plus relative centre. For
		// example, with base x 1000 and relative x 250 the field is castInMillimiters(1250). With
		// no base matrix, only the relative part is used.
		m_pivotMatrixEdition.xTF.setText(""+ RvMy4DHelper.castInMillimiters((m_initialPosition_real!=null? m_initialPosition_real.m03 : 0) + relativePivotReel.x));
		m_pivotMatrixEdition.yTF.setText(""+RvMy4DHelper.castInMillimiters((m_initialPosition_real!=null? m_initialPosition_real.m13 : 0) + relativePivotReel.y));
		m_pivotMatrixEdition.zTF.setText(""+RvMy4DHelper.castInMillimiters((m_initialPosition_real!=null? m_initialPosition_real.m23 : 0) + relativePivotReel.z));
		
		
		// The label shows the offset from the centre. A non-negative value gets "+ " prepended, as
		// in "(centerX + 250)", while a negative value carries its own sign, as in "(centerX
		// -250)".
		m_pivotMatrixEdition.xRefereToCenterLabel.setText("(centerX "+ ((relativePivotReel.x>=0)? "+ ":"")+ RvMy4DHelper.castInMillimiters(relativePivotReel.x)+")");
		m_pivotMatrixEdition.yRefereToCenterLabel.setText("(centerY "+ ((relativePivotReel.y>=0)?"+ ":"")+ RvMy4DHelper.castInMillimiters(relativePivotReel.y)+")");
		m_pivotMatrixEdition.zRefereToCenterLabel.setText("(centerZ "+ ((relativePivotReel.z>=0)?"+ ":"")+ RvMy4DHelper.castInMillimiters(relativePivotReel.z)+")");

		
		// capacités drivings
		AnimationCapacityParameter translationXCapacity =  m_remoteControlObject.getDrivingCapacities().translationX;
		AnimationCapacityParameter translationYCapacity = m_remoteControlObject.getDrivingCapacities().translationY;
		AnimationCapacityParameter translationZCapacity = m_remoteControlObject.getDrivingCapacities().translationZ;
		
		AnimationCapacityParameter rotationXCapacity = m_remoteControlObject.getDrivingCapacities().rotationX;
		AnimationCapacityParameter rotationYCapacity = m_remoteControlObject.getDrivingCapacities().rotationY;
		AnimationCapacityParameter rotationZCapacity = m_remoteControlObject.getDrivingCapacities().rotationZ;
		
		// Copies each stored capacity into its UI holder (model to UI). The OK button uses
		// setAnimationCapacityParameter with the arguments reversed.
		RvMy4DHelper.setAnimationCapacityParameterOfIhm(translationXCapacity,m_translationX);
		RvMy4DHelper.setAnimationCapacityParameterOfIhm(translationYCapacity,m_translationY);
		RvMy4DHelper.setAnimationCapacityParameterOfIhm(translationZCapacity,m_translationZ);
		RvMy4DHelper.setAnimationCapacityParameterOfIhm(rotationXCapacity,m_rotationX);
		RvMy4DHelper.setAnimationCapacityParameterOfIhm(rotationYCapacity,m_rotationY);
		RvMy4DHelper.setAnimationCapacityParameterOfIhm(rotationZCapacity,m_rotationZ);
		
		// kinematique
		if(m_remoteControlObject.getKinematic() != null) {
			m_specialCapacity.kinematicCB.setSelected(true);
			m_specialCapacity.kinematic = m_remoteControlObject.getKinematic();
			m_specialCapacity.kinematicNameComboBox.setSelectedItem(m_remoteControlObject.getKinematic().getName());
			
			m_specialCapacity.kinematicCB.setEnabled(true);
			m_specialCapacity.kinematicNameComboBox.setEnabled(true);
			m_specialCapacity.visualizationButton.setEnabled(true);
		}
	}

	@Override
	protected void createTopOfMainPanel() {
		// Row 0 holds the label, the object name and the original-position button; the two
		// pivotMatrixEdition calls below add their rows from pos onward.
		JLabel objectNameLabel = new JLabel("Objet:");
		m_topOfMainPanel.add(objectNameLabel, "cell 0 0,growx");
		JLabel objectName = new JLabel(m_animatedObject.name());
		m_topOfMainPanel.add(objectName, "cell 1 0,growx");
		JButton objectVisualizationButton = new JButton("Localiser Position Originale");
		objectVisualizationButton.addActionListener(e->{
			Matrices.Mat4d mtx = new Matrices.Mat4d();
			mtx.setIdentity();
			// An identity relative transform combined with the saved properties returns the object
			// to its state when the dialog opened, before it is located on the views.
			m_animatedObject.applyRelativeTransform(mtx, m_propertieSaved, true,  true, true);
			RvMy4DModule.locateAnimatedObjectOnViews(m_animatedObject);
		});
		
		
		m_topOfMainPanel.add(objectVisualizationButton, "flowx,cell 2 0,growx");
		
		
		// Can be null, in which case m_initialPosition_real stays unset here and the editors get a
		// null matrix.
		Matrices.Mat4f transformMatrix = m_animatedObject.getTransformationMatrix();
		RvSiteStructure siteStructure = RvSelectionManager.getActiveSiteStructure();
		IRvProject project = siteStructure.getProject();

		
		// Mutable counter shared by both pivotMatrixEdition calls, so whatever the first call
		// advances carries into the second.
		AtomicInteger pos = new AtomicInteger(1);
		if(transformMatrix != null) {
			{Rvlog.logger.error("Processing a suspicious matrix operation...");}
			Matrices.Mat4d mtxDataToNatif = IRvProject.getMatDataToNatif(project,true);
			m_initialPosition_real=new Matrices.Mat4f(mtxDataToNatif);
			// RVWIP : mettre une valeur cadenassement a ajouter ici
			m_initialPosition_real.mul(transformMatrix);	
		}
		 // The last argument differs between the two editors: false here, true for the pivot
		 // editor.
		 m_initialPosMatrixEdition = RvMy4DHelper.pivotMatrixEdition(m_topOfMainPanel,"Position Initiale:","",m_initialPosition_real, pos, false);
		 m_initialPosMatrixEdition.addListener();
		 m_initialPosMatrixEdition.hasToBeVisible(true);
		 m_initialPosMatrixEdition.hasToBeEnable(true);
		 
		 	JButton initialPosVisualizationButton = new JButton("Localiser");
		 	initialPosVisualizationButton.addActionListener(e->{
				// Non-numeric text makes parseFloat throw, and the rest of the listener does not
				// run.
				float initialPosX_real = Float.parseFloat(m_initialPosMatrixEdition.xTF.getText());
				float initialPosY_real = Float.parseFloat(m_initialPosMatrixEdition.yTF.getText());
				float initialPosZ_real = Float.parseFloat(m_initialPosMatrixEdition.zTF.getText());
				
				// Converts the typed native coordinates back into data coordinates, the reverse of
				// the conversion used when filling the fields.
				Points.Point3d initialPosMotor = project.getNatifToData(initialPosX_real, initialPosY_real, initialPosZ_real,true);
				Matrices.Mat4f initialPos = new Matrices.Mat4f();
				initialPos.setIdentity();
				initialPos.m03 = (float) initialPosMotor.x;
				initialPos.m13 = (float) initialPosMotor.y;
				initialPos.m23 = (float) initialPosMotor.z;
				
				RvMy4DModule.locateAnimatedObjectOnViews(m_animatedObject);
			});
		 	m_topOfMainPanel.add(initialPosVisualizationButton, "flowx,cell 4 1,growx");
		
		
		 // Repeats the conversion above so the pivot editor is built from the same base matrix.
		 if(transformMatrix != null) {
				{Rvlog.logger.error("Processing a suspicious matrix operation...");}
				Matrices.Mat4d mtxDataToNatif = IRvProject.getMatDataToNatif(project,true);
				m_initialPosition_real=new Matrices.Mat4f(mtxDataToNatif);
				// RVWIP : mettre une valeur cadenassement a ajouter ici
				m_initialPosition_real.mul(transformMatrix);	
			}
		 // The "center" argument corresponds to the centerX/Y/Z reference labels the constructor
		 // fills in.
		 m_pivotMatrixEdition = RvMy4DHelper.pivotMatrixEdition(m_topOfMainPanel,"Pivot:","center",m_initialPosition_real, pos, true);
		 m_pivotMatrixEdition.addListener();
		 m_pivotMatrixEdition.hasToBeVisible(true);
		 m_pivotMatrixEdition.hasToBeEnable(true);
		 
		 // Links the two editors through PivotMatrixEdition, so edits to the initial position can
		 // involve the pivot editor.
		 m_initialPosMatrixEdition.setPivotLinked(m_pivotMatrixEdition);
		
	}

	@Override
	protected void createMiddleOfMainPanel() {
		// Column headers for the capacity rows: 3 for min, 4 for max, 5 for step.
		JLabel min = new JLabel("Min:");
		m_middleOfMainPanel.add(min, "cell 3 0,growx");
		
		JLabel max = new JLabel("Max:");
		m_middleOfMainPanel.add(max, "cell 4 0,growx");
		JLabel step = new JLabel("Pas:");
		m_middleOfMainPanel.add(step, "cell 5 0,growx");
		// Rows 1 to 6 hold the three translations, then the three rotations, each defaulting to
		// "0" until the constructor loads the stored values.
		m_translationX = RvMy4DHelper.drivingCapacities(m_middleOfMainPanel, "Translation X", 1, "0","0","0", false, true);
		m_translationY = RvMy4DHelper.drivingCapacities(m_middleOfMainPanel,"Translation Y" ,2, "0","0","0", false, true);
		m_translationZ = RvMy4DHelper.drivingCapacities(m_middleOfMainPanel, "Translation Z",3, "0","0","0", false, true);
		m_rotationX = RvMy4DHelper.drivingCapacities(m_middleOfMainPanel, "Rotation X",4, "0","0","0", false, true);
		m_rotationY = RvMy4DHelper.drivingCapacities(m_middleOfMainPanel, "Rotation Y",5, "0","0","0", false, true);
		m_rotationZ = RvMy4DHelper.drivingCapacities(m_middleOfMainPanel, "Rotation Z",6, "0","0","0", false, true);
	}

	@Override
	protected void createBottomOfMainPanel() {
		// The returned controls must be stored here because the constructor and the OK button read
		// them through m_specialCapacity.
		m_specialCapacity = kinematicSelection();

		
	}

	@Override
	protected void footerButton() {
		JButton okButton = new JButton("Configurer");
		okButton.addActionListener(e->{
			// Commits everything in one go; if any of the six coordinate fields is not a number,
			// parseFloat throws and nothing after it is written.
			m_remoteControlObject.setName(m_animatedObject.name());
			m_remoteControlObject.setTransformableItem(m_animatedObject);
			
			
			float initialPosX_real = Float.parseFloat(m_initialPosMatrixEdition.xTF.getText());
			float initialPosY_real = Float.parseFloat(m_initialPosMatrixEdition.yTF.getText());
			float initialPosZ_real = Float.parseFloat(m_initialPosMatrixEdition.zTF.getText());
			
			float pivotPosX_real = Float.parseFloat(m_pivotMatrixEdition.xTF.getText());
			float pivotPosY_real = Float.parseFloat(m_pivotMatrixEdition.yTF.getText());
			float pivotPosZ_real = Float.parseFloat(m_pivotMatrixEdition.zTF.getText());
			
				
			{Rvlog.logger.error("Bizarre (BCH suite refacto mode site) : setInitialPositionIntrinsec prend une matrice en real et non motor ?");}
			// Only the translation is kept: rotation is identity and the typed native coordinates
			// fill m03, m13 and m23.
			Matrices.Mat4f initialPos_real = new Matrices.Mat4f();
			initialPos_real.setIdentity();
			initialPos_real.m03 =  initialPosX_real;
			initialPos_real.m13 =  initialPosY_real;
			initialPos_real.m23 =  initialPosZ_real;		
			m_remoteControlObject.setInitialPositionIntrinsec(initialPos_real);
			
			// The pivot is stored relative to the initial position. For example, pivot x 1250
			// minus initial x 1000 gives 250.
			Points.Point3d relativePivot_real = new Points.Point3d(pivotPosX_real - initialPosX_real, pivotPosY_real-initialPosY_real, pivotPosZ_real-initialPosZ_real);
			RvPivot pivotStructToConsider = new RvPivot(RvPivot.TypePivot.STRUCTURE, "", 0L, relativePivot_real.x, relativePivot_real.y, relativePivot_real.z, false, "", true);
			m_remoteControlObject.setPivotInner(pivotStructToConsider);

			/** kinematic **/
			if(m_specialCapacity.kinematicCB.isSelected()) 
			{
				m_remoteControlObject.setKinematic(m_specialCapacity.kinematic); 
			}
			else
			{
				m_remoteControlObject.setKinematic(null);
			}
				/** standard capacity **/
				AnimationCapacityParameter translationXCapacity =  m_remoteControlObject.getDrivingCapacities().translationX;
				AnimationCapacityParameter translationYCapacity = m_remoteControlObject.getDrivingCapacities().translationY;
				AnimationCapacityParameter translationZCapacity = m_remoteControlObject.getDrivingCapacities().translationZ;
				
				AnimationCapacityParameter rotationXCapacity = m_remoteControlObject.getDrivingCapacities().rotationX;
				AnimationCapacityParameter rotationYCapacity = m_remoteControlObject.getDrivingCapacities().rotationY;
				AnimationCapacityParameter rotationZCapacity = m_remoteControlObject.getDrivingCapacities().rotationZ;
				
				RvMy4DHelper.setAnimationCapacityParameter(m_translationX,translationXCapacity);
				RvMy4DHelper.setAnimationCapacityParameter(m_translationY,translationYCapacity);
				RvMy4DHelper.setAnimationCapacityParameter(m_translationZ,translationZCapacity);
				RvMy4DHelper.setAnimationCapacityParameter(m_rotationX,rotationXCapacity);
				RvMy4DHelper.setAnimationCapacityParameter(m_rotationY,rotationYCapacity);
				RvMy4DHelper.setAnimationCapacityParameter(m_rotationZ,rotationZCapacity);
				
			// A null result means the planning does not yet list the object, which prevents adding
			// the same element twice.
			if(m_my4DPlanning.containsInRemotedObjectList(m_animatedObject) == null) {
				m_remotedObjects.add(m_remoteControlObject);
			}

			// Hides the dialog rather than disposing it.
			this.setVisible(false);
		});
		// Both buttons share cell 1 0, so MigLayout places them side by side in that cell.
		footerPanel.setLayout(new MigLayout("", "[89px][89px]", "[23px]"));
		footerPanel.add(okButton, "cell 1 0,growx,aligny top");
		JButton cancelButton = new JButton("ANNULER");
		// Hiding without writing anything leaves the element exactly as it was before the dialog
		// opened.
		cancelButton.addActionListener(e->{
			String msg = "Etes-vous sur de vouloir annuler sans finir la configuration de pilotage?";
			int result = JOptionPane.showConfirmDialog(this,msg,"Annulation Pilotage objet",JOptionPane.YES_NO_OPTION);
			if( result == JOptionPane.YES_OPTION) {
				this.setVisible(false);
			}
		});
		footerPanel.add(cancelButton, "cell 1 0,growx,aligny top");
	}


	/**
	 * Builds the checkbox, the name combo and the view button, fills m_kinematicHashMap, and wires
	 * all three controls through that map.
	 */
	private DrivingSpecialCapacity kinematicSelection() {
		DrivingSpecialCapacity specialCapacity = new DrivingSpecialCapacity();

		List<My4DynKinematic> aKine = null;
		// With no planning, or no kinematics, the combo is created empty and every lookup yields
		// null.
		if (m_my4DPlanning != null) {
			aKine = m_my4DPlanning.getKinematics();
		}

		String[] kinematicName = null;
		if(aKine != null) {
			kinematicName = new String[aKine.size()];
			for(int i=0; i < aKine.size();i++) {
				My4DynKinematic aKin = aKine.get(i);
				kinematicName[i] = aKin.getName();
				// A duplicate name appears twice in the combo but maps to the later kinematic
				// only.
				m_kinematicHashMap.put(aKin.getName(), aKin);
			}
		}
		if(kinematicName != null && kinematicName.length>0 ) {
			specialCapacity.kinematicNameComboBox = new JComboBox<>(kinematicName);
		}else {
			specialCapacity.kinematicNameComboBox = new JComboBox<>();
		}
		// Starts disabled; the checkbox or an existing kinematic enables it.
		specialCapacity.kinematicNameComboBox.setEnabled(false);
		// Each selection change resolves the name through the map and records the kinematic.
		specialCapacity.kinematicNameComboBox.addActionListener(e->{
			String kinematicSelected =(String) specialCapacity.kinematicNameComboBox.getSelectedItem();
			My4DynKinematic  kinematic = m_kinematicHashMap.get(kinematicSelected);
			specialCapacity.kinematic	= kinematic;
		});

		specialCapacity.visualizationButton = new JButton("Visualiser Cinématique");
		specialCapacity.visualizationButton.setEnabled(false);
		specialCapacity.kinematicCB = new JCheckBox("cinématique", false);
		// Toggling re-reads the current selection, so checking the box without touching the combo
		// still captures its first entry.
		specialCapacity.kinematicCB.addActionListener(e->{
			JCheckBox cb = (JCheckBox)e.getSource();
			specialCapacity.kinematicNameComboBox.setEnabled(cb.isSelected());
			specialCapacity.visualizationButton.setEnabled(cb.isSelected());
			String kinematicSelected =(String) specialCapacity.kinematicNameComboBox.getSelectedItem();
			My4DynKinematic  kinematic = m_kinematicHashMap.get(kinematicSelected);
			specialCapacity.kinematic	= kinematic;
		});
		m_bottomOfMainPanel.add(specialCapacity.kinematicCB, "cell 0 0,growx");
		m_bottomOfMainPanel.add(specialCapacity.kinematicNameComboBox, "flowx,cell 1 0,growx");
		specialCapacity.visualizationButton.addActionListener(e->{	
			String kinematicSelected =(String) specialCapacity.kinematicNameComboBox.getSelectedItem();
			My4DynKinematic  kinematic = m_kinematicHashMap.get(kinematicSelected);
			// An empty combo gives a null selection and a null lookup, in which case no window
			// opens.
			if(kinematic == null) {return;}
			My4DKinematicVisualizationPanel panel =new My4DKinematicVisualizationPanel(m_my4DPlanning,kinematic);
			panel.setVisible(true);
		});
		m_bottomOfMainPanel.add(specialCapacity.visualizationButton, "flowx,cell 2 0,growx");
		return specialCapacity;
	}





}

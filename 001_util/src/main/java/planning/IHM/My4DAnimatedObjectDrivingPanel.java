/*
 * Opens an always-on-top Swing window that lets the user move one animated scenario element by
 * hand. The element's driving capacities decide which per-axis sliders appear. An optional time
 * slider drives the element's kinematic. Each standard slider change becomes a single step, either
 * a translation along one axis or a rotation about one axis. That step is stored in the shared
 * fields m_translation_real, m_angle and m_rotAxis, turned into a matrix, applied relative to the
 * object's current properties, and then passed on recursively to hooked children. The constructor
 * builds the panels, then resets every slider to its midpoint and reapplies the transform from the
 * element's initial reference.
 */
package planning.IHM;

import algo.IRvElement4D;

import app.appstate.RvSelectionManager;
import app.site.RvSiteStructure;

import io.project.IRvProject;

import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

import planning.RvMy4DModule;
import planning.RvMy4DPlanning;
import planning.helper.AnimationCapacityParameter;
import planning.helper.KinematicHookObjectTimed;
import planning.my4DElement.scenario.My4DynScenarioElement;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.RvMutable;
import util.gen.RvBoundingBox;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.orga.RvConfigurationManager;

/**
 * Disposes itself on close; closing the window does not end the application.
 */
public class My4DAnimatedObjectDrivingPanel extends JFrame
{
	private JPanel contentPane;
	private JPanel m_mainPanel;
	private JPanel m_scenarioElementPanel;
	private JPanel m_drivingStandardCapacityPanel;
	private JPanel m_drivingSpecialCapacityPanel;
	RvMy4DPlanning m_my4DPlanning; 
	private My4DynScenarioElement m_scenarioElt;
	
	/**
	 * Translation of the pending step in native units, converted to data units when applied; each
	 * translation slider sets only its own axis, so one component at most is non-zero.
	 */
	private Vectors.Vector3d 	m_translation_real = new Vectors.Vector3d();
	/**
	 * Last slider value seen on each translation axis, seeded with the slider's middle, so a
	 * change can be turned into a step relative to the previous value.
	 */
	private double 	  	m_translationX = 0;
	private double 	  	m_translationY = 0;
	private double 	  	m_translationZ = 0;
	/**
	 * Axis of the pending rotation step, switched by whichever rotation slider moved last.
	 */
	private Vectors.Vector3d  	m_rotAxis = RvUtilGeom.axisY();
	/**
	 * Rotation of the pending step in radians; translation sliders zero it so a translation step
	 * never carries a stale rotation.
	 */
	private double 	  	m_angle = 0;
	/**
	 * Last rotation slider values, in degrees, seeded with the slider's middle.
	 */
	private double 	  	m_angleX = 0;
	private double 	  	m_angleY = 0;
	private double 	  	m_angleZ = 0;
	
	/**
	 * Each slider stays null when its capacity is disabled or unconstrained; the reset skips null
	 * sliders.
	 */
	private JSlider translationXTool;
	private JSlider translationYTool;
	private JSlider translationZTool;
	private JSlider rotationXTool;
	private JSlider rotationYTool;
	private JSlider rotationZTool;
	/**
	 * Time slider in seconds from the start date; created only when the element has a kinematic.
	 */
	private JSlider m_kinematicTool;
	
	/**
	 * Returns early if remoteControlObject is null, before any window setup, or if it has no
	 * transformable item, before any panel is built; module must be non-null.
	 */
	public My4DAnimatedObjectDrivingPanel(RvMy4DModule module, My4DynScenarioElement remoteControlObject)
	{
		if(remoteControlObject == null)
			return;			//erreur critique...
		
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setBounds(100, 100, 700, 300);
		setPreferredSize(new Dimension(700, 700));
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		// One growing column with three rows for the single main panel.
		contentPane.setLayout(new MigLayout("", "[grow]", "[][grow][grow]"));
		setAlwaysOnTop( true );
		
		//---------------------------------------------
		m_my4DPlanning = module.getMy4DPlanning();
		
		m_scenarioElt = remoteControlObject;
		IRvElement4D animatedObject = m_scenarioElt.getTransformableItem();
		if(animatedObject == null)
			return;
		if(m_scenarioElt == null)
			return;
		
		//---------------------------------------------
		//panneau global en grille:
		m_mainPanel = new JPanel();
		// Rows hold, in order, the object info, the standard capacities and the special
		// capacities.
		m_mainPanel.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));
		contentPane.add(m_mainPanel, "cell 0 " + (0) + ",grow");
		
		//infos sur l'objet:
		{
			m_scenarioElementPanel = new JPanel();
			m_scenarioElementPanel.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));
			m_scenarioElementPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null), "Paramètres de l'objet", TitledBorder.CENTER, TitledBorder.TOP, null, null));
			m_mainPanel.add(m_scenarioElementPanel, "cell 0 " + (0) + ",grow");
			{
				JLabel objectNameLabel = new JLabel("Objet:");
				m_scenarioElementPanel.add(objectNameLabel, "cell 0 " + (0) + ",growx");
				
			JLabel objectName = new JLabel(animatedObject.name());
			m_scenarioElementPanel.add(objectName, "cell 1 " + (0) + ",growx");
			}
			
			JButton objectVisualizationButton = new JButton("Localiser Position");
			// Reapplies the object's current properties through an identity matrix, with events
			// fired, then centres the views on the object.
			objectVisualizationButton.addActionListener( (e) -> {
					Matrices.Mat4d mtx = new Matrices.Mat4d();
					mtx.setIdentity();
					
					animatedObject.applyRelativeTransform(mtx, animatedObject.getCurrentProperties(), true, true, true);
					
					RvMy4DModule.locateAnimatedObjectOnViews(animatedObject);
			} );
			m_scenarioElementPanel.add(objectVisualizationButton, "flowx,cell 2 " + (0) + ",growx");
			
			JButton resetInitialPositionButton = new JButton("Réinitialiser la position initiale");
			// Puts every slider back to its start value and reapplies the transform from the
			// initial reference.
			resetInitialPositionButton.addActionListener((e) -> {
				
					this.resetPositionFromDriveAction_NOT_WORKING_ON_GROUP();
			});
			m_scenarioElementPanel.add(resetInitialPositionButton, "flowx,cell 2 " + (0) + ",growx");
		}
		
		//Capacités de pilotage standard:
		{
			m_drivingStandardCapacityPanel = new JPanel();
			m_drivingStandardCapacityPanel.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));
			m_drivingStandardCapacityPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null), "Capacités de pilotage standard", TitledBorder.CENTER, TitledBorder.TOP, null, null));
			m_mainPanel.add(m_drivingStandardCapacityPanel, "cell 0 " + (1) + ",grow");
			// Capacities are read once; the sliders are created in the order translation X, Y, Z,
			// then rotation X, Y, Z.
			AnimationCapacityParameter translationXCapacity = 	m_scenarioElt.getDrivingCapacities().translationX;
			AnimationCapacityParameter translationYCapacity = 	m_scenarioElt.getDrivingCapacities().translationY;
			AnimationCapacityParameter translationZCapacity = 	m_scenarioElt.getDrivingCapacities().translationZ;
			AnimationCapacityParameter rotationXCapacity = 		m_scenarioElt.getDrivingCapacities().rotationX;
			AnimationCapacityParameter rotationYCapacity = 		m_scenarioElt.getDrivingCapacities().rotationY;
			AnimationCapacityParameter rotationZCapacity = 		m_scenarioElt.getDrivingCapacities().rotationZ;
			
			//parcourt les capacités et g/s les propriétés
			RvMutable.Int nbStandardCapacitiesTools = new RvMutable.Int(0);
			this.translationXTool = standardDrivingTool_NOT_WORKING_ON_GROUP(translationXCapacity, nbStandardCapacitiesTools);
			this.translationYTool = standardDrivingTool_NOT_WORKING_ON_GROUP(translationYCapacity, nbStandardCapacitiesTools);
			this.translationZTool = standardDrivingTool_NOT_WORKING_ON_GROUP(translationZCapacity, nbStandardCapacitiesTools);
			this.rotationXTool = standardDrivingTool_NOT_WORKING_ON_GROUP(rotationXCapacity, nbStandardCapacitiesTools);
			this.rotationYTool = standardDrivingTool_NOT_WORKING_ON_GROUP(rotationYCapacity, nbStandardCapacitiesTools);
			this.rotationZTool = standardDrivingTool_NOT_WORKING_ON_GROUP(rotationZCapacity, nbStandardCapacitiesTools);
		}
		
		//Capacités de pilotage spéciales:
		
			m_drivingSpecialCapacityPanel = new JPanel();
			m_drivingSpecialCapacityPanel.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));
			m_drivingSpecialCapacityPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null), "Capacités de pilotage spéciales", TitledBorder.CENTER, TitledBorder.TOP, null, null));
			m_mainPanel.add(m_drivingSpecialCapacityPanel, "cell 0 " + (2) + ",grow");
			
			// With a kinematic, the current reference is first set to the initial reference so the
			// time slider starts from the initial placement.
			if(m_scenarioElt.getKinematic( ) != null){
				RvConfigurationManager laPhoto = m_scenarioElt.getInitialReference();
				m_scenarioElt.setCurrentReference(laPhoto);
				m_kinematicTool = specialDrivingTool();
			}

			// Runs for every element, with or without a kinematic, before the kinematic is
			// compiled.
			m_scenarioElt.keepTransformableReference();

			if(m_scenarioElt.getKinematic() != null)
				m_scenarioElt.compilekinematicSetting();
			
			// Final step of setup: moves the sliders to their start values and applies the
			// transform from the initial reference with events fired.
			resetPositionFromDriveAction_NOT_WORKING_ON_GROUP();
			
	
	}
	
	@Deprecated
	private void resetPositionFromDriveAction_NOT_WORKING_ON_GROUP()
	{
		// Clears the pending step before the setValue calls below, which may fire slider listeners
		// that overwrite it.
		m_translation_real.set(0f, 0f, 0f);
		m_angle = 0.0;
		
		// Midpoint uses integer division, e.g. min 0 and max 9 give 4.
		if(this.translationXTool != null)
			this.translationXTool.setValue((this.translationXTool.getMaximum()+this.translationXTool.getMinimum())/2);
		if(this.translationYTool != null)
			this.translationYTool.setValue((this.translationYTool.getMaximum()+this.translationYTool.getMinimum())/2);
		if(this.translationZTool != null)
			this.translationZTool.setValue((this.translationZTool.getMaximum()+this.translationZTool.getMinimum())/2);

		if(this.rotationXTool != null)
			this.rotationXTool.setValue((this.rotationXTool.getMaximum()+this.rotationXTool.getMinimum())/2);
		if(this.rotationYTool != null)
			this.rotationYTool.setValue((this.rotationYTool.getMaximum()+this.rotationYTool.getMinimum())/2);
		if(this.rotationZTool != null)
			this.rotationZTool.setValue((this.rotationZTool.getMaximum()+this.rotationZTool.getMinimum())/2);
	
		// Returning the time slider to 0 sets the element back to its start date if the value
		// changes.
		if(this.m_kinematicTool != null){
			this.m_kinematicTool.setValue(0);
		}
	// Clears any step that a listener fired by setValue may have left, so the final apply has zero
	// translation and zero angle.
	m_translation_real.set(0f, 0f, 0f);
	m_angle = 0.0;
	// Applied from the start position: the matrix is built on the initial reference rather than on
	// the current properties, which returns the object to its initial placement.
	applyTransformFromDriveAction_NOT_WORKING_ON_GROUP(true, true);
	}
	
	private JSlider specialDrivingTool()
	{
		JSlider slider = null;
		//label nom:
		JLabel objectNameLabel = new JLabel("cinématique:");
		m_drivingSpecialCapacityPanel.add(objectNameLabel, "cell 0 " + (0) + ",grow");
		 // Duration in whole seconds, e.g. dates 90 500 ms apart give a 0..90 slider with major
		 // ticks every 9.
		 long start = m_scenarioElt.getStartDate().getTimeInMillis();
		 long end = m_scenarioElt.getEndDate().getTimeInMillis();
		 long delta = (end - start)/1000; //secondes
		//slider
		slider = new JSlider(JSlider.HORIZONTAL, 0, (int)(delta), 0);
		
		slider.addChangeListener(new ChangeListener() {
			public void stateChanged(final ChangeEvent arg) {
	        	JSlider source = (JSlider)arg.getSource();
	            // The slider value is a second offset; 30 becomes start + 30 000 ms, the time at
	            // which the element is updated.
	            int fps = source.getValue();
	            m_scenarioElt.updateAndRecord_NOT_WORKING_ON_GROUP_IF_RECORD_OR_COMPILE(0L, fps*1000L+start, null, false);
	          }
	        });
		// Integer division: durations under 10 seconds give a tick spacing of 0.
		slider.setMajorTickSpacing((int)(delta)/10);
		slider.setPaintTicks(true);
		slider.setPaintLabels(true);
		//ajout:
		m_drivingSpecialCapacityPanel.add(slider, "cell 1 " + (0) + ",grow");
		return slider;
	}
	
	@Deprecated
	private JSlider standardDrivingTool_NOT_WORKING_ON_GROUP(final AnimationCapacityParameter capacity, RvMutable.Int nbStandardCapacitiesTools)
	{
		JSlider slider = null; 
			// Creates a slider only for an enabled and constrained capacity; otherwise it returns
			// null and leaves the row counter unchanged.
			if(capacity.bEnable && capacity.bConstraint)
			{
					//label nom:
				JLabel objectNameLabel = new JLabel(capacity.name);
				m_drivingStandardCapacityPanel.add(objectNameLabel, "cell 0 " + (nbStandardCapacitiesTools.get()) + ",grow");
			
				// The sum is truncated before halving, e.g. min -90.0 and max 90.0 give 0, and min
				// 0 and max 45 give 22.
				int middle = ((int) (capacity.min+capacity.max))/2;
			
				//slider
				slider = new JSlider(JSlider.HORIZONTAL, (int)(capacity.min), (int)(capacity.max), middle);
				
				//init translate Mat
				if(capacity.name.equals("Translation X"))
					m_translationX = middle;
				else if(capacity.name.equals("Translation Y"))
					m_translationY = middle;
				else if(capacity.name.equals("Translation Z"))
					m_translationZ = middle;
				else if(capacity.name.equals("Rotation X"))
					m_angleX = middle;
				else if(capacity.name.equals("Rotation Y"))
					m_angleY = middle;
				else if(capacity.name.equals("Rotation Z"))
					m_angleZ = middle;
				
				slider.addChangeListener(new ChangeListener()
				{
					public void stateChanged(final ChangeEvent arg)
					{
			        	JSlider source = (JSlider)arg.getSource();
			            int fps = source.getValue();
			            int delta = middle + fps;
			            if(capacity.name.equals("Translation X"))
			            {
			            	// Step = new value minus previous value, e.g. previous 10 and slider
			            	// 25 give a 15-unit translation along X; 25 becomes the new previous
			            	// value.
			            	delta = (int)(fps - m_translationX);
			            	m_translationX = fps;
			            	m_translation_real.set(delta, 0, 0);
			            	m_angle = 0;
			            }
			            else if(capacity.name.equals("Translation Y"))
			            {
			            	delta = (int)(fps - m_translationY);
			            	m_translationY = fps;
			            	m_translation_real.set(0, delta, 0);
			            	m_angle = 0;
			            }
			            else if(capacity.name.equals("Translation Z"))
			            {
			            	delta = (int)(fps - m_translationZ);
			            	m_translationZ = fps;
			            	m_translation_real.set(0, 0, delta);
			            	m_angle = 0;
			            }
			            else if(capacity.name.equals("Rotation X"))
			            {
			            	m_rotAxis = RvUtilGeom.axisX();
			            	delta = (int)(fps - m_angleX);
			            	m_angleX = fps;
			            	// Degrees to radians, e.g. a 90-degree step gives π/2.
			            	m_angle = delta*(Math.PI/180.0);	//read angle rad
			            	m_translation_real.set(0, 0, 0);
			            }
			            else if(capacity.name.equals("Rotation Y"))
			            {
			            	m_rotAxis = RvUtilGeom.axisY();
			            	delta = (int)(fps - m_angleY);
			            	m_angleY = fps;
			            	m_angle = delta*(Math.PI/180.0);	//read angle rad
			            	m_translation_real.set(0, 0, 0);
			            }
			            else if(capacity.name.equals("Rotation Z"))
			            {
			            	m_rotAxis = RvUtilGeom.axisZ();
			            	delta = (int)(fps - m_angleZ);
			            	m_angleZ = fps;
			            	m_angle = delta*(Math.PI/180.0);	//read angle rad
			            	m_translation_real.set(0, 0, 0);
			            }
			            // Applied relative to the current properties, so the steps add up one
			            // after another.
			            applyTransformFromDriveAction_NOT_WORKING_ON_GROUP(true, false);
					}
				});
				// Tick spacing is the capacity step truncated to an integer.
				slider.setMajorTickSpacing((int)(capacity.step));
				slider.setPaintTicks(true);
				slider.setPaintLabels(true);
				//ajout:
				m_drivingStandardCapacityPanel.add(slider, "cell 1 " + (nbStandardCapacitiesTools.get()) + ",grow");
				//incrémente nbStandardCapacitiesTools
				nbStandardCapacitiesTools.set(nbStandardCapacitiesTools.get() + 1);
			
		}
		return slider;
	}
	
	@Deprecated
	private void applyTransformFromDriveAction_NOT_WORKING_ON_GROUP(boolean bFireEvent, boolean bFromTheStartPosition)
	{
		// Needs an active site structure; its project supplies the native-to-data conversion.
		final RvSiteStructure siteStructure = RvSelectionManager.getActiveSiteStructure();
		IRvProject project = siteStructure.getProject();
		
		// The unit scale is converted the same way, and its components are made positive so a
		// conversion that flips an axis does not mirror the object.
		Vectors.Vector3d translation = project.getCopyNatifToData(m_translation_real, true);
		Vectors.Vector3d scale_real = new Vectors.Vector3d(1, 1, 1);
		Vectors.Vector3d scaleFactor = project.getCopyNatifToData(scale_real, true);
		scaleFactor.x = Math.abs(scaleFactor.x);
		scaleFactor.y = Math.abs(scaleFactor.y);
		scaleFactor.z = Math.abs(scaleFactor.z);

		//pivot
		Matrices.Mat4f rotPivot = null;
		// Identity pivot: its translation column, all zeros, puts the rotation pivot at the
		// origin.
		rotPivot = new Matrices.Mat4f();
		rotPivot.setIdentity();
		Matrices.Mat4d mtx = RvMatrixTransformation.getTransformationMatrix(translation.x, translation.y, translation.z,
				m_angle, m_rotAxis.x, m_rotAxis.y, m_rotAxis.z,
				rotPivot.m03, rotPivot.m13, rotPivot.m23,
				scaleFactor.x, scaleFactor.y, scaleFactor.z);
		
		IRvElement4D animatedObject = m_scenarioElt.getTransformableItem();
		if(animatedObject == null)
			return;
		
		RvConfigurationManager currentProperties = null;
		//pour rapatrier au debut
		if(bFromTheStartPosition)
			currentProperties = m_scenarioElt.getInitialReference();
		else
			currentProperties = animatedObject.getCurrentProperties();
		
		animatedObject.applyRelativeTransform(mtx, currentProperties, true, bFireEvent, true);
		
		// Parent absolute matrix is taken from the same properties used as the base, so the
		// children follow the parent's frame.
		Matrices.Mat4d parentAbsoluteMtx = new Matrices.Mat4d(My4DynScenarioElement.getAbsoluteMtx_NOT_WORKING_ON_GROUP(currentProperties,animatedObject));
		applyMatrixToChildrenFromDriveAction_NOT_WORKING_ON_GROUP(m_scenarioElt, mtx, parentAbsoluteMtx, bFireEvent);
	}
	
	@Deprecated
	private void applyMatrixToChildrenFromDriveAction_NOT_WORKING_ON_GROUP(My4DynScenarioElement scenarioElt, Matrices.Mat4d mtxToApply, Matrices.Mat4d parentAbsoluteMtx, boolean bFireEvent)
	{
		RvConfigurationManager currentProperties;
		// A null or empty child list moves no children.
		ArrayList<My4DynScenarioElement> childrenKinematicHook = scenarioElt.getChildrenKinematicHook();
		if(!( childrenKinematicHook == null || childrenKinematicHook.size() <= 0 )){
			IRvElement4D parentItem = scenarioElt.getTransformableItem();
			RvBoundingBox parentBoundingBox = parentItem.getBoundingBox();
			
			Matrices.Mat4d resultMatrix = new Matrices.Mat4d();
			
			for (My4DynScenarioElement childHooked : childrenKinematicHook) 				
			{
				boolean specialBehaviourStatus = false;
					
				//On prend le statut du comportement spécial du premier élément dans l'ArrayList
				ArrayList<KinematicHookObjectTimed> hookTemporalList = childHooked.getHookTemporalList();
				// The first hook entry alone decides the special behaviour; get(0) needs a
				// non-empty list.
				KinematicHookObjectTimed kinematicHookObjectTimed = hookTemporalList.get(0);
				specialBehaviourStatus = kinematicHookObjectTimed.getSpecialBehaviourStatus();
					
				// Compare the distance between parent and child
					
				IRvElement4D transformableItem = childHooked.getTransformableItem();
					
				if(specialBehaviourStatus){
					RvBoundingBox boundingBox = transformableItem.getBoundingBox();
					Points.Point3d center = boundingBox.center();
					// Distance from the parent's bounding box to the child's centre; a child
					// farther than 0.1 is left unmoved for this step.
					double distanceTo = parentBoundingBox.distanceTo_raw(center.x, center.y, center.z);
					if(distanceTo > 0.1){ 
						// Continue to the next child if the distance is > 0.1
						continue; 
					}
					else{
						// If the distance between the two elements is <= 0.1 they are at the same position:
						// ask the user whether one should be attached to the other
						if(kinematicHookObjectTimed.getSpecialBehaviourStatus()){
							String msg = "Voulez-vous accrocher l'objet?";
							// Modal yes/no dialog on this window; yes clears the flag, so later
							// steps move the child without asking.
							int result = JOptionPane.showConfirmDialog(this, msg, "Accrochage d'un élément", JOptionPane.YES_NO_OPTION);
							if(result == JOptionPane.YES_OPTION)
								kinematicHookObjectTimed.setSpecialBehaviourStatus(false);
						}
					}
				}
					
				// Result = parentAbs · move · parentAbs⁻¹ · childAbs. This takes the move,
				// expressed in the parent's frame, into world space and then places the child.
				resultMatrix.setIdentity();
				
				currentProperties = transformableItem.getCurrentProperties();
				Matrices.Mat4d childAbsoluteMtx = new Matrices.Mat4d(My4DynScenarioElement.getAbsoluteMtx_NOT_WORKING_ON_GROUP(currentProperties,transformableItem));
				resultMatrix.mul(parentAbsoluteMtx);
				resultMatrix.mul(mtxToApply);	
				// Inverts a copy, so parentAbsoluteMtx stays unchanged for the recursion and for
				// the next sibling.
				Matrices.Mat4d mtx_inv = new Matrices.Mat4d(parentAbsoluteMtx);
				mtx_inv.invert();
				if(mtx_inv!=null)
					resultMatrix.mul(mtx_inv);
				
				// Grandchildren get the same move and the same parentAbsoluteMtx, so they follow
				// the same move. The recursion runs before this child's own transform is applied.
				applyMatrixToChildrenFromDriveAction_NOT_WORKING_ON_GROUP(childHooked, mtxToApply, parentAbsoluteMtx, bFireEvent);
				
				resultMatrix.mul(childAbsoluteMtx);
				
				// Applied as an absolute transform on top of the child's current properties, with
				// events fired as requested.
				transformableItem.applyAbsoluteTransform(resultMatrix, currentProperties, bFireEvent, true);
					
			}
		}
	}
}

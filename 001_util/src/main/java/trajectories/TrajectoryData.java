/*
 * Builds, stores, persists and draws a movement path for one animated design element, as an
 * ordered list of milestones that each hold a pose matrix relative to reference properties and a
 * rotation center. A single shared instance is reached through getCurrent; callers set the
 * animated object and reference properties, then add, insert or delete milestones. compile or
 * compile_NEW links neighbouring milestones, and createScenario or createScenario_NEW feed them
 * into a new kinematic registered as a one-element scenario in the 4D planning. Only milestones
 * with both a pose matrix and a rotation center count as valid for the _NEW paths and for drawing.
 * writeJSON/readJSON save and restore the animated object reference and the milestones, and
 * drawOverlay renders boxes, rotation centers and a sampled path over a panel.
 */
package trajectories;

import app.appstate.RvAppState;
import app.de.RvDEElement;
import app.de.RvTransientData;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructure;
import app.project.RvProjectManager;

import io.project.IRvProject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.util.ArrayList;
import java.util.List;

import javafx.util.Pair;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import object.obj3d.volumes.RvGenericBoxItem;

import planning.RvMy4DModule;
import planning.RvMy4DPlanning;
import planning.my4DElement.kinematics.My4DynKinematic;
import planning.my4DElement.kinematics.My4DynKinematicElement;
import planning.my4DElement.scenario.My4DynScenario;
import planning.my4DElement.scenario.My4DynScenarioElement;

import rv3D.NotNull;

import search.IJsonIO;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point2i;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

import util.RvTranslation;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvUtilJava2D;
import util.orga.RvConfigurationManager;

import view.gen.RvPanel;

public class TrajectoryData implements IJsonIO
{
	/********************************************************************************************************************************************
	PRIVATE ATTRIBUTES
	 ********************************************************************************************************************************************/
	/** manager containing all the reference configuration items used to register trajectory */
	private RvConfigurationManager m_refProps;

	/** animated object */
	private RvDEElement m_animatedObject;

	/** milestone steps */
	private List<TrajectoryMilestone> m_milestones = new ArrayList<>();

	/** shared instance returned by getCurrent() */
	private static TrajectoryData s_current = null;

	/** associated animation scenario when it is created */
	private My4DynScenario m_scenario = null;


	/**
	 * Lazily creates the shared instance on first call and returns that same object on every later
	 * call.
	 */
	public static TrajectoryData getCurrent()
	{
		if (s_current == null)
		{
			s_current = new TrajectoryData();
		}

		return s_current;
	}

	public void setReferenceProperties(@NotNull RvConfigurationManager props)
	{
		m_refProps = props;
	}

	public RvConfigurationManager getReferenceProperties()
	{
		return m_refProps;
	}


	/**
	 * Reads the start matrix of the first milestone in the full list, so it throws
	 * IndexOutOfBoundsException when the list is empty; both scenario builders rely on at least
	 * one milestone.
	 */
	private Mat4f getMatFromReferenceToStartPosition()
	{
		return m_milestones.get(0).getMatFromReferenceToMilestoneStart();
	}


	/*************************************************************************************************
	 * MILESTONES MANAGEMENT
	 ************************************************************************************************/
	public String getMilestoneStatus(int i)
	{
		// An index outside 0..size-1 yields null here, so the status falls back to an empty string
		// instead of throwing.
		TrajectoryMilestone milestone = getMilestone(i);

		if (milestone == null)
		{
			return "";
		}

		// A milestone is reported as positioned only when both its reference matrix and its
		// rotation center are set, the same test getValidMilestones uses.
		return milestone.matFromReferenceIsSet()
				&& milestone.rotationCenterIsSet() ?
				RvTranslation.getString("MySurvey_Core.ttc.moduleTrajectory.positionOk") : RvTranslation.getString("MySurvey_Core.ttc.moduleTrajectory.positionNok");
	}

	/**
	 * return trajectory milestone at index i, or null if out of range
	 */
	public TrajectoryMilestone getMilestone(int i)
	{
		return (i >= 0) && (i < nbMilestones()) ? m_milestones.get(i) : null;
	}

	public int nbMilestones()
	{
		return m_milestones.size();
	}

	public List<TrajectoryMilestone> getMileStoneList()
	{
		// Returns the live list, so changes by the caller alter this trajectory directly.
		return m_milestones;
	}

	public void addMilestone(@NotNull TrajectoryMilestone milestone)
	{
		m_milestones.add(milestone);
	}

	public void deleteMilestone(int i)
	{
		// Unlike getMilestone, this does not check the range and throws IndexOutOfBoundsException
		// for a bad index.
		m_milestones.remove(i);
	}

	public void insertMilestone(int index, @NotNull TrajectoryMilestone milestone)
	{
		// Index may range from 0 to the current size; inserting at size appends.
		m_milestones.add(index,milestone);
	}

	public void setAnimatedObject(RvDEElement currentElement)
	{
		m_animatedObject = currentElement;
	}

	/*************************************************************************************************
	 * COMPILATION
	 ************************************************************************************************/

	public void compile(boolean bCompileDurations)
	{
		// parse each trajectory step and init steps transformation matrix
		for (int stepIndex = 1; stepIndex < nbMilestones(); stepIndex++)
		{
			// Starts at 1 so each milestone is compiled against its predecessor; with zero or one
			// milestone nothing is compiled.
			TrajectoryMilestone currStep = getMilestone(stepIndex);
			TrajectoryMilestone prevStep = getMilestone(stepIndex - 1);

			currStep.compileStep(prevStep, bCompileDurations);
		}

	}


	public void compile_NEW(boolean bCompileDurations)
	{
		// parse each trajectory step and init steps transformation matrix
		List<TrajectoryMilestone> validMilestones = getValidMilestones();

		// Only valid milestones take part; with none there is nothing to link.
		if (RvUtil.isNullOrEmpty(validMilestones))
		{
			return;
		}

		// Each valid milestone is compiled against its successor, so the last valid one is only
		// ever the target; one valid milestone means no call at all.
		for (int stepIndex = 0; stepIndex < validMilestones.size()-1; stepIndex++)
		{
			TrajectoryMilestone currStep = validMilestones.get(stepIndex);
			TrajectoryMilestone nextStep = validMilestones.get(stepIndex + 1);

			currStep.compileStep_NEW(nextStep, bCompileDurations);
		}

	}

	/*************************************************************************************************
	 * SCENARIO CREATION AND MANGEMENT
	 ************************************************************************************************/

	public My4DynScenario createScenario()
	{
		// Compiles with durations before building, so every milestone's step data is current when
		// added to the kinematic.
		compile(true);

		RvMy4DPlanning planning4D = RvMy4DModule.getCurrent().getMy4DPlanning();

		// The animated object is registered with the planning before the scenario element refers
		// to it as its transformable item.
		planning4D.addAnimatedObject(m_animatedObject);

		// 1) create empty planning scenario object
		My4DynScenario scenario = new My4DynScenario(null);

		// 2) create one scenario element
		My4DynScenarioElement scenarioElt = new My4DynScenarioElement(scenario);
		scenario.addScenarioElement(scenarioElt);
		// The scenario always contains exactly one element, with id "1", an empty name and no
		// start delay.
		int id = 1;
		scenarioElt.setId("" + id);
		scenarioElt.setName("");
		scenarioElt.setStartDeltaTime(0);
		scenarioElt.setTransformableItem(m_animatedObject);
		scenarioElt.setInitialReference_DUM(m_refProps);
		// Throws if no milestone exists, since the start pose comes from milestone 0 of the full
		// list.
		scenarioElt.setMatFromRefToStartPos(getMatFromReferenceToStartPosition());

		// 3) create a new kinematic and update milestones to fill the kinematic
		My4DynKinematic kinematic = planning4D.createNewKinematic();
		scenarioElt.setKinematic(kinematic);

		for (int i = 1; i < m_milestones.size(); i++)
		{
			// Milestone 0 only supplies the start pose; each later milestone i adds its step using
			// the rotation center of milestone i-1. For three milestones this adds two steps: 1
			// turning around center 0, and 2 around center 1.
			m_milestones.get(i).addToKinematic(kinematic, m_milestones.get(i - 1).getRotationCenter(), i);
		}

		// Durations are computed before settings, and both run before the kinematic is handed to
		// the planning and the scenario element is updated from it.
		kinematic.compileKinematicDuration();
		kinematic.compilekinematicSetting();

		// 3) add the final kinematic to the planning
		planning4D.addKinematic(kinematic);
		// compile (update) scenario element and scenario objects
		scenarioElt.updateScenarioElement();
		// The scenario element is updated before the scenario time so the total can be computed
		// from the element's refreshed timing.
		scenario.updateScenarioTime();

		// 4) add the scenario planning
		planning4D.addScenario(scenario);
		// Registering with the animation manager makes the new scenario playable; the reference is
		// also kept for getScenario.
		RvMy4DModule.getCurrent().getAnimationManager().register(scenario);

		m_scenario = scenario;

		return scenario;
	}

	public My4DynScenario createScenario_NEW()
	{
		// Same building sequence as createScenario, but it links valid milestones forward through
		// compile_NEW.
		compile_NEW(true);

		RvMy4DPlanning planning4D = RvMy4DModule.getCurrent().getMy4DPlanning();

		planning4D.addAnimatedObject(m_animatedObject);

		// 1) create empty planning scenario object
		My4DynScenario scenario = new My4DynScenario(null);

		// 2) create one scenario element
		My4DynScenarioElement scenarioElt = new My4DynScenarioElement(scenario);
		scenario.addScenarioElement(scenarioElt);
		int id = 1;
		scenarioElt.setId("" + id);
		scenarioElt.setName("");
		scenarioElt.setStartDeltaTime(0);
		scenarioElt.setTransformableItem(m_animatedObject);
		scenarioElt.setInitialReference_DUM(m_refProps);
		// The start pose still comes from milestone 0 of the full list, even when that milestone
		// is not valid.
		scenarioElt.setMatFromRefToStartPos(getMatFromReferenceToStartPosition());

		// 3) create a new kinematic and update milestones to fill the kinematic
		My4DynKinematic kinematic = planning4D.createNewKinematic();
		scenarioElt.setKinematic(kinematic);

		List<TrajectoryMilestone> validMilestones = getValidMilestones();

		// Each valid milestone except the last adds a step using its own rotation center, with i
		// as the valid-list position; two valid milestones give one kinematic step.
		for (int i = 0; i < validMilestones.size()-1; i++)
		{
			validMilestones.get(i).addToKinematic(kinematic, validMilestones.get(i).getRotationCenter(), i);
		}

		kinematic.compileKinematicDuration();
		kinematic.compilekinematicSetting();

		// 3) add the final kinematic to the planning
		planning4D.addKinematic(kinematic);
		// compile (update) scenario element and scenario objects
		scenarioElt.updateScenarioElement();
		scenario.updateScenarioTime();

		// 4) add the scenario planning
		planning4D.addScenario(scenario);
		RvMy4DModule.getCurrent().getAnimationManager().register(scenario);

		m_scenario = scenario;

		return scenario;
	}

	public My4DynScenario getScenario()
	{
		return m_scenario;
	}

	/*************************************************************************************************
	 * PERSISTENCE
	 ************************************************************************************************/

	public void setMilestones(List<TrajectoryMilestone> tmpTrajectoryMileStones)
	{
		// Replaces the list reference itself, so the caller's list becomes the stored one.
		m_milestones = tmpTrajectoryMileStones;
	}

	public RvDEElement getAnimatedObject()
	{
		return m_animatedObject;
	}

	/**
	 * Needs an animated object to be set, since its name, id and type are read without a null
	 * check.
	 */
	@Override
	public boolean writeJSON(JsonObjectBuilder into)
	{
		// 1) write animated object
		JsonObjectBuilder animatedObjectBuilder = Json.createObjectBuilder()
				.add("name", this.m_animatedObject.getName())
				.add("id", this.m_animatedObject.id())
				.add("type", this.m_animatedObject.type());

		RvDEElement animated;
		if((animated = this.m_animatedObject) instanceof RvDEItemGroup)
		{
			RvDEItemGroup grp = (RvDEItemGroup) animated;
			// For a group, the source file is its plain path when it has no transient data,
			// otherwise the transient path.
			animatedObjectBuilder.add("sourceFile", grp.relatedTransientData() == null ? grp.path() : grp.getTransientPath().toString());
		}
		RvDEElement animatedElement;
		if((animatedElement = this.m_animatedObject) instanceof RvDEItem){

			RvDEItem item = (RvDEItem) animatedElement;
			RvTransientData relatedTransientData = item.getRelatedTransientData();
			if(relatedTransientData != null)
				animatedObjectBuilder.add("sourceFile", relatedTransientData.getPathFull().toString());
			// classId is written only for items; attachedDEElement uses its presence to decide
			// between item and item group lookup when reading back.
			animatedObjectBuilder.add("classId", item.classId());
		}

		into.add("animatedObject", animatedObjectBuilder);

		// 2) write all recorded milestones
		JsonArrayBuilder milestonesArrayBuilder = Json.createArrayBuilder();

		for (TrajectoryMilestone milestone : m_milestones)
		{
			JsonObjectBuilder milestoneBuilder = Json.createObjectBuilder();
			// Each milestone writes itself into its own object, so the array order matches the
			// list order.
			milestone.writeJSON(milestoneBuilder);
			milestonesArrayBuilder.add(milestoneBuilder);
		}
		into.add("milestones", milestonesArrayBuilder);

		return true;
	}

	@Override
	public boolean readJSON(JsonObject from)
	{
		// 1) load animated object
		attachedDEElement(from);

		// 2) load milestones
		JsonArray milestones = from.getJsonArray("milestones");

		// Milestones are appended to the existing list without clearing it, so reading twice into
		// the same instance doubles them.
		for(JsonObject milestoneObject : milestones.getValuesAs(JsonObject.class))
		{
			TrajectoryMilestone milestone = new TrajectoryMilestone(milestoneObject);

			this.m_milestones.add(milestone);
		}

		return true;
	}

	private void attachedDEElement(JsonObject from)
	{
		// Lookups go through the main project's group structure, so the element must already exist
		// there for the link to succeed.
		RvGroupStructure groupStructure = RvProjectManager.getCurrent().getMainProject().getDE().getGroupStructure();

		int itemId = 0;
		JsonObject obj = from.getJsonObject("animatedObject");
		// A missing id leaves itemId at 0.
		if(obj.containsKey("id"))
			itemId = obj.getInt("id");

		if(obj.containsKey("classId")){
			this.setAnimatedObject(groupStructure.getItem(itemId));
		}else{
			this.setAnimatedObject(groupStructure.getItemGroupById(itemId));
		}

		//to init m_refProp
		if(getAnimatedObject() != null){
			// When no element matches the id, the reference properties are left as they were.
			RvConfigurationManager currentProperties = getAnimatedObject().getCurrentProperties();
			setReferenceProperties(currentProperties);


		}

	}

	/*************************************************************************************************
	 * APPLY-PROPOSITION
	 ************************************************************************************************/

	public void applyDeltaFromReference(@NotNull Mat4f matDelta)
	{
		// Nothing to shift when the list is null or empty.
		if (RvUtil.isNullOrEmpty(m_milestones)) { return; }

		for (TrajectoryMilestone milestone : m_milestones)
		{
			// Milestones without a reference matrix are skipped and stay unset.
			if (milestone.matFromReferenceIsSet())
			{
				// The delta is multiplied onto each milestone's existing start matrix, moving
				// every set pose by the same change of reference.
				milestone.setMatFromReferenceToMilestoneStart(RvMatrixTransformation.prod(milestone.getMatFromReferenceToMilestoneStart(), matDelta));
			}
		}

	}


	/*************************************************************************************************
	 *
	 * DRAW PLANING ROUTINES
	 *
	 ************************************************************************************************/

	public boolean drawOverlay(Graphics2D graphics, RvAppState.FrameType type, RvPanel panel, int selectedMilestoneIndex)
	{
		// Returns false without drawing when the panel or its canvas is missing, or when the
		// animated object is absent or hidden in this panel; otherwise returns true even if
		// nothing was visible.
		if (panel == null || panel.canvas() == null) return false;
		if(m_animatedObject == null || !m_animatedObject.checkIfShouldBeDisplayed(panel) )
			return false;

		Vector3d direction = new Vector3d();// lookAtDirection
		Point3d eye = new Point3d(); // lookAtEyePosition
		Vector3d up = new Vector3d(); // lookAtUpDirection
		// Camera eye and direction are used below only to test whether each 3D point is visible
		// before drawing.
		panel.canvas().getLookAtParameters(direction, eye, up, null);

		int i;
		Point3d[] verticesCommon;
		boolean[] visibleFlag;
		Point3f P;
		Point3d P1, P2;
		Point3f rotCenterAtStart, rotCenterAtEnd;
		Mat4f matFromRef, matToRef, matNextFromRef, matFromCurrentToNext;

		// draw trajectory route (= transformed item BOX segment)
		RvGenericBoxItem refBox = m_refProps != null ? (RvGenericBoxItem)m_refProps.getConfigurationItem("BOX") : null;

		List<TrajectoryMilestone> validMilestones = getValidMilestones();

		int nbValidMilestones = validMilestones != null ? validMilestones.size() : 0;

		int iValid;
		for (iValid = 0; iValid < nbValidMilestones; iValid++)
		{
			// Maps the valid-list position back to the full-list index so it can be compared with
			// selectedMilestoneIndex.
			i = getSourceMilestoneIndex(iValid); // to retrieve milestone id
			float[] dash1 = {5.0f};
			Paint hedgePaint = (i == selectedMilestoneIndex)?Color.YELLOW:Color.ORANGE;
			// The selected milestone is drawn with a 3-pixel yellow dashed line, others with a
			// 2-pixel orange one; both use 5-unit dashes.
			BasicStroke hedgeStroke =(i == selectedMilestoneIndex)? new BasicStroke(3, BasicStroke.CAP_BUTT,
					BasicStroke.JOIN_MITER, 5.0f, dash1, 0.0f):new BasicStroke(2, BasicStroke.CAP_BUTT,
					BasicStroke.JOIN_MITER, 5.0f, dash1, 0.0f);
			Composite hedgeComposite = null;

			TrajectoryMilestone milestone = validMilestones.get(iValid);

			if (milestone.matFromReferenceIsSet())
			{
				matFromRef = milestone.getMatFromReferenceToMilestoneStart();

				if (refBox != null)
				{
					verticesCommon = new Point3d[8];
					visibleFlag = new boolean[8];
					//***********************
					for (int j = 0; j < 8; j++)
					{
						P = refBox.getCopyVertex(j, false);

						if (matFromRef != null) { matFromRef.transform(P); }

						verticesCommon[j] = IRvProject.data2Common(P, m_animatedObject.getRelatedProject());
						visibleFlag[j] = RvUtilJava2D.checkIfVisible(verticesCommon[j], eye, direction);
					}

					List<Point2i> visibleSegments = new ArrayList<>();

					// Corners 0-3 and 4-7 form two faces; each k adds the edge to the next corner
					// on both faces plus the edge joining them, giving 12 edges. For k=3 this adds
					// (3,0), (7,4) and (3,7); an edge is kept only when both ends are visible.
					for (int k = 0; k < 4; k++)
					{
						if (visibleFlag[k] && visibleFlag[(k + 1) % 4]) { visibleSegments.add(new Point2i(k, (k + 1) % 4)); }

						if (visibleFlag[4 + k] && visibleFlag[4 + (k + 1) % 4]) { visibleSegments.add(new Point2i(4 + k, 4 + (k + 1) % 4)); }

						if (visibleFlag[k] && visibleFlag[4 + k]) { visibleSegments.add(new Point2i(k, 4 + k)); }
					}

					for (Point2i seg : visibleSegments)
					{
						P1 = verticesCommon[seg.x];
						P2 = verticesCommon[seg.y];

						RvUtilJava2D.drawSegment(P1.x, P1.y, P1.z,
								P2.x, P2.y, P2.z,
								false, false, 0, false, true,
								hedgePaint, hedgePaint, null, hedgeStroke, null, hedgeComposite,
								panel.canvas(), graphics);
					}
				}

			}
		}

		//*************************************************************************************************************************
		// draw trajectory milestone rotation centers

		int radius_default = 6;
		Color colContour_default = Color.WHITE, colFill_default = Color.CYAN;
		Composite fillComposite_default = RvDisplay3DManager.fillComposite;

		int radius_selected = 12;
		Color colContour_selected = Color.WHITE, colFill_selected = Color.RED;
		Composite fillComposite_selected = RvDisplay3DManager.fillCompositeSelected;

		// Stops one short of the end because each center needs the next valid milestone to find
		// where it lands.
		for (iValid = 0; iValid < nbValidMilestones - 1; iValid++)
		{
			i = getSourceMilestoneIndex(iValid); // retrieve original milestone id

			// Only the current milestone's circle reflects selection; the projected circle at the
			// next pose always uses default size and colors.
			int radius = (i == selectedMilestoneIndex) ? radius_selected : radius_default;
			Color colContour = (i == selectedMilestoneIndex) ? colContour_selected : colContour_default;
			Color colFill = (i == selectedMilestoneIndex) ? colFill_selected : colFill_default;
			Composite fillComposite = (i == selectedMilestoneIndex) ? fillComposite_selected : fillComposite_default;

			TrajectoryMilestone milestone = validMilestones.get(iValid);
			TrajectoryMilestone milestoneNext = validMilestones.get(iValid + 1);

			if (milestone.rotationCenterIsSet() && milestone.matFromReferenceIsSet() && milestoneNext.matFromReferenceIsSet())
			{
				// compute the two points P1 (rotation center at milestone) and P2 (projected point at next milestone)
				matFromRef = milestone.getMatFromReferenceToMilestoneStart();
				// Composing the inverse of the current pose with the next pose gives the motion
				// from this milestone to the next, which is then applied to the rotation center.
				matToRef = RvMatrixTransformation.invert(matFromRef);
				matNextFromRef = milestoneNext.getMatFromReferenceToMilestoneStart();

				rotCenterAtStart = milestone.getRotationCenter();
				P1 = IRvProject.data2Common(rotCenterAtStart, m_animatedObject.getRelatedProject());

				rotCenterAtEnd = new Point3f(rotCenterAtStart);
				matFromCurrentToNext = RvMatrixTransformation.prod(matNextFromRef, matToRef);
				matFromCurrentToNext.transform(rotCenterAtEnd);
				P2 = IRvProject.data2Common(rotCenterAtEnd, m_animatedObject.getRelatedProject());

				//***********************
				boolean isVisibleP1 = RvUtilJava2D.checkIfVisible(P1, eye, direction);
				boolean isVisibleP2 = RvUtilJava2D.checkIfVisible(P2, eye, direction);

				// draw circles for current milestone (radius = radius/colors according to whether milestone is selected or not)
				// and circle for next milestone (using default radius/colors)
				if(isVisibleP1)
				RvUtilJava2D.drawCircleVertex(P1, radius, panel.canvas(), graphics, colContour, colFill, true, true, fillComposite);

				if(isVisibleP2)
				RvUtilJava2D.drawCircleVertex(P2, radius_default, panel.canvas(), graphics, colContour_default, colFill_default, true, true, fillComposite_default);

			}
		}

		//*************************************************************************************************************************
		// draw full trajectory (= continuous path)

		// get full trajectory path as matrix list
		double translationStep = 1.0;
		// Path sampling uses a step of 1.0 distance unit and 10 degrees converted to radians.
		double rotationStep = RvUtilGeom.deg2rad(10); // in radians

		List<Pair<TrajectoryMilestone,Mat4d>> trajectoryPath = getTrajectoryPath(translationStep, rotationStep);

		BasicStroke pathStroke_default = new BasicStroke(1), pathStroke_selected = new BasicStroke(2);
		// The path origin comes from milestone 0 of the full list, so that milestone must itself
		// be positioned and have a rotation center for the path to be drawn.
		TrajectoryMilestone firstMilestone = getMilestone(0);

		// At least two poses are needed to form one segment.
		if (refBox != null && firstMilestone != null &&
				firstMilestone.matFromReferenceIsSet() && firstMilestone.rotationCenterIsSet() &&
				trajectoryPath != null && trajectoryPath.size() > 1)
		{
			matFromRef = firstMilestone.getMatFromReferenceToMilestoneStart();

			for (i = 0; i < trajectoryPath.size() - 1; i++)
			{
				// extract two consecutive poses
				Pair<TrajectoryMilestone,Mat4d> pos1 = trajectoryPath.get(i);
				Pair<TrajectoryMilestone,Mat4d> pos2 = trajectoryPath.get(i + 1);

				// get corresponding matrices from startPos and compute matFromRef for each pose using matFromRefAtStartPos

				Mat4d matFromStartToPos1 = pos1.getValue();
				Mat4d matFromStartToPos2 = pos2.getValue();

				TrajectoryMilestone validMilestone1 = pos1.getKey();
				TrajectoryMilestone validMilestone2 = pos2.getKey();

				// Each sampled pose matrix is relative to the start position, so it is combined
				// with the first milestone's matrix to place the box in data space.
				Mat4d matFromRefToPos1 = RvMatrixTransformation.prod(matFromStartToPos1, matFromRef);
				Mat4d matFromRefToPos2 = RvMatrixTransformation.prod(matFromStartToPos2, matFromRef);

				// apply each matrix on some box vertices

				verticesCommon = new Point3d[1]; // use a single point
				visibleFlag = new boolean[1];

				// 1) apply current matrix on box vertices
				for (int j = 0; j < 1; j++)
				{
					// Only the box center is followed, so the drawn path is a polyline of center
					// positions.
					P = refBox.getCenter(); // simply consider box center

					if (matFromRefToPos1 != null) { matFromRefToPos1.transform(P); }

					verticesCommon[j] = IRvProject.data2Common(P, m_animatedObject.getRelatedProject());
					visibleFlag[j] = RvUtilJava2D.checkIfVisible(verticesCommon[j], eye, direction);
				}

				Point3d[] verticesCommonPos2 = new Point3d[1];
				boolean[] visibleFlagPos2 = new boolean[1];

				// 2) apply next matrix on box vertices
				for (int j = 0; j < 1; j++)
				{
					P = refBox.getCenter();

					if (matFromRefToPos2 != null) { matFromRefToPos2.transform(P); }

					verticesCommonPos2[j] = IRvProject.data2Common(P, m_animatedObject.getRelatedProject());
					visibleFlagPos2[j] = RvUtilJava2D.checkIfVisible(verticesCommonPos2[j], eye, direction);
				}

				// 3) draw segment between two consecutive poses for each vertex
				int iMilestone = (validMilestone1 == validMilestone2) ? m_milestones.indexOf(validMilestone1) : m_milestones.indexOf(validMilestone2);

				Paint hedgePaint =(iMilestone != selectedMilestoneIndex)?Color.CYAN:Color.YELLOW;
				BasicStroke pathStroke =(iMilestone != selectedMilestoneIndex)? pathStroke_default:pathStroke_selected;
				List<Point2i> visibleSegments = new ArrayList<>();

				for (int k = 0; k < 1; k++)
				{
					// The segment is drawn only when both endpoints are visible.
					if (visibleFlag[k] && visibleFlagPos2[k]) { visibleSegments.add(new Point2i(k, k)); }

				}

				for (Point2i seg : visibleSegments)
				{
					P1 = verticesCommon[seg.x];
					P2 = verticesCommonPos2[seg.y];

					RvUtilJava2D.drawSegment(P1.x, P1.y, P1.z,
							P2.x, P2.y, P2.z,
							false, false, 0, false, true,
							hedgePaint, hedgePaint, null, pathStroke, null, null,
							panel.canvas(), graphics);
				}
			}
		}

		return true;
	}


	/**
	 * return the full trajectory (e.g., list of relative matrices)
	 */
	public List<Pair<TrajectoryMilestone,Mat4d>> getTrajectoryPath(double translationStep, double rotationStep)
	{
		// create a temp kinematic ensuring milestone compilation
		compile_NEW(true);
		// compile_NEW runs first so the valid milestones carry up-to-date step data before a
		// throwaway kinematic is built from them.
		List<TrajectoryMilestone> validMilestones = getValidMilestones();

		List<Pair<TrajectoryMilestone,Mat4d>> trajectoryPath = new ArrayList<>();

		if (RvUtil.isNullOrEmpty(validMilestones)) { return trajectoryPath; }

		// This kinematic is local and is not added to any planning.
		My4DynKinematic kinematic = new My4DynKinematic();

		for (int i = 0; i < validMilestones.size()-1; i++)
		{
			validMilestones.get(i).addToKinematic(kinematic, validMilestones.get(i).getRotationCenter(), i);
		}

		kinematic.compileKinematicDuration();
		kinematic.compilekinematicSetting();

		List<My4DynKinematicElement> kineElems = kinematic.getKinematicElementList();

		if (RvUtil.isNullOrEmpty(kineElems)) { return trajectoryPath; }

		// The first pose is element 0 at ratio 0, the start of the whole path.
		trajectoryPath.add(new Pair<>(validMilestones.get(0),kinematic.getAnimationMatrix(0, 0)));

		for (int i = 0; i < kineElems.size(); i++)
		{
			My4DynKinematicElement kineElem = kineElems.get(i);

			Point3f t = kineElem.getComponentLastTranslation();
			double translation = Math.sqrt(t.x * t.x + t.y * t.y + t.z * t.z);
			double rotAngle = kineElem.getAngleValue();

			// The number of samples for a step is whichever of translation or rotation needs more.
			// For a step of length 2.5 with a 0.5 angle, 2.5/1.0 gives 3 and 0.5/0.1745 gives 3,
			// so poses at ratios 1/3, 2/3 and 1 are added.
			int nbNeededStepsForTranslation = (int) Math.ceil(translation / translationStep);
			int nbNeededStepsForRotation = (int) Math.ceil(rotAngle / rotationStep);

			int nbNeededSteps = Math.max(nbNeededStepsForTranslation, nbNeededStepsForRotation);

			// sample the kinematic element only when it needs at least one step
			if(nbNeededSteps > 0)
			for (int iStep = 1; iStep <= nbNeededSteps; iStep++)
			{
				float ratio = (float) iStep / (float) nbNeededSteps;

				Mat4d matFromStart = kinematic.getAnimationMatrix(i, ratio);
				// Kinematic element i is paired with valid milestone i, the milestone that added
				// it.
				trajectoryPath.add(new Pair<>(validMilestones.get(i), matFromStart));
			}
		}

		return trajectoryPath;
	}

	private List<TrajectoryMilestone> getValidMilestones()
	{
		List<TrajectoryMilestone> validMilestones = new ArrayList<>();

		for (TrajectoryMilestone milestone : m_milestones)
		{
			// A milestone is valid only when both its reference matrix and rotation center are
			// set; the original order is kept.
			if ((milestone.matFromReferenceIsSet()) && milestone.rotationCenterIsSet())
			{
				validMilestones.add(milestone);
			}
		}
		return validMilestones;
	}

	private int getSourceMilestoneIndex(int validIndex)
	{
		// Rebuilds the valid list on each call; returns -1 when there are no valid milestones, and
		// validIndex must be within the valid list's range.
		List<TrajectoryMilestone> validMilestones = getValidMilestones();

		if (RvUtil.isNullOrEmpty(validMilestones)) { return -1; }

		TrajectoryMilestone milestone = validMilestones.get(validIndex);

		return m_milestones.indexOf(milestone);
	}

}

/*
 * Callback interface for changes to planning data: imports, activities, items, volumes, scenarios,
 * kinematics, animated objects, remote-controlled objects and the overall structure. Each callback
 * receives an RvMy4DPlanningEvent. None has a default body, so an implementer must provide every
 * method, even those it ignores.
 */
package planning;

import java.util.EventListener;

public interface RvMy4DPlanningListener extends EventListener {

	public void planningImported(RvMy4DPlanningEvent evt);

	public void my4DDataImported(RvMy4DPlanningEvent evt);

	public void activityModified(RvMy4DPlanningEvent evt);

	/**
	 * Singular and plural variants are separate callbacks, so a listener that cares about both
	 * cases must handle each of them.
	 */
	public void activitiesModified(RvMy4DPlanningEvent evt);

	public void itemModified(RvMy4DPlanningEvent evt);

	public void volumeCreated(RvMy4DPlanningEvent evt);

	public void volumeModified(RvMy4DPlanningEvent evt);

	public void volumeDeleted(RvMy4DPlanningEvent evt);

	// --------------------------------------------------------
	// SCENARIO
	// --------------------------------------------------------
	public void scenarioCreated(RvMy4DPlanningEvent evt);

	public void scenarioModified(RvMy4DPlanningEvent evt);

	public void scenariosModified(RvMy4DPlanningEvent evt);

	public void scenarioDeleted(RvMy4DPlanningEvent evt);

	public void kinematicCreated(RvMy4DPlanningEvent evt);

	public void kinematicModified(RvMy4DPlanningEvent evt);

	public void kinematicDeleted(RvMy4DPlanningEvent evt);


	public void animatedObjectCreated(RvMy4DPlanningEvent evt);

	public void animatedObjectModified(RvMy4DPlanningEvent evt);

	public void animatedObjectDeleted(RvMy4DPlanningEvent evt);

	// create
	public void remoteControlObjectCreated(RvMy4DPlanningEvent remoteControlledObjectCreatedEvent);
	// modify
	public void remoteControlObjectModified(RvMy4DPlanningEvent remoteControlledObjectModifiedEvent);
	// delete
	public void remoteControlObjectDeleted(RvMy4DPlanningEvent remoteControlledObjectDeletedEvent);

	/**
	 * structureModified and structureModifiedLight are distinct callbacks, so a listener reacting
	 * to structure changes must implement both.
	 */
	public void structureModified(RvMy4DPlanningEvent evt);

	public void structureModifiedLight(RvMy4DPlanningEvent evt);
}

/*
 * Callbacks the kinematic structure calls on its registered listeners: three for single kinematic
 * changes and two for whole-structure changes.
 */
package planning.my4DElement.kinematics;

import java.util.EventListener;

public interface RvMy4DKinematicStructureListener extends EventListener {

	public void kinematicCreated (RvMy4DKinematicStructureEvent e);
	
	public void kinematicModified (RvMy4DKinematicStructureEvent e);
	
	public void kinematicDeleted (RvMy4DKinematicStructureEvent e);
	
	public void structureModified (RvMy4DKinematicStructureEvent e);

	public void structureModifiedLight (RvMy4DKinematicStructureEvent e);

}

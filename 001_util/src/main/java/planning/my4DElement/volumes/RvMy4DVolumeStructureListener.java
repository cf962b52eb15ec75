/*
 * Callbacks through which the volume structure reports changes to volumes and to the tree as a
 * whole, each with a structure event.
 */
package planning.my4DElement.volumes;

import java.util.EventListener;

public interface RvMy4DVolumeStructureListener 
	extends EventListener {

	
	public void volumeCreated(RvMy4DVolumeStructureEvent e);
	public void volumeModified(RvMy4DVolumeStructureEvent e);
	public void volumeDeleted(RvMy4DVolumeStructureEvent e);
	public void structureModified(RvMy4DVolumeStructureEvent e);
	public void structureModifiedLight(RvMy4DVolumeStructureEvent e);
}

/*
 * RvElementGCStructure calls elementGCModified and elementGCRemoved with an item event, and
 * structureModified always with null, so listeners must accept null.
 */
package orys.view.platines;

import java.util.EventListener;

public interface RvElementGCStructureListener extends EventListener
{
	public void elementGCModified(RvElementGCStructureEvent event); 
	public void elementGCAdded(RvElementGCStructureEvent event); 
	public void elementGCRemoved(RvElementGCStructureEvent event);
	public void structureModified(RvElementGCStructureEvent event);
	public void structureModifiedLight(RvElementGCStructureEvent event);
	
}

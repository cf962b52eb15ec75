/*
 * Event type carrying volume-structure data for structure listeners.
 */
package planning.my4DElement.volumes;

import app.RvGenericEvent;

public class RvMy4DVolumeStructureEvent 
	extends RvGenericEvent {
	
}

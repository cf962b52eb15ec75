/*
 * Callback interface through which listeners receive RvElementGCDetectionEvent notifications, one
 * call per event.
 */
package orys.orga;

import java.util.EventListener;

public interface RvElementGCDetectionListener extends EventListener
{
	// *****************************************************************************************************
	void onEventDetection(RvElementGCDetectionEvent event);
	// *****************************************************************************************************

}

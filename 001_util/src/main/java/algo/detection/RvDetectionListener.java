/*
 * Callback contract for detection events, such as those sent by RvDetectionFactory.fireEvent.
 */
package algo.detection;

import java.util.EventListener;

public interface RvDetectionListener extends EventListener
{
	public void onEventDetection(RvDetectionEvent event);
}

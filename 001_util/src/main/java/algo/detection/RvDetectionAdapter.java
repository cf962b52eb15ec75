/*
 * Base detection listener with an empty callback that subclasses override.
 */
package algo.detection;

public abstract class RvDetectionAdapter implements RvDetectionListener
{

	@Override
	public void onEventDetection(RvDetectionEvent event)
	{
	}
}

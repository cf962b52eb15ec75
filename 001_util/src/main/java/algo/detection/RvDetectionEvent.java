/*
 * Carries one detection progress info object to listeners, stored as given.
 */
package algo.detection;

public class RvDetectionEvent
{
	private RvDetectionProgressInfo m_progressInfo;

	public RvDetectionEvent(RvDetectionProgressInfo progressInfo)
	{
		super();
		m_progressInfo = progressInfo;
	}

	public RvDetectionProgressInfo getProgressInfo()
	{
		return m_progressInfo;
	}

}

package algo;

/**
 * Event sent by an algorithm to its listeners: progress while it runs, or a new result.
 */
public class RvAlgoEvent
{
	public enum Type
	{
		ON_GOING, RESULT_UPDATED
	}

	private final Type m_type;

	/**
	 * Progress between 0 and 1.
	 */
	private double m_progress;

	public RvAlgoEvent(Type type)
	{
		m_type = type;
	}

	public Type type()
	{
		return m_type;
	}

	public double getProgress()
	{
		return m_progress;
	}

	/**
	 * Returns this event so the call can be chained after construction.
	 */
	public RvAlgoEvent setProgress(double progress)
	{
		m_progress = progress;
		return this;
	}
}

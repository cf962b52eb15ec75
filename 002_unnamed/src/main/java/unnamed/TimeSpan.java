/*
 * A stopwatch that measures nothing: starting returns the inherited timer or a new
 * BatchScopeGuard.
 */
package unnamed;

class TimeSpan extends Stopwatch
{
	TimeSpan(String title, int time)
	{
		super(title, time);
	}

	@Override
	public ScopeGuard startAt(long micros)
	{
		return timer;
	}

	@Override
	public void stop()
	{
	}

	@Override
	public ScopeGuard startBatchAt(long micros)
	{
		return new BatchScopeGuard();
	}
}

/*
 * Both log overloads discard the message, arguments and throwable.
 */
package unnamed;

public class NoOpLogger extends Log
{
	@Override
	public void log(String message, Object... arguments)
	{
	}

	@Override
	public void log(Throwable throwable, String message, Object... arguments)
	{
	}
}

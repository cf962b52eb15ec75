/*
 * Wraps a format string, its parameters and an optional throwable as a log4j Message. Formatting
 * happens only when getFormattedMessage is called, and it runs again on each call because no
 * result is kept.
 */
package unnamed;

import rv3D.NotNull;
import rv3D.Nullable;

import org.apache.logging.log4j.message.Message;

/**
 * An implementation of {@link Message} that formats text only when necessary.
 */
public final class LazyMessage implements Message
{
	private final Object[] parameters;

	@NotNull private final String format;

	@Nullable private final Throwable throwable;

	private MessageFormatter formatter;

	LazyMessage(MessageFormatter formatter, Object[] parameters, @NotNull String format, @Nullable Throwable throwable)
	{
		this.formatter = formatter;
		this.parameters = parameters;
		this.format = format;
		this.throwable = throwable;
	}

	@Override
	public String getFormattedMessage()
	{
		return formatter.format(format, parameters);
	}

	@Override
	public String getFormat()
	{
		return format;
	}

	@Override
	public Object[] getParameters()
	{
		return parameters;
	}

	@Override
	public Throwable getThrowable()
	{
		return throwable;
	}
}

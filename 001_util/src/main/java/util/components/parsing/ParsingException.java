package util.components.parsing;

import java.util.Objects;

import rv3D.NotNull;

/**
 * Parser error tied to a source line, reported as e.g. "[12] unexpected token".
 */
class ParsingException extends Exception
{
	protected final int m_iLine;
	
	ParsingException(@NotNull String sMessage, int iLine)
	{
		// A null message fails here instead of printing "null" later.
		super(Objects.requireNonNull(sMessage));
		m_iLine = iLine;
	}
	
	
	@Override
	public String getMessage()
	{
		return String.format("[%d] %s", m_iLine, super.getMessage());
	}
	
}

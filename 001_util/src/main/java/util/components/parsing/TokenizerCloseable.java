/*
 * A StreamTokenizer that keeps its Reader so close() can close it. The field is then nulled, so
 * repeat calls return true. An IOException is logged and gives false.
 */
package util.components.parsing;

import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;

import util.logging.Rvlog;

public class TokenizerCloseable extends StreamTokenizer
{
	private Reader m_reader;

	public TokenizerCloseable(Reader reader)
	{
		super(reader);
		m_reader = reader;
	}

	public boolean close()
	{
		try
		{
			if (m_reader != null)
			{
				m_reader.close();
				m_reader = null;
			}
			return true;
		}
		catch (IOException e)
		{
			Rvlog.logger.debug(Rvlog.toString(e));
			return false;
		}
	}
}

/*
 * Holds the outcome of one rule parse: a stack of ParsedBlockInfo entries, an optional exception,
 * a rule tree under a RuleCondition root, a cursor node and the source file. ok() passes only when
 * both the stack and the exception are empty, and errorReport logs the result on that basis.
 * clear() resets everything except the source file, so the object can be reused for another parse.
 */
package util.components.parsing;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;

import notifications.NotificationsUtil;

import rv3D.NotNull;
import rv3D.Nullable;

import util.logging.Rvlog;
import util.orga.RvMessageManager;

public class ParserResults
{
	/**
	 * Any entry still here makes ok() false, and errorReport dumps it through inspectStack.
	 */
	@NotNull
	protected Deque<ParsedBlockInfo> m_qStack = new ArrayDeque<ParsedBlockInfo>();

	@Nullable
	protected Exception m_exception;

	@NotNull
	protected RuleNode m_root = new RuleCondition();

	/**
	 * Starts at the root; setNode moves it and clear() sets it back to the root.
	 */
	@NotNull
	protected RuleNode m_node = m_root; // the last node added

	@Nullable
	protected File m_fileSource; // description of where the last set of results came from

	@NotNull
	public Deque<ParsedBlockInfo> getStack()
	{
		return m_qStack;
	}

	public void setException(@Nullable Exception e)
	{
		m_exception = e;
	}

	@Nullable
	public Exception getException()
	{
		return m_exception;
	}

	public boolean hasException()
	{
		if (getException() != null)
		{
			return true;
		}
		return false;
	}

	public boolean hasStack()
	{
		return !getStack().isEmpty();
	}

	/**
	 * For example, one leftover stack entry with no exception still gives false.
	 */
	public boolean ok()
	{
		if (!hasStack() && !hasException())
		{
			return true;
		}
		return false;
	}

	@NotNull
	public String getMessage()
	{
		// For a ParsingException the message already carries its "[line]" prefix.
		return getException() == null ? "" : getException().getMessage();
	}

	@NotNull
	public RuleNode getRoot()
	{
		return m_root;
	}

	@NotNull
	public RuleNode getNode()
	{
		return m_node;
	}


	@NotNull
	public File getFileSource()
	{
		return m_fileSource;
	}


	public void setFileSource(@Nullable File fileSource)
	{
		m_fileSource = fileSource;
	}

	public boolean isEmpty()
	{
		return m_root.isEmpty();
	}

	public boolean setNode(@NotNull RuleNode node)
	{
		if (node == null)
		{
			return false;
		}
		m_node = node;
		return true;
	}

	public ParserResults(File fileSource)
	{
		m_fileSource = fileSource;
	}

	/**
	 * The cast picks the File constructor, since a bare null would match both constructors.
	 */
	public ParserResults(@Nullable Exception e)
	{
		this((File)null);
		setException(e);
	}

	/**
	 * With bInspect true the report runs even on success; ok() true and bInspect false logs
	 * nothing.
	 */
	public boolean ok(boolean bInspect)
	{
		boolean bOK = ok();
		if (!bOK || bInspect)
		{
			errorReport(null);
		}
		return bOK;
	}


	public void errorReport(RvMessageManager mgr)
	{
		if (ok())
		{
			Rvlog.logger.info("Compiled successfully!");
			if (mgr != null)
			{
				mgr.logMessage(RvMessageManager.KEY_RULES, "Règles correctement compilées");
			}
			return;
		}
		
		// mgr may be null, in which case only the logger receives messages.
		if (mgr != null)
		{
			mgr.logMessage(NotificationsUtil.MessType.ERROR.getKey(), "Il existe des erreurs liées à l'interpretation des rêgles");
		}
		if (getException() instanceof ParsingException)
		{
			Rvlog.logger.error(getException().getMessage() + "\n");
			if (mgr != null)
			{
				mgr.logMessage(RvMessageManager.KEY_RULES, "ERREUR:"+getException().getMessage());
			}
			
		}
		else if(getException() != null)
		{
			// Non-parsing exceptions go to the log only, never to mgr.
			Rvlog.logger.error(Rvlog.toString(getException()));
		}
		if (hasStack())
		{
			Rvlog.logger.error(inspectStack());
		}
	}

	private String inspectStack()
	{
		StringBuilder sb = new StringBuilder();
		for (ParsedBlockInfo s : getStack())
		{
			// One line per entry, in the deque's iteration order.
			sb.append(s + "\n");
		}
		return sb.toString();
	}

	public void clear()
	{
		m_qStack.clear();
		m_exception = null;
		m_root.removeChildren();
		m_node = m_root;
	}

}

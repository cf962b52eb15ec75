package util.components.parsing;

import java.util.List;

import properties.IRvPropertyProvider;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtil;

/**
 * Leaf of the rules tree, holding an action to perform.
 *
 */
public class RuleAction extends RuleNode
{

	
	/**
	 * Action names as written in a rules file, each with the minimum number of parameters the
	 * action expects.
	 */
	public enum RuleActionType implements IMethodParse
	{
		/**
		 * Choose attribute and choose where to display it.
		 */
		ATTRIBUTE("", 0),
		
		VALUE_PROXY("", 0),

		/**
		 * Explanation of why the CV was assembled as it was.
		 */
		ASSEMBLY("assemble", 0),
		
		REMARKABLE("setAsRemarkable", 0),
		
		/**
		 * Add metadata variable.
		 */
		ADD_META_IMPORT("addImportMeta", 2),
		
		/**
		 * Add an annotation to the end of the assembly string of a subclass.
		 */
		SUBLIST_COLUMN("addColumnAssembly", 1),
		
		/**
		 * Choose which attributes display in Prop Manager (on select action?).
		 * (And choose priority)
		 */
		OUT_PM("showInPM",1),

		/**
		 * Choose which attributes display in hover action.
		 */
		OUT_BUBBLE("showInBubble", 1),

		/**
		 * Choose which attributes display in CSV.
		 */
		OUT_CSV("addColumnCSV", 2),
		
		SET_FLAG("setFlag", 2)
		;
		
		

		private String m_sKey;
		private int m_iMinParams;


		@Override
		public String getKey(){ return m_sKey; }

		@Override
		public int getMinParams() { return m_iMinParams; }

		RuleActionType(String sNameMethod, int iMinParams)
		{
			m_sKey = sNameMethod;
			m_iMinParams = iMinParams;
		}

		/**
		 * Exact, case-sensitive match on the method key; returns null when nothing matches.
		 */
		public static RuleActionType find(String sName)
		{
			if (RvUtil.isNullOrEmpty(sName))
			{
				return null;
			}

			for (RuleActionType eMethod : values())
			{
				if (eMethod.getKey().equals(sName))
				{
					return eMethod;
				}
			}
			return null;
		}
	}
	
	@Nullable
	private ElementCodeMethod m_element;

	/**
	 * Actions cannot have children.
	 */
	@Override
	public RvUtil.Result addChild(@NotNull final RuleNode child,
								  final int index)
	{
		throw new UnsupportedOperationException("Action Nodes cannot have children!");
	}
	
	
	/**
	 * Throws NullPointerException on a blank action, whose element is null.
	 */
	@NotNull
	public RuleActionType getType()
	{
		return (RuleActionType) m_element.getType();
	}

	
	@Nullable
	public ElementCodeMethod getElement()
	{
		return m_element;
	}

	@Nullable
	public List<IElementCode> getParams()
	{
		return m_element == null ? null : m_element.getList();
	}

	
	protected RuleAction(RuleNode parent, @Nullable ElementCodeMethod el)
	{
		super(parent);
		m_element = el;
	}
	

	/**
	 * Actions have no condition of their own; the tree walk applies them directly and never calls
	 * this.
	 */
	@Override
	protected boolean test(IRvPropertyProvider t)
	{
		return false;
	}
	
	

	/**
	 * Returns null, not an action, when either argument is null.
	 */
	public static RuleNode create(@NotNull RuleNode parent, @Nullable ElementCodeMethod elMethod)
	{
		if (parent == null || elMethod == null)
		{
			return null;
		}
		
		return new RuleAction(parent, elMethod);
	}


	@Override
	public String toString()
	{
		// Calls getType, so it fails on a blank action.
		return String.format("%s : minParams=%d", m_element, getType().getMinParams());
	}


	/**
	 * TODO: Is this method ever used?
	 */
	@Override
	public RuleAction cloneBlank()
	{
		return createBlank();
	}

	/**
	 * Parentless and without an element; getType and toString throw until one is set.
	 */
	public static RuleAction createBlank()
	{
		return new RuleAction(null, null);
	}

}

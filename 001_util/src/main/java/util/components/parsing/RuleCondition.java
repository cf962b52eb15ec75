package util.components.parsing;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import properties.IRvPropertyProvider;

import rv3D.NotNull;
import rv3D.Nullable;

public class RuleCondition extends RuleNode
{
	// invented "if XXX then" structure in the document
	public enum ConditionType
	{
		UNKNOWN,
		IF,
		ELSE,
		AND,
		OR;
		
		static ConditionType find(String sKey)
		{
			if (sKey == null)
			{
				return UNKNOWN;
			}
			// Matched by containment, so any key holding "else" (for example "elseif") maps to
			// ELSE before the other checks run.
			if (sKey.contains("else"))
			{
				return ELSE;
			}
			if (sKey.equals("if"))
			{
				return IF;
			}
			if (sKey.equals("and"))
			{
				return AND;
			}
			if (sKey.equals("or"))
			{
				return OR;
			}
			return UNKNOWN;
		}
	}

	public static final Predicate<?> TRUE_PRED = x -> true;

	/**
	 * A null predicate means the condition always passes.
	 */
	@Nullable
	protected Predicate<IRvPropertyProvider> m_predicate = x -> true;

	/**
	 * In addition to the condition found attached to the if.
	 */
	@NotNull
	protected ConditionType m_eType = ConditionType.UNKNOWN;

	@Nullable
	protected Predicate<IRvPropertyProvider> getPredicate()
	{
		return m_predicate;
	}

	protected void setPredicate(@Nullable Predicate<IRvPropertyProvider> predicate)
	{
		m_predicate = predicate;
	}


	/**
	 * Codes in the condition, and components of a function, will need to know about the
	 * items with whom they are associated.
	 *
	 * @param prov
	 * @return final evaluation of the stack: TRUE or FALSE
	 */
	IElementCode eval(@NotNull final IRvPropertyProvider prov)
	{
		final Predicate<IRvPropertyProvider> pred = getPredicate();
		final boolean bRes = pred == null || pred.test(prov);
		return new ElementCodeWord(Boolean.toString(bRes));
	}

	public RuleCondition()
	{
		// The default node is an IF with no predicate, so it always passes; this is what a results
		// root is.
		this(null, null, ConditionType.IF);
	}

	public RuleCondition(@Nullable RuleNode parent,
						 @Nullable Predicate<IRvPropertyProvider> predicate,
						 @Nullable String sKey)
	{
		this(parent, predicate, ConditionType.find(sKey));
	}

	public RuleCondition(@Nullable RuleNode parent,
						 @Nullable Predicate<IRvPropertyProvider> predicate,
						 @NotNull ConditionType eType)
	{
		super(parent);
		m_predicate = predicate;
		m_eType = eType;
	}

	/**
	 * Check if this item is properly executable/actionable.
	 */
	@Override
	public boolean test(IRvPropertyProvider t)
	{
		if (m_predicate == null)
		{
			return true;
		}
		return m_predicate.test(t);
	}

	/**
	 * Walks up to the root and collects each condition's predicate, nearest first; entries may be
	 * null.
	 */
	List<Predicate<IRvPropertyProvider>> getAncestorPredicates()
	{
		List<Predicate<IRvPropertyProvider>> vPredicates = new ArrayList<Predicate<IRvPropertyProvider>>();
		RuleNode node = this;
		while (node != null)
		{
			if (node instanceof RuleCondition)
			{
				vPredicates.add(((RuleCondition) node).m_predicate);
			}
			node = node.getParent();
		}

		return vPredicates;
	}

	@Override
	public String toString()
	{
		return String.format("%s, %d children, %s", m_eType.name(), getNumChildren(), m_predicate);
	}


	@Override
	public RuleCondition cloneBlank()
	{
		return createBlank();
	}

	public static RuleCondition createBlank()
	{
		return new RuleCondition();
	}
}

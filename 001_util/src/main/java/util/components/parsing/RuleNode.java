package util.components.parsing;

import app.ICloneable;
import app.NodeRole;
import app.TreeNode;

import java.util.function.Consumer;

import properties.IRvPropertyProvider;

import rv3D.NotNull;
import rv3D.Nullable;

public abstract class RuleNode extends TreeNode<ICloneable, RuleNode>
{
	public static final NodeRole RULE_ROLE = new NodeRole()
	{
		@Override
		public boolean acceptsPayload(@Nullable Object payload)
		{
			if (payload != null)
			{
				return true;
			}
			return false;
		}

		@Override
		public boolean acceptsChild(@Nullable NodeRole childRole)
		{
			return true;
		}
	};

	RuleNode()
	{
		this(null);
	}

	RuleNode(RuleNode parent)
	{
		super(parent, RULE_ROLE);
	}

	/**
	 * Recursive method that works from top down.
	 *
	 * @param actionToApply action to apply
	 * @param subject providing the properties that should be evaluated
	 * @return true if correctly treated ALL children, false if any failure anywhere
	 */
	public boolean forAllChildrenRecursive(@NotNull final Consumer<RuleNode> actionToApply,
										   @Nullable final IRvPropertyProvider subject)
	{
		if (actionToApply == null)
		{
			return false;
		}

		boolean bSkipCond = false;

		for (RuleNode nodeChild : childrenAsList()) // no children for rule actions
		{
			if (nodeChild instanceof RuleAction)
			{
				actionToApply.accept((RuleAction) nodeChild);
				// An action ends any pending chain, so a following ELSE is evaluated afresh.
				bSkipCond = false;
			}
			else if (nodeChild instanceof RuleCondition)
			{
				final RuleCondition cond = (RuleCondition) nodeChild;
				if (cond.m_eType == RuleCondition.ConditionType.IF)
				{
					// A new IF starts a chain even when an earlier sibling already matched.
					bSkipCond = false; // reset
				}

				// Order matters: once a branch has run, later branches in the chain are not even
				// tested.
				if (!bSkipCond && cond.test(subject))
				{
					bSkipCond = true; // only do first complete condition!!!
					if (!cond.forAllChildrenRecursive(actionToApply, subject))
					{
						return false;
					}
				}
			}
		}

		return true;
	}

	protected abstract boolean test(IRvPropertyProvider p);
}

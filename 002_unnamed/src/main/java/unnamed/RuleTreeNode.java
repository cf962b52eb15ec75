package unnamed;

import java.util.function.Consumer;

/** A node of a parsed rule script that can be walked: its actions are handed out where its conditions hold. */
public abstract class RuleTreeNode extends ItemTarget {

	/**
	 * Hands each action below this node to the action, going into a condition only if it holds for
	 * the subject and no earlier branch of its chain ran.
	 *
	 * @return false if the action is null or a branch failed
	 */
	public abstract boolean visit(Consumer<? super NodeItem> action, Accessor subject);
}

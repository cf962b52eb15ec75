package unnamed;

import java.util.function.Predicate;

/**
 * A condition of a rule script: the test it makes on an item and how it joins the
 * preceding condition. A condition without a test lets every item pass; a node made with
 * no arguments is the root of an empty rule set.
 */
public class EmptyRuleNode extends NodeItem {

	LogicKind logic;
	private Predicate<Accessor> predicate;

	public EmptyRuleNode() {
		this(null, null, null);
	}

	public EmptyRuleNode(NodeItem parent, Predicate<Accessor> predicate, LogicKind logic) {
		super(parent);
		this.predicate = predicate;
		this.logic = logic;
	}

	/**
	 * The test of the condition; without one every item passes.
	 */
	public Predicate<Accessor> getPredicate() {
		return predicate != null ? predicate : item -> true;
	}

	public void setPredicate(Predicate<Accessor> predicate) {
		this.predicate = predicate;
	}
}

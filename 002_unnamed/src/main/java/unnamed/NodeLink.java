package unnamed;

/** A link from an item to another item of its tree (its parent in a graph of items). */
public class NodeLink {

	private final Item3 target;

	public NodeLink(Item3 target) {
		this.target = target;
	}

	public Item3 getTarget() {
		return target;
	}
}

package unnamed;

/** A link from an item to another item of its tree (its parent in a graph of items). */
public class NodeLink {

	private final ProjectItem target;

	public NodeLink(ProjectItem target) {
		this.target = target;
	}

	public ProjectItem getTarget() {
		return target;
	}
}

package unnamed;

/** A change of a tree, with its named values (the tree, its controller, the node concerned). */
public class TreeEvent extends PropertyMap {

	private static final long serialVersionUID = 1L;

	public TreeEvent() {
	}
}

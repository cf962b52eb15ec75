package unnamed;

/** The tree of the references view: the snapshot its table shows. */
public class ReferenceController {

	private ExportedTreeNode root;

	public void setRoot(ExportedTreeNode root) {
		this.root = root;
	}

	public ExportedTreeNode buildTree() {
		return root;
	}

	/** The tree as the table shows it (see {@link #buildTree()}). */
	public TreeRoot export() {
		return buildTree();
	}
}

package unnamed;

/** The tree of the references view: the snapshot its table shows. */
public class ReferenceController {

	private TreeNode2 root;

	public void setRoot(TreeNode2 root) {
		this.root = root;
	}

	public TreeNode2 buildTree() {
		return root;
	}

	/** The tree as the table shows it (see {@link #buildTree()}). */
	public TreeRoot export() {
		return buildTree();
	}
}

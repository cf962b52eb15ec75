package unnamed;

/** The tree of the editions view: the snapshot its table shows. */
public class EditionProvider implements TimelineModel {

	private TreeNode2 root;

	public void setRoot(TreeNode2 root) {
		this.root = root;
	}

	@Override
	public TreeNode2 buildTree() {
		return root;
	}
}

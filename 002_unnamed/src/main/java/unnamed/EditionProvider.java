package unnamed;

/** The tree of the editions view: the snapshot its table shows. */
public class EditionProvider implements TimelineModel {

	private ExportedTreeNode root;

	public void setRoot(ExportedTreeNode root) {
		this.root = root;
	}

	@Override
	public ExportedTreeNode buildTree() {
		return root;
	}
}

package unnamed;

/**
 * The tree of a catalog as the tree tables show it: the catalog at the root, its system documents and
 * its named documents under it.
 */
public class CatalogNode implements NodeSource {

	private final TreeNode2 root = new TreeNode2();
	private CatalogNodeListener listener;

	public CatalogNode(Catalog2 catalog, Iterable<Document3> documents) {
		this.root.setData(catalog);
		for (Document3 document : documents) {
			TreeNode2 child = new TreeNode2();
			child.setData(document);
			this.root.addChild(child);
		}
	}

	@Override
	public TreeNode2 getRootNode() {
		return this.root;
	}

	public TreeNode2 getTreeNode() {
		return this.root;
	}

	/** Opens the tree fully in the views, or not. */
	public void setExpanded(boolean expanded) {
		if (expanded) {
			this.root.expand();
		}
	}

	public void setListener(CatalogNodeListener listener) {
		this.listener = listener;
	}

	public CatalogNodeListener getListener() {
		return this.listener;
	}
}

package unnamed;

/**
 * The tree of a catalog as the tree tables show it: the catalog at the root, its system documents and
 * its named documents under it.
 */
public class CatalogNode implements NodeSource {

	private final ExportedTreeNode root = new ExportedTreeNode();
	private CatalogNodeListener listener;

	public CatalogNode(DocumentCatalog catalog, Iterable<ProjectDocument> documents) {
		this.root.setData(catalog);
		for (ProjectDocument document : documents) {
			ExportedTreeNode child = new ExportedTreeNode();
			child.setData(document);
			this.root.addChild(child);
		}
	}

	@Override
	public ExportedTreeNode getRootNode() {
		return this.root;
	}

	public ExportedTreeNode getTreeNode() {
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

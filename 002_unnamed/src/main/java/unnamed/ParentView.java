package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The controller of a FlagUtils window: holds the root of the project tree, hands its items out as a tree
 * of rows (one per item) for the selector table, and passes the item chosen in a row
 * on to the window. Follows the changes of the views too (repainting the window).
 */
public class ParentView extends ViewListener {

	private final ApplicationState settings;
	private final FlagUtils owner;
	private final List<ParentViewListener> listeners = new CopyOnWriteArrayList<>();
	private ProjectNode root;
	private SelectorTable table;

	public ParentView(ApplicationState settings, FlagUtils owner) {
		super(owner);
		this.settings = settings;
		this.owner = owner;
	}

	public ApplicationState getSettings() {
		return this.settings;
	}

	public void addListener(ParentViewListener listener) {
		if (listener != null && !this.listeners.contains(listener)) {
			this.listeners.add(listener);
		}
	}

	public void removeListener(ParentViewListener listener) {
		this.listeners.remove(listener);
	}

	public ProjectNode getRoot() {
		return this.root;
	}

	/** Shows the tree of another project root; the table, when set, shows it again. */
	public void setRoot(ProjectNode root) {
		this.root = root;
		if (this.table != null) {
			this.table.refresh();
		}
	}

	public SelectorTable getTable() {
		return this.table;
	}

	public void setTable(SelectorTable table) {
		this.table = table;
	}

	/** The items of the root document and of its sub-documents, in tree order. */
	public List<ProjectItem> getItems() {
		List<ProjectItem> items = new ArrayList<>();
		if (this.root != null) {
			collect(this.root.getDocument(), items);
		}
		return items;
	}

	private static void collect(ProjectDocument document, List<ProjectItem> items) {
		if (document == null) {
			return;
		}
		items.addAll(document.getItems());
		for (int i = 0; i < document.getCount(); i++) {
			collect(document.getChild(i), items);
		}
	}

	/** A row of the tree: an item, its columns read from the item's properties. */
	public static class ItemRow implements Exportable, Invoker {
		private final ProjectItem item;

		public ItemRow(ProjectItem item) {
			this.item = item;
		}

		public ProjectItem getItem() {
			return this.item;
		}

		@Override
		public Object invoke(String method, String... params) {
			return this.item.getProperty(method, params);
		}
	}

	/** The tree of rows: under the root, one row per item of the project (see {@link #getItems}). */
	public ExportedTreeNode getTree() {
		ExportedTreeNode tree = new ExportedTreeNode();
		if (this.root != null) {
			tree.setData(this.root.getDocument());
			for (ProjectItem item : getItems()) {
				ExportedTreeNode row = new ExportedTreeNode();
				row.setData(new ItemRow(item));
				tree.addChild(row);
			}
		}
		tree.expand();
		return tree;
	}

	/** Selects the item in the window. */
	public void select(ProjectItem item) {
		if (this.owner != null) {
			this.owner.setSelectedNode(item);
		}
	}
}

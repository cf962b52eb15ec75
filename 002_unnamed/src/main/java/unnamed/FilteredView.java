package unnamed;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.JFrame;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * One tab of the main frame: the objects of the catalog that a predicate selects, held as a tree under a
 * root node and shown by a data table. The open views are listed in {@link Settings4#listeners}.
 */
public class FilteredView implements ViewObserver {

	private final ApplicationState platform;
	private final JFrame frame;
	private final Predicate<SelectableObject> filter;
	private final ExportedTreeNode root = new ExportedTreeNode();
	private DocumentCatalog catalog;
	private DataTable table;

	public FilteredView(ApplicationState platform, JFrame frame, Predicate<SelectableObject> filter) {
		this.platform = platform;
		this.frame = frame;
		this.filter = filter;
	}

	public ApplicationState getPlatform() {
		return platform;
	}

	public JFrame getFrame() {
		return frame;
	}

	public Predicate<SelectableObject> getFilter() {
		return filter;
	}

	public DocumentCatalog getCatalog() {
		return catalog;
	}

	public void setCatalog(DocumentCatalog catalog) {
		this.catalog = catalog;
	}

	public ExportedTreeNode getRoot() {
		return root;
	}

	public DataTable getTable() {
		return table;
	}

	public void setTable(DataTable table) {
		this.table = table;
	}

	/** The objects held under the root that the predicate selects, in tree order. */
	public List<SelectableObject> getItems() {
		List<SelectableObject> items = new ArrayList<>();
		for (Enumeration<TreeNode> e = root.depthFirstEnumeration(); e.hasMoreElements();) {
			TreeNode node = e.nextElement();
			if (node instanceof DefaultMutableTreeNode n && n.getUserObject() instanceof SelectableObject o
					&& (filter == null || filter.test(o))) {
				items.add(o);
			}
		}
		return items;
	}

	public void forEach(Consumer<SelectableObject> consumer) {
		getItems().forEach(consumer);
	}

	/** The objects of the catalog's element document that the predicate selects, put under the root anew. */
	public void reload() {
		root.removeAllChildren();
		ProjectDocument document = catalog != null ? catalog.getDocument(ElementType.DacElements) : null;
		if (document != null) {
			for (ProjectItem item : document.getItems()) {
				if (item instanceof SelectableObject o && (filter == null || filter.test(o))) {
					root.add(new DefaultMutableTreeNode(o));
				}
			}
		}
		if (table != null) {
			table.repaint();
		}
	}

	/**
	 * An object of the view changed, as a task working on it reported (001
	 * RvElementGCStructure.acknowledgeElementGCModified): the table shows it again.
	 */
	public void select(SelectableObject item) {
		if (table != null) {
			table.repaint();
		}
	}

	/** An item changed: the table shows it again. */
	@Override
	public void onEventItem(app.deitem.RvDEItemEvent event) {
		if (table != null) {
			table.repaint();
		}
	}

	/** Items were added, removed or moved in a group structure: the view is loaded again. */
	@Override
	public void onEventGroup(app.group.RvGroupStructureEvent event) {
		reload();
	}
}

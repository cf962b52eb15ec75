package unnamed;

import java.util.Arrays;

import org.jdesktop.swingx.treetable.DefaultTreeTableModel;
import org.jdesktop.swingx.treetable.TreeTableNode;

/**
 * Model of a result tree table with named columns.
 */
public class FileTreeModel extends DefaultTreeTableModel {

	private final String[] columnNames;

	public FileTreeModel(TreeTableNode root, String[] columnNames) {
		super(root, Arrays.asList((Object[]) columnNames));
		this.columnNames = columnNames;
	}

	/** A model whose rows show a tree snapshot: each node holding a row's object becomes a row. */
	public FileTreeModel(ExportedTreeNode snapshot, String[] columnNames) {
		this(toRow(snapshot, columnNames), columnNames);
	}

	private static ResultTreeNode toRow(javax.swing.tree.TreeNode node, String[] columnNames) {
		Object data = node instanceof javax.swing.tree.DefaultMutableTreeNode ? ((javax.swing.tree.DefaultMutableTreeNode) node).getUserObject() : null;
		ResultTreeNode row = new ResultTreeNode(data instanceof ObjectTransferable ? (ObjectTransferable) data
				: new ObjectTransferable(data instanceof Exportable ? (Exportable) data : null), columnNames);
		for (int i = 0; node != null && i < node.getChildCount(); i++) {
			row.add(toRow(node.getChildAt(i), columnNames));
		}
		return row;
	}

	public String[] getColumnNames() {
		return columnNames;
	}

	public String[] getHeaders() {
		return columnNames;
	}

	/**
	 * A node showing the object: added under the parent, or made the root without one.
	 */
	public ResultTreeNode createRoot(Exportable shown, ResultTreeNode parent) {
		ResultTreeNode node = new ResultTreeNode(new ObjectTransferable(shown), columnNames);
		if (parent != null) {
			insertNodeInto(node, parent, parent.getChildCount());
		} else {
			setRoot(node);
		}
		return node;
	}

	/**
	 * The node showing the object, searched from the given node or from the root.
	 */
	public ResultTreeNode findNode(Object shown, ResultTreeNode from) {
		TreeTableNode start = from != null ? from : getRoot();
		return start != null ? find(start, shown) : null;
	}

	private static ResultTreeNode find(TreeTableNode node, Object shown) {
		if (node instanceof ResultTreeNode) {
			ResultTreeNode result = (ResultTreeNode) node;
			if (result.getFilter() == shown) {
				return result;
			}
		}
		for (int i = 0; i < node.getChildCount(); i++) {
			ResultTreeNode found = find(node.getChildAt(i), shown);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}

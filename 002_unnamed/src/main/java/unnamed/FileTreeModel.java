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

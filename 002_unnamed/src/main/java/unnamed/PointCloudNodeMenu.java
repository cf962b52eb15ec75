package unnamed;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPopupMenu;

/** Menu of a point cloud node: copies a node's settings, applies the copied settings to a node, deletes a node. */
public class PointCloudNodeMenu extends JPopupMenu {

	private static final long serialVersionUID = 1L;

	private List<String> copied;

	/** Keeps the settings of the node (its written lines) for a later apply. */
	public void copy(PointCloudNode node) {
		copied = new ArrayList<>(node.writeLines());
	}

	/** Reads the copied settings into the node; nothing when none were copied. */
	public void apply(PointCloudNode node) {
		if (copied != null) {
			node.readLines(new ArrayList<>(copied), null);
		}
	}

	public void delete(PointCloudNode node) {
		node.remove(true);
	}
}

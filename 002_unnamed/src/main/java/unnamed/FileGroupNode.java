package unnamed;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node grouping the files of a project tree under a name.
 */
public class FileGroupNode extends DefaultMutableTreeNode {

	private static final long serialVersionUID = 1L;

	public FileGroupNode(String name) {
		super(name, true);
	}

	public String getName() {
		return (String) getUserObject();
	}
}

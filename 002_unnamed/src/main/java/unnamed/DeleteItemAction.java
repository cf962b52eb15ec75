/*
 * Point cloud node menu action that, when fired, passes the node fixed at construction to the
 * owning menu's delete method and keeps no other state.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class DeleteItemAction extends AbstractAction {
	
	private static final long serialVersionUID = 1L;
	final PointCloudNodeMenu owner;
	private final PointCloudNode node;

	DeleteItemAction(PointCloudNodeMenu menu, String name, PointCloudNode node) {
		super(name);
		this.owner = menu;
		this.node = node;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		owner.delete(node);
	}
}

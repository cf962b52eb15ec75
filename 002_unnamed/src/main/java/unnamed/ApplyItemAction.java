/*
 * Swing menu action that, when fired, hands the point cloud node fixed at construction to the
 * owning menu's apply method and keeps no other state.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ApplyItemAction extends AbstractAction {
	
	private static final long serialVersionUID = 1L;
	final PointCloudNodeMenu owner;
	private final PointCloudNode node;

	ApplyItemAction(PointCloudNodeMenu menu, String name, PointCloudNode node) {
		super(name);
		this.owner = menu;
		this.node = node;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		owner.apply(node);
	}
}

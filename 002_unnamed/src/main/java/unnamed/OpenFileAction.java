/*
 * Browser menu action that, when fired, passes its item's target to Explorer.open; the item is
 * fixed at construction and must be non-null.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class OpenFileAction extends AbstractAction {

	final BrowserMenu owner;
	private final BaseItem item;

	OpenFileAction(BrowserMenu menu, String name, BaseItem item) {
		super(name);
		this.owner = menu;
		this.item = item;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Explorer.open(this.item.getTarget());
	}
}

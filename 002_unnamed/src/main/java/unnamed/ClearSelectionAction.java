/*
 * Item menu action that clears its item's selection by setting it to null.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ClearSelectionAction extends AbstractAction {

	final ItemMenu owner;
	private final Accessor item;

	ClearSelectionAction(ItemMenu menu, String name, Accessor item) {
		super(name);
		this.owner = menu;
		this.item = item;
	}

	/**
	 * The item must be a ProjectItem, and casting null to Selection picks the setSelection
	 * overload that takes a Selection.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		((ProjectItem) item).setSelection((Selection) null);
	}
}

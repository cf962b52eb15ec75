/*
 * Filter menu action bound to one selection filter and one clipping item; when fired, it calls the
 * filter's setItemMode with ClippingState.NONE for that item, and both the filter and the item are
 * fixed at construction.
 */
package unnamed;

import demolition.RvClippingManager.ClippingState;
import app.filter.SelectionFilter;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ExecuteNoneAction extends AbstractAction {

	private static final long serialVersionUID = 1L;
	
	final FilterMenu owner;

	private final SelectionFilter filter;
	private final ClippingItem item;

	ExecuteNoneAction(FilterMenu menu, String name, SelectionFilter filter, ClippingItem item) {
		super(name);
		this.owner = menu;
		this.filter = filter;
		this.item = item;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		filter.setItemMode(ClippingState.NONE, item);
	}
}

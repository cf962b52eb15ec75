/*
 * Menu action that, when fired, asks the session context singleton to refresh, ignoring everything
 * in the event.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class BrowserRefreshAction extends AbstractAction {

	final BrowserMenu owner;

	BrowserRefreshAction(BrowserMenu menu, String name) {
		super(name);
		this.owner = menu;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		SessionContext.getInstance().refresh();
	}
}

package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class RefreshAction3 extends AbstractAction {

	final BrowserMenu owner;

	RefreshAction3(BrowserMenu menu, String name) {
		super(name);
		this.owner = menu;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		AppContext2.getInstance().refresh();
	}
}

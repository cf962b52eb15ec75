package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/** The default localize action of a style menu: a menu that can localize its object sets its own. */
class LocalizeCallback extends AbstractAction {

	final AbstractStyleMenu owner;

	LocalizeCallback(AbstractStyleMenu menu, String name) {
		super(name);
		this.owner = menu;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Log.Logger2.error("No localize action has been set for this menu");
	}
}

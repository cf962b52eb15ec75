package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ToggleAction3 extends AbstractAction {

	final BrowserMenu owner;
	private final Accessor item;

	ToggleAction3(BrowserMenu menu, String name, Accessor item) {
		super(name);
		this.owner = menu;
		this.item = item;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		((LocalizableEntity) item).toggle();
	}
}

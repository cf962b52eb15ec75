package unnamed;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/** Showing the language dialog selects the current language in its list. */
class ComponentMoveListener extends ComponentAdapter {

	final SettingsDialog2 owner;

	ComponentMoveListener(SettingsDialog2 owner) {
		this.owner = owner;
	}

	@Override
	public void componentShown(ComponentEvent e) {
		owner.selectCurrentLocale();
	}
}

package unnamed;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/** Showing the language dialog selects the current language in its list. */
class ComponentMoveListener extends ComponentAdapter {

	final LanguageDialog owner;

	ComponentMoveListener(LanguageDialog owner) {
		this.owner = owner;
	}

	@Override
	public void componentShown(ComponentEvent e) {
		owner.selectCurrentLocale();
	}
}

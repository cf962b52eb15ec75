package unnamed;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/** When the browser is shown with its filter panel, reloads the saved folder without flagging a user change. */
class ComponentWatcher extends ComponentAdapter {
	private final BrowserDialog owner;

	ComponentWatcher(BrowserDialog owner) {
		this.owner = owner;
	}

	@Override
	public void componentShown(ComponentEvent e) {
		if (owner.filterPanel == null || !owner.filterPanel.isVisible()) {
			return;
		}
		owner.loading = true;
		owner.refreshFilter();
		owner.checkPathChange();
		owner.loading = false;
	}
}

package unnamed;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** Keeps the page's scroll offset (the visible rectangle of its scroll pane) when the viewport changes. */
class ScrollOffsetListener implements ChangeListener {
	private final PageView owner;

	ScrollOffsetListener(PageView owner) {
		this.owner = owner;
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		if (owner.scrollPane != null) {
			owner.scrollOffset = owner.scrollPane.getViewport().getViewRect();
		}
	}
}

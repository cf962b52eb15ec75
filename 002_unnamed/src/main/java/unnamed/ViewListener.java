package unnamed;

import java.awt.Component;
import java.util.EventListener;

/** Follows the changes of a view: the component it serves is repainted on each change. */
public class ViewListener implements EventListener {

	private final Component owner;

	public ViewListener(Component owner) {
		this.owner = owner;
	}

	public Component getOwner() {
		return owner;
	}

	public void viewChanged(ViewEvent event) {
		if (owner != null) {
			owner.repaint();
		}
	}
}

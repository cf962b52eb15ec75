/*
 * Copies the primary action's new selected state into the view through setPrimaryChecked whenever
 * that action changes.
 */
package unnamed;

import bibliothek.gui.Dockable;
import bibliothek.gui.dock.action.SelectableDockAction;
import bibliothek.gui.dock.event.SelectableDockActionListener;

import java.util.Set;

class SelectionForwarderB implements SelectableDockActionListener {
	final SelectionOwner view;

	SelectionForwarderB(SelectionOwner source) {
		view = source;
	}

	@Override
	public void selectedChanged(SelectableDockAction action, Set<Dockable> dockables) {
		// Skipped while view.updating is set, so updates the view makes itself are not passed
		// back.
		if (!view.updating ) view.setPrimaryChecked(view.primaryAction.isSelected());
	}
}

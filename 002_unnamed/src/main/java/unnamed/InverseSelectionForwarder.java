/*
 * Forwards the inverse of an action's new selection to the view: when inverseAction changes,
 * setInverseChecked gets the negation of its selected state.
 */
package unnamed;

import bibliothek.gui.Dockable;
import bibliothek.gui.dock.action.SelectableDockAction;
import bibliothek.gui.dock.event.SelectableDockActionListener;

import java.util.Set;

class InverseSelectionForwarder implements SelectableDockActionListener {
	final SelectionOwner view;
	
	InverseSelectionForwarder(SelectionOwner viewBase) {
		view = viewBase;
	}

	@Override
	public void selectedChanged(SelectableDockAction action, Set<Dockable> dockables) {
		// Skipped while view.updating is set, so changes the view makes itself are not passed
		// back.
		if (!view.updating) view.setInverseChecked(!view.inverseAction.isSelected());
	}
}

package unnamed;

import bibliothek.gui.dock.action.actions.SimpleSelectableAction;

/**
 * A view with check actions for its primary, secondary and inverse selection; the forwarders
 * pass the state of each action to it, unless it is updating the actions itself.
 */
class SelectionOwner {

	boolean updating;
	SimpleSelectableAction primaryAction;
	SimpleSelectableAction secondaryAction;
	SimpleSelectableAction inverseAction;
	boolean primaryChecked;
	boolean secondaryChecked;
	boolean inverseChecked;

	void setPrimaryChecked(boolean checked) {
		primaryChecked = checked;
	}

	void setSecondaryChecked(boolean checked) {
		secondaryChecked = checked;
	}

	void setInverseChecked(boolean checked) {
		inverseChecked = checked;
	}
}

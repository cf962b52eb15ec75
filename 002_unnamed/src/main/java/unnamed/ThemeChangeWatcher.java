/*
 * Keeps the PanelOwner passed in at construction and is registered to receive Java bean property
 * change events.
 */
package unnamed;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ThemeChangeWatcher implements PropertyChangeListener {

	final PanelOwner owner;

	ThemeChangeWatcher(final PanelOwner owner) {
		this.owner = owner;
	}


	@Override
	public void propertyChange(PropertyChangeEvent evt) {
	}
}

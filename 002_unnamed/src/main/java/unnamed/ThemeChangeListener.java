/*
 * Keeps the PanelOwner passed in at construction and is registered to receive Java bean property
 * change events.
 */
package unnamed;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ThemeChangeListener implements PropertyChangeListener {

	final PanelOwner owner;

	ThemeChangeListener(final PanelOwner owner) {
		this.owner = owner;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
	}
}

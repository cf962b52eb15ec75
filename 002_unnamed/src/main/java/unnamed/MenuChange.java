/*
 * Carries a menu update to listeners: a dirty flag set in the constructor and an item list
 * attached through the chaining withItems.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class MenuChange {
	List<ScaleMenuItem> items = new ArrayList<>();
	boolean dirty = false;

	public MenuChange( final boolean dirty ) { this.dirty = dirty; }

	public boolean isDirty() { return dirty; }

	public MenuChange withItems( final List<ScaleMenuItem> items ) {
		this.items = items;
		return this;
	}

	public List<ScaleMenuItem> getItems() { return items; }
}

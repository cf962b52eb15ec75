package unnamed;

import java.util.ArrayList;
import java.util.List;

public class MenuChange {
	List<MenuItem2> items = new ArrayList<>();
	boolean dirty = false;

	public MenuChange( final boolean dirty ) { this.dirty = dirty; }

	public boolean isDirty() { return dirty; }

	public MenuChange withItems( final List<MenuItem2> items ) {
		this.items = items;
		return this;
	}

	public List<MenuItem2> getItems() { return items; }
}

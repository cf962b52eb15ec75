package unnamed;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Something with a context menu: it gives the menu items for a pointer position. Clicking it shows that menu.
 */
public interface Attributed {

	/** The menu items shown for {@code context} (where the pointer is, over which component). */
	Collection<MenuItem> getItems(PointerContext context);

	/** Shows the context menu at the click. */
	default void handleClick(MouseEvent e) {
		new PointerContext(this, e).show();
	}

	/** A menu of the given items (those that are not menu items are left out), whatever the pointer. */
	static Attributed of(List<?> items) {
		List<MenuItem> menu = new ArrayList<>();
		for (Object item : items) {
			if (item instanceof MenuItem) {
				menu.add((MenuItem) item);
			}
		}
		return context -> new ArrayList<>(menu);
	}

	static Attributed fromList(List<?> items) {
		return of(items);
	}
}

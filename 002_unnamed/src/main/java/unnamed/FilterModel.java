/*
 * Keeps a list of node listeners with no nulls or duplicates, and hands out the live list so
 * callers can notify them.
 */
package unnamed;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Owner of layers; keeps the listeners told about their changes.
 */
public class FilterModel {

	/**
	 * Copy-on-write lets callers iterate the returned list while listeners are added or removed,
	 * without a ConcurrentModificationException.
	 */
	private final List<NodeListener2> listeners = new CopyOnWriteArrayList<>();

	public void addListener(NodeListener2 listener) {
		// Null and already registered listeners are skipped, so each listener appears at most
		// once.
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(NodeListener2 listener) {
		listeners.remove(listener);
	}

	public List<NodeListener2> getListeners() {
		return listeners;
	}
}

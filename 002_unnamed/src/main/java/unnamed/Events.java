package unnamed;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The listeners of the event nodes (which, being interfaces, keep none themselves), by node; a node
 * that is no longer used drops out with its listeners.
 */
final class Events {
	private static final Map<EventNode, List<UpdateListener>> LISTENERS = new WeakHashMap<>();

	private Events() {
	}

	static synchronized void add(EventNode node, UpdateListener listener) {
		LISTENERS.computeIfAbsent(node, n -> new CopyOnWriteArrayList<>()).add(listener);
	}

	static synchronized void remove(EventNode node, UpdateListener listener) {
		List<UpdateListener> list = LISTENERS.get(node);
		if (list != null) {
			list.remove(listener);
		}
	}

	static synchronized void clear(EventNode node) {
		LISTENERS.remove(node);
	}

	/** The node's listeners, in the order they were added. */
	static synchronized List<UpdateListener> listenersOf(EventNode node) {
		List<UpdateListener> list = LISTENERS.get(node);
		return list == null ? Collections.emptyList() : list;
	}
}

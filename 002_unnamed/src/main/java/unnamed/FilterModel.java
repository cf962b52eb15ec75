package unnamed;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Owner of layers; keeps the listeners told about their changes.
 */
public class FilterModel {

	private final List<DataTreeListener> listeners = new CopyOnWriteArrayList<>();

	public void addListener(DataTreeListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(DataTreeListener listener) {
		listeners.remove(listener);
	}

	public List<DataTreeListener> getListeners() {
		return listeners;
	}
}

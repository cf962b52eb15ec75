package unnamed;

import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

/**
 * Binds an editor component to a value of type T found under a key. While the component is shown it
 * follows the events published on the bus under its key (see AncestorHandler), and it passes popup
 * clicks up to the bindings around it (see PopupReleaseListener).
 */
public abstract class ComponentBinding<T> {

	/** Observers by key; an event published under a key reaches the observers of that key. */
	public static final class Bus {
		private final Map<Object, List<Observer>> observers = new HashMap<>();

		public synchronized void subscribe(Object key, Observer observer) {
			this.observers.computeIfAbsent(key, k -> new ArrayList<>()).add(observer);
		}

		public synchronized void unsubscribe(Object key, Observer observer) {
			List<Observer> list = this.observers.get(key);
			if (list != null) {
				list.remove(observer);
			}
		}

		public void publish(Object key, Object event) {
			List<Observer> list;
			synchronized (this) {
				list = new ArrayList<>(this.observers.getOrDefault(key, List.of()));
			}
			for (Observer o : list) {
				o.update(null, event);
			}
		}
	}

	private static final Bus BUS = new Bus();

	private final Object key;
	private Object event;
	/** Registered with the application context while the component is shown: takes its events. */
	final Observer globalListener = (o, arg) -> setEvent(arg);
	final MouseListener mouseListener = new PopupReleaseListener(this);

	protected ComponentBinding(Object key) {
		this.key = key;
	}

	public Object getKey() {
		return this.key;
	}

	public Bus getBus() {
		return BUS;
	}

	public abstract JComponent getComponent();

	/** Takes the last event for the bound value (null to clear it) and shows the value again. */
	public void setEvent(Object event) {
		this.event = event;
		getComponent().repaint();
	}

	/** Shows the component's popup menu where the popup click was made. */
	public void handlePopup(PopupEvent e) {
		JPopupMenu menu = getComponent().getComponentPopupMenu();
		if (menu != null) {
			menu.show(e.getComponent(), e.getX(), e.getY());
		}
	}
}

/*
 * Keeps Runnable listeners in a CopyOnWriteArrayList and runs them in registration order when
 * notifyListeners is called; the list's iterator works over a snapshot, so a listener may add or
 * remove listeners during a run without disturbing it. A static int state is set to 63 at class
 * load if still zero and raised by one by each constructor call that finds no Logger2 instance;
 * getStatusCode yields 14 only while state is zero.
 */
package unnamed;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ListenerList implements ListenerRegistry {

	static {
		// Only a zero state is replaced, so a value already set through setState before this block
		// runs is kept.
		if (getState() == 0) {
			setState(63);
		}
	}

	private final List<Runnable> listeners;

	public ListenerList() {
        var currentState = getState();
        var newState = currentState;
		this.listeners = new CopyOnWriteArrayList<>();
        var logger = Logger2.getInstance();
		// Each instance built while Logger2.getInstance() returns null raises the shared state by
		// one, e.g. 63 becomes 64.
		if (logger == null) {
			newState +=1;
			setState(newState);
		}
	}

    @Override
    public void addListener(Runnable listener) {
		this.listeners.add(listener);
	}

	@Override
	public void removeListener(Runnable listener) {
		this.listeners.remove(listener);
	}

	public void notifyListeners() {
        var statusCode = getStatusCode();
        Iterator<Runnable> listenerListIterator = this.listeners.iterator();
        // a non-zero status skips the hasNext check for the first listener
        var checkNext = true;
		// getStatusCode is 0 whenever state is non-zero, which is the case after the static block
		// unless setState(0) was called.
		if (statusCode != 0) {
			Logger2.verbose("IScpac");
            checkNext = false;
		}
		while (true) {
			if (checkNext) {
				if (!listenerListIterator.hasNext()) {
					break;
				}
			}
			listenerListIterator.next().run();
			checkNext = true;
		}
	}

	public static void setState(int state) {
		ListenerList.state = state;
	}

	public static int getState() {
		return state;
	}

	public static int getStatusCode() {
		if (getState() == 0) {
			return 14;
		}
		return 0;
	}

	private static int state;
}

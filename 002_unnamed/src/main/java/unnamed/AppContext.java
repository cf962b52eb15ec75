package unnamed;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JFrame;

/**
 * The running application as its windows see it: the main frame, the open dialogs, the view panels, and the
 * key handlers and bindings that see key presses before the focused window (the last added first).
 * The last context created is the current one.
 */
public class AppContext {

	private static AppContext current;

	private final JFrame frame;
	private final List<Object> registered = new CopyOnWriteArrayList<>();
	private final List<BaseViewPanel> viewPanels = new CopyOnWriteArrayList<>();
	private final List<KeyHandler> keyHandlers = new CopyOnWriteArrayList<>();
	private final List<ComponentBinding3> bindings = new CopyOnWriteArrayList<>();
	private final KeyEventDispatcher dispatcher = this::dispatch;

	public AppContext(JFrame frame) {
		this.frame = frame;
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispatcher);
		current = this;
	}

	public static AppContext getInstance() {
		return current;
	}

	public static AppContext current() {
		return current;
	}

	public static AppContext getCurrent() {
		return current;
	}

	public JFrame getFrame() {
		return frame;
	}

	public JFrame getMainWindow() {
		return frame;
	}

	/** Records an open dialog or window of the application. */
	public void register(Object window) {
		if (window != null && !registered.contains(window)) {
			registered.add(window);
		}
	}

	public void unregister(Object window) {
		registered.remove(window);
	}

	public void remove(Object window) {
		unregister(window);
	}

	public void addKeyHandler(KeyHandler handler) {
		keyHandlers.add(handler);
	}

	public void removeKeyHandler(KeyHandler handler) {
		keyHandlers.remove(handler);
	}

	public void addBinding(ComponentBinding3 binding) {
		bindings.add(binding);
	}

	public void removeBinding(ComponentBinding3 binding) {
		bindings.remove(binding);
	}

	public void bindViewer(BaseViewPanel viewer) {
		if (viewer != null && !viewPanels.contains(viewer)) {
			viewPanels.add(viewer);
		}
	}

	public List<BaseViewPanel> getViewPanels() {
		return new ArrayList<>(viewPanels);
	}

	/** Gives a key event to the handlers, then to the bindings on key presses; true when one took it. */
	private boolean dispatch(KeyEvent event) {
		List<KeyHandler> handlers = new ArrayList<>(keyHandlers);
		for (int i = handlers.size() - 1; i >= 0; i--) {
			if (handlers.get(i).handleKey(event)) {
				return true;
			}
		}
		if (event.getID() == KeyEvent.KEY_PRESSED) {
			List<ComponentBinding3> active = new ArrayList<>(bindings);
			for (int i = active.size() - 1; i >= 0; i--) {
				if (active.get(i).keyPressed(event)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Stops listening to keys and forgets the windows, viewers, handlers and bindings. */
	public void close() {
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispatcher);
		registered.clear();
		viewPanels.clear();
		keyHandlers.clear();
		bindings.clear();
		if (current == this) {
			current = null;
		}
	}
}

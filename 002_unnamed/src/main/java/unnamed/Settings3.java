package unnamed;

import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.JFrame;

/**
 * The running application's state: its main frame, the key handlers and overlays registered
 * with it, and the display options read and written by the settings manager. One instance is
 * current at a time.
 */
public class Settings3 {

	private static Settings3 current;
	private static final List<Consumer<Settings3>> pending = new ArrayList<>();

	public static boolean enableVignette, enableNameTags, enableCompass, enableChat, enableMinimap, enableSubtitles,
			enableCrosshair, enableHud, enableCrit, enableColor, lockCursor, enableDebugLog, enableLogging,
			enableFullscreen, enableReflect, enableTransVoxels, enableSmoothTerrain, useNormalVoxels, showNames,
			enableFog, enableParticles;

	/** Ids of the items that loading skips, or null. */
	public static Set<String> skipIds;

	/** The session token, null when none is open. */
	private static String token;

	private JFrame frame;
	private final List<KeyHandler> keyHandlers = new CopyOnWriteArrayList<>();
	private boolean dispatching;
	private final List<Overlay> overlays = new CopyOnWriteArrayList<>();
	private final List<SelectionObserver> observers = new CopyOnWriteArrayList<>();
	private boolean readOnly;
	private double pickRange = SettingsManager.getRangeB();
	private double maxPoints = 1.0;

	public Settings3() {
	}

	public Settings3(JFrame frame) {
		this.frame = frame;
	}

	/** Makes the given state the current one and runs the actions waiting for it. */
	public static void setCurrent(Settings3 settings) {
		List<Consumer<Settings3>> todo;
		synchronized (pending) {
			current = settings;
			todo = settings == null ? List.of() : new ArrayList<>(pending);
			if (settings != null) pending.clear();
		}
		todo.forEach(action -> action.accept(settings));
	}

	public static Settings3 getInstance() {
		return current;
	}

	public static Settings3 current() {
		return current;
	}

	public static Settings3 getCurrent() {
		return current;
	}

	public static Settings3 instance() {
		return current;
	}

	public static Settings3 get() {
		return current;
	}

	public static Optional<Settings3> lookup() {
		return Optional.ofNullable(current);
	}

	/** The current state, which also keeps the key handlers and the dialogs. */
	public static Settings3 registry() {
		return current;
	}

	public static Settings3 dispatcher() {
		return current;
	}

	public static Settings3 getKeyDispatcher() {
		return current;
	}

	public static Settings3 getKeyHandlerRegistry() {
		return current;
	}

	public static Settings3 getDialogTracker() {
		return current;
	}

	/** The value the current state gives, or the default when there is none. */
	public static <T> T get(Function<Settings3, T> getter, T defaultValue) {
		Settings3 s = current;
		return s == null ? defaultValue : getter.apply(s);
	}

	public static <T> T query(Function<Settings3, T> getter, T defaultValue) {
		return get(getter, defaultValue);
	}

	public static <T> T getValue(Function<Settings3, T> getter, T defaultValue) {
		return get(getter, defaultValue);
	}

	public static <T> T getSetting(Function<Settings3, T> getter, T defaultValue) {
		return get(getter, defaultValue);
	}

	public static boolean anyMatch(Predicate<Settings3> test) {
		Settings3 s = current;
		return s != null && test.test(s);
	}

	/** Runs the action on the current state now, or once a state becomes current. */
	public static void register(Consumer<Settings3> action, PlainMessage caption) {
		synchronized (pending) {
			if (current == null) {
				pending.add(action);
				return;
			}
		}
		action.accept(current);
	}

	public static String getToken() {
		return token;
	}

	public static void setToken(String t) {
		token = t;
	}

	/** True while this state is the current one. */
	public boolean isActive() {
		return current == this;
	}

	public JFrame getFrame() {
		return frame;
	}

	public Window getWindow() {
		return frame;
	}

	public void setFrame(JFrame frame) {
		this.frame = frame;
	}

	/** Adds a handler offered each key event before the focused window, the last added first. */
	public void register(KeyHandler handler) {
		if (handler == null || keyHandlers.contains(handler)) return;
		keyHandlers.add(0, handler);
		if (!dispatching) {
			dispatching = true;
			KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this::dispatch);
		}
	}

	public void unregister(KeyHandler handler) {
		keyHandlers.remove(handler);
	}

	public void addListener(KeyHandler handler) {
		register(handler);
	}

	public void removeListener(KeyHandler handler) {
		unregister(handler);
	}

	private boolean dispatch(KeyEvent event) {
		for (KeyHandler h : keyHandlers) {
			if (h.handleKey(event)) return true;
		}
		return false;
	}

	public void addOverlay(Overlay overlay) {
		if (overlay != null && !overlays.contains(overlay)) overlays.add(overlay);
	}

	public void removeOverlay(Overlay overlay) {
		overlays.remove(overlay);
	}

	/** The overlay added last, or null. */
	public Overlay getOverlay() {
		return overlays.isEmpty() ? null : overlays.get(overlays.size() - 1);
	}

	public void addSelectionObserver(SelectionObserver observer) {
		if (observer != null && !observers.contains(observer)) observers.add(observer);
	}

	public void removeSelectionObserver(SelectionObserver observer) {
		observers.remove(observer);
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public double getPickRange() {
		return pickRange;
	}

	public void setPickRange(double pickRange) {
		this.pickRange = pickRange;
	}

	public double getMaxPoints() {
		return maxPoints;
	}

	/** Sets the share of the points drawn, from 0 to 1; repaints the frame when asked. */
	public void setMaxPoints(double maxPoints, boolean repaint) {
		this.maxPoints = Math.max(0, Math.min(1, maxPoints));
		if (repaint && frame != null) frame.repaint();
	}

	/** Announces an operation to the application; gives what its handler returns. */
	public Object fireEvent(EventType type, Object data) {
		return onEvent(type, data);
	}

	/** Handles an announced operation; the plain state handles none and gives null. */
	public Object onEvent(EventType type, Object data) {
		return null;
	}

	/** Repaints the main frame. */
	public void refresh() {
		if (frame != null) frame.repaint();
	}
}

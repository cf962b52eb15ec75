package unnamed;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

/**
 * The current working context used to match items and views: the project info it works in, the
 * signed-in account, the listeners registered for its changes and the items known by key.
 */
public final class FilterMatcher {
	private static final FilterMatcher INSTANCE = new FilterMatcher();

	private final List<Object> listeners = new CopyOnWriteArrayList<>();
	private final Map<String, BaseItem> items = new ConcurrentHashMap<>();
	private volatile Object account;

	private FilterMatcher() {
	}

	public static FilterMatcher getInstance() {
		return INSTANCE;
	}

	public static FilterMatcher current() {
		return INSTANCE;
	}

	/** The current main project (as 001 RvProjectManager.getCurrent().getMainProject()). */
	public ProjectInfo2 config() {
		return app.project.RvProjectManager.getCurrent().getMainProject() instanceof ProjectInfo2 p ? p : null;
	}

	/** Whether a project is open; without one, the given answer for "no project needed". */
	public boolean isActive(boolean needsProject) {
		return config() != null || !needsProject;
	}

	public Object getAccount() {
		return account;
	}

	public void setAccount(Object account) {
		this.account = account;
	}

	public void register(Object listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void unregister(Object listener) {
		listeners.remove(listener);
	}

	public List<Object> getListeners() {
		return listeners;
	}

	/** Makes the item findable by its key. */
	public void addItem(BaseItem item) {
		items.put(String.valueOf(keyOf(item)), item);
	}

	public BaseItem findItem(String key) {
		return key == null ? null : items.get(key);
	}

	/** Whether the data set belongs to the locator: the same object or the same key. */
	public boolean matches(Object dataSet, BaseItem locator) {
		return dataSet != null && locator != null && (dataSet == locator || Objects.equals(keyOf(dataSet), keyOf(locator)));
	}

	/** The key of the object by which it was added, as text. */
	public String getPath(Object object) {
		return object == null ? "" : String.valueOf(keyOf(object));
	}

	/** The locator itself when it is of the type, else null. */
	public static Object find(Object locator, Class<?> type) {
		return type.isInstance(locator) ? locator : null;
	}

	/** The key identifying an object in events: its identity hash for items, the object for other values. */
	public static Object keyOf(Object object) {
		return object instanceof BaseItem ? Integer.toHexString(System.identityHashCode(object)) : object;
	}

	/** The offset that takes points of the project's frame into the owner's frame. */
	public static Vector3d resolve(ProjectInfo2 project, Object owner) {
		ProjectInfo2 target = owner instanceof ProjectInfo2 ? (ProjectInfo2) owner : null;
		Point3d origin = new Point3d();
		Point3d moved = ProjectInfo2.pointToLocal(ProjectInfo2.pointToWorld(new Point3d(origin), project), target);
		return new Vector3d(moved.x, moved.y, moved.z);
	}

	/** The point of the project's frame in world coordinates, to be matched against item id's rule. */
	public static Point3d match(Point3d point, ProjectInfo2 project, Object id) {
		return ProjectInfo2.pointToWorld(new Point3d(point), project);
	}
}

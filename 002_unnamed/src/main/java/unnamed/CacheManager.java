package unnamed;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * The caches of a project: the octree scene built for it, the folders of its cache levels and the
 * listeners told when a cache's content changes. The sizes of the cached images are shared settings.
 */
public class CacheManager implements ItemPayload {

	/** Scale of the cached images, and their width and height in pixels. */
	public static double scale = 1.0;
	public static double width = 256;
	public static double height = 256;

	private final Project2 project;
	private OctreeScene scene;
	private final List<Path> levels = new ArrayList<>();
	private final Map<Integer, Path> levelsByKey = new HashMap<>();
	private final List<BiConsumer<Object, Cache>> listeners = new ArrayList<>();

	public CacheManager(Project2 project) {
		this.project = project;
	}

	public Project2 getProject() {
		return this.project;
	}

	public OctreeScene getScene() {
		return this.scene;
	}

	public void setScene(OctreeScene scene) {
		this.scene = scene;
	}

	/** The folder of the cache level of that rank, or null past the last one. */
	public Path getByIndex(int index) {
		return index >= 0 && index < this.levels.size() ? this.levels.get(index) : null;
	}

	/** The folder of the cache level of that key, or null. */
	public Path getByKey(int key) {
		return this.levelsByKey.get(key);
	}

	/** The listener receives the kind of each change (a ChangeKind or a ChangeType) and the cache. */
	public void addListener(BiConsumer<Object, Cache> listener) {
		this.listeners.add(listener);
	}

	/** Tells the listeners that the cache changed so. */
	public void fireEvent(ChangeKind kind, Cache cache, boolean immediate, Object detail) {
		notifyListeners(kind, cache);
	}

	public void fire(ChangeType type, Cache cache, boolean immediate, Object detail) {
		notifyListeners(type, cache);
	}

	public void fireChange(ChangeType type, Cache cache, boolean immediate) {
		notifyListeners(type, cache);
	}

	private void notifyListeners(Object kind, Cache cache) {
		for (BiConsumer<Object, Cache> l : new ArrayList<>(this.listeners)) {
			l.accept(kind, cache);
		}
	}
}

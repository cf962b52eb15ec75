package unnamed;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Records, while set for the current thread, the tiles loaded and the tiles whose release was
 * asked (with whether it was forced), so the release can be done later in one go.
 */
public class EventTracker {
    private static final ThreadLocal<EventTracker> CURRENT = new ThreadLocal<>();

    private final Set<TileNode> loaded = new LinkedHashSet<>();
    private final Map<TileNode, Boolean> released = new LinkedHashMap<>();

    public static EventTracker current() {
        return CURRENT.get();
    }

    public static void setCurrent(EventTracker tracker) {
        CURRENT.set(tracker);
    }

    public synchronized void record(TileNode node) {
        loaded.add(node);
    }

    public synchronized void record(TileNode node, boolean override) {
        released.merge(node, override, Boolean::logicalOr);
    }

    public synchronized Set<TileNode> getLoaded() {
        return new LinkedHashSet<>(loaded);
    }

}

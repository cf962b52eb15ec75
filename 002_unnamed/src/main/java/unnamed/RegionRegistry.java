/*
 * Keeps one lazily created shared registry of Region listeners, with no nulls and no duplicates.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class RegionRegistry {
    public List<Region> getListeners() { return listeners; }

    public void addListener(Region listener) {
        if (listener == null) { return; }
        if (listeners == null) { listeners = new ArrayList<>(); }
        // Duplicates are detected through contains, so a Region equal to one already listed is not
        // added again.
        if (!listeners.contains(listener)) { listeners.add(listener); }
    }

    private List<Region> listeners = new ArrayList<>();

    public static RegionRegistry getInstance() {
        if (instance == null) { instance = new RegionRegistry(); }
        return instance;
    }

    private static RegionRegistry instance;
}

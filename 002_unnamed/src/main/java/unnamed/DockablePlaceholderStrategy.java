/*
 * Placeholder strategy that accepts every path as valid and takes a dockable's placeholder from
 * its own path. Install, uninstall and listener registration do nothing, so no listener is ever
 * kept or notified.
 */
package unnamed;

import bibliothek.gui.DockStation;
import bibliothek.gui.Dockable;
import bibliothek.gui.dock.station.support.PlaceholderStrategy;
import bibliothek.gui.dock.station.support.PlaceholderStrategyListener;
import bibliothek.util.Path;

@Deprecated
public class DockablePlaceholderStrategy implements PlaceholderStrategy {
    @Deprecated
    public void uninstall(DockStation station) {}

    @Deprecated
    public void install(DockStation station) {}

    @Deprecated
    public boolean isValidPlaceholder(Path path) {
        return true;
    }

    @Deprecated
    public Path getPlaceholderFor(Dockable dockable) {
        // Dockables that are not AbstractDockable get null.
        return dockable instanceof AbstractDockable ? ((AbstractDockable) dockable).getPath() : null;
    }

    @Deprecated
    public void removeListener(PlaceholderStrategyListener listener) {}

    @Deprecated
    public void addListener(PlaceholderStrategyListener listener) {}
}

/*
 * Placeholder strategy that asks DF_Background dockables for their placeholder path, returns null
 * for any other dockable, and treats every path as valid; its listener and install hooks do
 * nothing.
 */
package dockingframes;

import bibliothek.gui.DockStation;
import bibliothek.gui.Dockable;
import bibliothek.gui.dock.station.support.PlaceholderStrategy;
import bibliothek.gui.dock.station.support.PlaceholderStrategyListener;
import bibliothek.util.Path;

/**
 * Implementation of the DockingFrames PlaceholderStrategy interface
 */
@Deprecated
public class DockingFrames_PlaceholderStrategy implements PlaceholderStrategy
{
	@Deprecated
	@Override
	public Path getPlaceholderFor(Dockable dockable)
	{
		if (dockable instanceof DF_Background)
		{
			DF_Background d = (DF_Background) dockable;
			return d.getPlaceholder();
		}
		return null;
	}
	@Deprecated
	@Override
	public boolean isValidPlaceholder(Path placeholder)
	{
		// No placeholder is rejected, whatever its path.
		return true;
	}
	@Deprecated
	@Override
	public void addListener(PlaceholderStrategyListener listener) {}
	@Deprecated
	@Override
	public void removeListener(PlaceholderStrategyListener listener) {}
	@Deprecated
	@Override
	public void install(DockStation station) {}
	@Deprecated
	@Override
	public void uninstall(DockStation station) {}
}

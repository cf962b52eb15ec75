/*
 * Lets app-state listeners implement only the callbacks they need. Each method of
 * RvAppStateListener gets an empty default body, so implementations override just the events they
 * handle.
 */
package app.appstate;

import app.RvEvent;
import app.RvPovChangedEvent;

public interface RvAppStateAdapter extends RvAppStateListener{
	@Override
	public default void locatorChangedInPanelPointOfView(RvPovChangedEvent e) { }
	@Override
	public default void locatorMovedInPanelPointOfView(RvEvent e) { }
	@Override
	public default void stationSizeModifiedIn3D(RvEvent e) { }
	@Override
	public default void iconSizeModifiedIn3D(RvEvent e) { }
	@Override
	public default void allItemsDisplayDistanceThresholdModified(RvEvent e) { }
	@Override
	public default void allStationsDisplayDistanceThresholdModified(RvEvent e) { }
	@Override
	public default void algoSettingChanged(RvEvent e) { }
	@Override
	public default void cursor3DModified(RvEvent e) {}

}

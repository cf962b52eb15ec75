/*
 * Callbacks for app-state changes: locator and point-of-view changes, 3D station and icon sizes,
 * display-distance thresholds, algorithm settings and the 3D cursor.
 */
package app.appstate;

import app.RvEvent;
import app.RvPovChangedEvent;

import java.util.EventListener;

public interface RvAppStateListener extends EventListener {
	public void locatorChangedInPanelPointOfView(RvPovChangedEvent e);
	public void locatorMovedInPanelPointOfView(RvEvent e);
	public void stationSizeModifiedIn3D(RvEvent e);
	public void iconSizeModifiedIn3D(RvEvent e);
	public void allItemsDisplayDistanceThresholdModified(RvEvent e);
	public void allStationsDisplayDistanceThresholdModified(RvEvent e);
	public void algoSettingChanged(RvEvent e);
	public void cursor3DModified(RvEvent e);
}

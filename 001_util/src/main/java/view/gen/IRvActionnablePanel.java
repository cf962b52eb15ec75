package view.gen;

import app.appstate.RvAppState;

import java.awt.Color;
import java.awt.Cursor;

/** an interface that allow to delegate to mouse event to a {@link RvPanel}
 * without actually holding a reference to any other {@link RvPanel}
 *
 */
public interface IRvActionnablePanel {
	/**
	 * Mouse handling is delegated through this interface so no panel needs a reference to another
	 * panel.
	 */
	void setCursor(Cursor cursor);
	void setCursor(String name);
	Color customColor();
	int getHeight();
	RvAppState.FrameType frameType();
	RvCanvas3D.ProjectionMode projectionMode();
	void setProjectionMode(RvCanvas3D.ProjectionMode projectionmode);

	void resetCameraPosition();
	/**
	 * Receives mouse events forwarded by RvPanelActionHelper.
	 */
	void handleRvMouseEvent(RvPanelActionHelper.RvPanelMouseEvent rvpe);
}

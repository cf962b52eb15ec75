package app;

import pov.RvLocator;

import rv3D.Nullable;

import view.pov.RvPanelPointOfView;

/** The locator shown in a point-of-view panel changed. */
public class RvPovChangedEvent extends RvEvent {
	/** The locator shown before, null if none. */
	@Nullable public final RvLocator locOld;
	/** The locator shown now, null if none. */
	@Nullable public final RvLocator locNew;
	/** The panel where the locator changed. */
	public final RvPanelPointOfView panel;

	public RvPovChangedEvent(@Nullable RvLocator locOld, @Nullable RvLocator locNew, RvPanelPointOfView panel) {
		this.locOld = locOld;
		this.locNew = locNew;
		this.panel = panel;
	}
}

/*
 * Event carrying the point-of-view panel in a public, mutable field.
 */
package pov;

import app.RvEvent;

import view.pov.RvPanelPointOfView;

public class RvPovEvent extends RvEvent { public RvPanelPointOfView panel;

	public RvPovEvent( RvPanelPointOfView panel ) {
		this.panel = panel;
	}
}

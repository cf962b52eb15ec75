/*
 * Position selector whose selected items are picked points. getPoint turns the i-th item into the
 * coordinates of its record. canAddItem only admits picks that carry a pick ray.
 */
package util.sequential;

import app.appstate.ISelectable;

import tuples.Points;

import util.RvTranslation;
import util.picking.RvPickPointInfo;

public class RvAngleSelector extends RvPositionSelector {

	public RvAngleSelector() { }
	
	@Override public RvTranslation getMenuCaption() { return new RvTranslation("ContextualMenuManager.selectPanoAngle"); }
	@Override public String getMenuIcon() { return "icons/toolbar/sequential/angleNorth.png"; }
	
	/**
	 * Yields null when the item at i is not a RvPickPointInfo; otherwise it yields its record's
	 * double coordinates.
	 */
	public Points.Point3d getPoint(final int i) {
		ISelectable pt = m_vSelectedItems.get(i);
		return pt instanceof RvPickPointInfo ppi ? ppi.getRecord().getCoordsD() : null;
	}

	@Override public boolean canAddItem(Object obj) {
		// Picks without a ray, and every other kind of object, are refused.
		if(obj instanceof RvPickPointInfo pickInfo) {
			if(pickInfo.getPickRay() != null) return true;
			return false;
		}else return false;
	}
	
}

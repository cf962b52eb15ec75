package util.picking;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import tuples.Points.Point3d;

/** A picking manager reused for a new pick keeps nothing of the previous one. */
class RvPickingManagerTest {

	@Test
	void aResetManagerKeepsNoPickInfoOfThePreviousPick() {
		RvPickingManager mgr = new RvPickingManager(null);
		mgr.setPickedPoint(new Point3d(1, 2, 3));
		mgr.setPickedPointFromCloudInfo(new RvPickPointInfo(new Point3d(1, 2, 3), RvPickPointInfo.PickTypes.MOUSE_CLICK));
		mgr.reset();
		// a new pick on nothing but a plain point
		mgr.setPickedPoint(new Point3d(4, 5, 6));
		assertNull(mgr.getPickedPointInfo());
		assertFalse(mgr.isContributingPoint());
	}
}

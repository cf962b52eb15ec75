package unnamed;

import tuples.Points.Point3d;

/**
 * Told of what the user does with a point tool: the slot and points picked or added, and resets.
 */
public interface Callback {

	void setPoint(Slot slot);

	void setPoint(Point3d point);

	void onSlotSelected(Slot slot);

	void onPointPicked(Point3d point);

	void onPointAdded(Point3d point);

	void onReset();
}

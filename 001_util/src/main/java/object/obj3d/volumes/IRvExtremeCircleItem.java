package object.obj3d.volumes;

import tuples.Points;
import tuples.Vectors;

import util.RvBox;

/**
 * The IRvExtremeCircleItem interface represents an item that has an extreme circle.
 *
 */
public interface IRvExtremeCircleItem {
	/**
	 * Returns the side selected for the extreme circle.
	 * @return the side selected for the extreme circle
	 */
	int getSideSelected();
	/**
	 * Returns the extreme circle of the item.
	 * @param nSideSelected the side of the item to compute the circle for
	 * @param center the center of the extreme circle (output)
	 * @param vNormal the normal vector of the extreme circle (output)
	 * @param radius the radius of the extreme circle (output)
	 */
	void getExtremeCircle(int nSideSelected, Points.Point3d center, Vectors.Vector3f vNormal, RvBox<Float> radius);
}

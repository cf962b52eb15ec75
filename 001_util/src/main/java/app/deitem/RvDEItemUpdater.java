package app.deitem;

import app.de.RvDEElement;

import tuples.Points;

import view.gen.RvPanelActionHelper;

/**
 * Structure containing the options to tell an item shape to be updated.
 *
 */

public class RvDEItemUpdater {

	/***
	 * The item to be considered for the process, usually as a new vertex is inserted.
	 */
	public RvDEElement item = null;

	/***
	 * The MouseEvent to grab these coordinates. 
	 * It just serves as reference to get the canvas from where it was triggered.
	 */	
	public RvPanelActionHelper.RvPanelMouseEvent me = null;
	
	/**
	 * The picked point, that is, the point that should be inserted.
	 * This is not necessarily a point from the item itself, but must be valid in the context where it is called.
	 * Accessible via setPickedPoint; null means no point was found.
	 */
	private Points.Point3d pickedPoint = null;

	public Points.Point3d pickedPoint() {
		return (pickedPoint);
	}

	/**
	 * True exactly when a picked point has been set. Its reliability is tracked separately in
	 * pickedPointIsReliable.
	 */
	public boolean foundPoint() {
		if (pickedPoint != null)
			return (true);
		else
			return (false);
	}

	public void setPickedPoint(Points.Point3d P) {
		pickedPoint = P;
	}

	/**
	 * Whether the picking point should be taken as valid.
	 */
	public boolean pickedPointIsReliable = false;

	/**
	 * Flag that indicates whether the picked point is not taken from the cloud and therefore considered unreliable.
	 */
	public boolean isGhostMode = false;

	public boolean indicateNoMatchIfNecessary = false;

	public boolean manageCursor = false;

	public boolean updateCursor3D = false;

	/**
	 * True if the mouse was clicked (that is, pushed down and then up).
	 */
	public boolean clicked = false;

	public boolean constraintModeIsOn = false;

	/**
	 * Pivot mouse position, only meaningful when constraintModeIsOn = true
	 */
	public int[] mousePositionPivot = new int[2];

	/**
	 * The contributor of this point.
	 */
	public Object contributor = null;

	// Magnetization
	public boolean isMagnetized = false;

	public String magnetType = null;

	/**
	 * Set only while isMagnetized is true; reset clears all three magnet fields together.
	 */
	public Points.Point3d magnetizedPoint = null;

	/**
	 * Restores every field to its declared default except mousePositionPivot, which keeps its last
	 * coordinates.
	 */
	public void reset() {
		item = null;
		me = null;
		pickedPoint = null;

		pickedPointIsReliable = false;

		isGhostMode = false;

		indicateNoMatchIfNecessary = false;

		manageCursor = false;

		updateCursor3D = false;

		clicked = false;

		constraintModeIsOn = false;

		contributor = null;

		isMagnetized = false;
		magnetType = null;
		magnetizedPoint = null;

	}
}

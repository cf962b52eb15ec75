package unnamed;

import tuples.Points.Point3d;

/** A point of a point cloud as a store gives it: position, colour, attributes and the cloud level it belongs to. */
public interface CloudPoint {

	long getId();

	int getIndex();

	float getX();

	float getY();

	float getZ();

	default double getPosX() {
		return getX();
	}

	default double getPosY() {
		return getY();
	}

	default double getPosZ() {
		return getZ();
	}

	default Point3d getPosition() {
		return new Point3d(getX(), getY(), getZ());
	}

	default Point3d getPoint() {
		return getPosition();
	}

	default Point3d getLocation() {
		return getPosition();
	}

	/** The packed RGB colour. */
	int getColor();

	default int getRgb() {
		return getColor();
	}

	float getAlpha();

	/** The attribute of the given index (intensity, classification ...). */
	long getAttribute(int index);

	int getLabel();

	int getPackedBits();

	int getLevel();

	int getGroup();

	/** The time span (start and end) the point was recorded in. */
	double getStart();

	double getEnd();

	/** The raw scanner value of the point. */
	Object getRaw();

	/** The shape the point stands for, when it stands for one. */
	Object getGeometry();

	/** True when the point is shown in the given display mode (a level). */
	default boolean hasMode(int mode) {
		return getLevel() == mode;
	}

	/** True when the point was recorded at the given date (a day number). */
	default boolean matches(int date) {
		return getStart() <= date && date <= getEnd();
	}
}

package unnamed;

import tuples.Points.Point3f;
import tuples.Vectors.Vector3f;

/**
 * One step of a motion (a Detail): a move by a translation and a turn by an angle about an axis,
 * done in a duration, starting at a base position.
 */
public class MotionStep {
	private final int id;
	private final Vector3f translation;
	private final Vector3f rotationAxis;
	private final double angle;
	private final String axis;
	private final Point3f position;
	private final long duration;
	private final String value;
	private String name = "";
	private String description = "";

	public MotionStep(int id, Vector3f translation, Vector3f rotationAxis, double angle, String axis, Point3f position,
			long duration, String value) {
		this.id = id;
		this.translation = new Vector3f(translation);
		this.rotationAxis = rotationAxis == null ? null : new Vector3f(rotationAxis);
		this.angle = angle;
		this.axis = axis;
		this.position = position == null ? new Point3f() : new Point3f(position);
		this.duration = duration;
		this.value = value;
	}

	public int getId() {
		return id;
	}

	public int getIndex() {
		return id;
	}

	public Vector3f getTranslation() {
		return translation;
	}

	/** The move of the step as an offset. */
	public Point3f getOffset() {
		return new Point3f(translation.x, translation.y, translation.z);
	}

	/** The length of the path of the step: the straight move, as the turn is made on the spot. */
	public double getLength() {
		return translation.length();
	}

	public Vector3f getRotationAxis() {
		return rotationAxis;
	}

	public double getRotation() {
		return angle;
	}

	public double getAngle() {
		return angle;
	}

	public String getAxis() {
		return axis;
	}

	public Point3f getPosition() {
		return position;
	}

	public long getDuration() {
		return duration;
	}

	public String getValue() {
		return value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}

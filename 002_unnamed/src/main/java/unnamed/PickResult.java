package unnamed;

import rv3D.Nullable;
import tuples.Point3;
import tuples.Points.Point2d;
import tuples.Points.Point3d;

/**
 * What a pick found: the point (an item of a cloud, or a plain position), the kind of pick that made
 * it (hover, click), and the object it was found on with the kind of that object.
 */
public class PickResult implements Tagged {
	@Nullable
	private final CloudPoint item;
	public EventType eventType;
	public final long timeStamp;
	/** The object the point was picked on, and what kind of object it is. */
	private Object target;
	private Object targetKind;
	/** The panel the pick was made in. */
	public Object owner;
	/** The point in the image it was picked in, where it was picked in an image. */
	public Point2d imagePoint;
	/** The item marking the picked point in the views, if one is shown. */
	public ProjectItem marker;

	public PickResult(@Nullable CloudPoint item, EventType eventType) {
		this.item = item;
		this.eventType = eventType;
		this.timeStamp = System.currentTimeMillis();
	}

	public PickResult(CloudPoint item) {
		this(item, EventType.MOUSE_ANY);
	}

	public PickResult(Point3 position, EventType eventType) {
		this(new PointItem(position.toPoint3d()), eventType);
	}

	/** A copy, made now. */
	public PickResult(PickResult source) {
		this(source.item, source.eventType);
		this.target = source.target;
		this.targetKind = source.targetKind;
		this.owner = source.owner;
		this.imagePoint = source.imagePoint;
	}

	/** The picked point, null where only a direction was picked. */
	@Nullable
	public Point3d getPoint() {
		return item == null ? null : item.getPosition();
	}

	@Nullable
	public Point3d getPosition() {
		return getPoint();
	}

	@Nullable
	public Point3d getLocation() {
		return getPoint();
	}

	@Nullable
	public CloudPoint toItem() {
		return item;
	}

	/** Records the object the point was picked on, and its kind; both are set together. */
	public void attach(Object target, Object kind) {
		this.target = target;
		this.targetKind = kind;
	}

	public void setElement(Object element, Object kind) {
		attach(element, kind);
	}

	public Object getTarget() {
		return target;
	}
}

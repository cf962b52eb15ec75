package unnamed;

import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

/**
 * State of the handle being dragged: the frame and project it works in, the tag of the
 * handle, where the drag started and is now, and the translation or rotation it gives.
 * One state is shared by the handles.
 */
public class HandleState {

	private static final HandleState instance = new HandleState();

	public boolean active;
	public ProjectInfo2 projectInfo;
	public Object handleTag;
	public Point3d startPoint;
	public Point3d currentPoint;
	public Vector3d translation;
	public Vector3d axis;
	public double angle;

	private AxisFrame frame;
	private Mat4d transform;

	public static HandleState getInstance() {
		return instance;
	}

	public static HandleState current() {
		return instance;
	}

	public static HandleState getCurrent() {
		return instance;
	}

	public AxisFrame getFrame() {
		return frame;
	}

	public void setFrame(AxisFrame frame) {
		this.frame = frame;
	}

	public Mat4d getTransform() {
		return transform;
	}

	public void setTransform(Mat4d transform) {
		this.transform = transform;
	}

	/**
	 * Ends the drag: clears everything.
	 */
	public void reset() {
		active = false;
		projectInfo = null;
		handleTag = null;
		startPoint = null;
		currentPoint = null;
		translation = null;
		axis = null;
		angle = 0;
		frame = null;
		transform = null;
		values.clear();
	}

	private final PropertyMap values = new PropertyMap();

	/** The values the drag works on, kept until the drag ends. */
	public PropertyMap getValues() {
		return values;
	}

}

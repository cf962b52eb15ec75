package unnamed;

import java.util.Map;
import java.util.WeakHashMap;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

/**
 * A handle that moves or turns the element worked on along an axis of its frame (see RotationHandle, and
 * the step buttons of TransformPanel). A step is kept in the drag state (HandleState) until commit puts
 * it on the element.
 */
public class HandleBase {

	/** The key of the drag values under which the element's new transform is kept. */
	public static final String TRANSFORM = "transform";

	/** The frame whose axes the handle works along: the world axes until one is set. */
	protected AxisFrame frame = new AxisFrame();

	public AxisFrame getFrame() {
		return frame;
	}

	public void setFrame(AxisFrame frame) {
		this.frame = frame;
	}

	/** Starts work on the element in the mode (translating or rotating); the drag limits play no part in a step. */
	public void apply(ConfigEvent element, Registry3 mode, AxisLimits limits) {
		HandleState state = HandleState.getCurrent();
		state.active = true;
		state.handleTag = mode;
		state.projectInfo = element.getProjectInfo();
		state.setFrame(frame);
	}

	/**
	 * One step on the element: when rotating, a turn by delta (radians) about the axis through its position,
	 * else a move by delta along the axis. The new transform is kept in the state and its values.
	 */
	public void apply(ConfigEvent element, Vector3d axis, double delta, HandleState state) {
		Mat4f m = element.getMatrix();
		Mat4d base = m == null ? MatUtil.newMatrix() : new Mat4d(m);
		Mat4d step;
		if (state.handleTag == Registry3.ROTATE) {
			state.axis = new Vector3d(axis);
			state.angle = delta;
			step = MatUtil.rotationAround(axis, delta, new Point3d(base.m03, base.m13, base.m23));
		} else {
			Vector3d t = new Vector3d(axis);
			t.scale(delta);
			state.translation = t;
			step = MatUtil.newMatrix();
			step.setTranslation(t);
		}
		Mat4d result = MatUtil.multiply(step, base);
		state.setTransform(result);
		state.getValues().put(TRANSFORM, new Mat4f(result));
	}

	/** Puts the values of a drag on the element: its new transform, the other values as its properties. */
	public static void commit(ConfigEvent element, PropertyMap values, boolean notify) {
		for (Map.Entry<Object, Object> e : values.entrySet()) {
			if (TRANSFORM.equals(e.getKey())) {
				if (element instanceof ProjectItem) {
					((ProjectItem) element).setTransform((Mat4f) e.getValue());
				}
			} else {
				element.setProperty(String.valueOf(e.getKey()), e.getValue(), notify);
			}
		}
		if (notify) {
			element.refresh();
		}
	}

	/** The length of the handle's axes in each panel it is drawn in. */
	private final Map<EmbeddedPanel, Float> scales = new WeakHashMap<>();

	/** The length of the handle's axes in the panel; the geometry tolerance in a panel never sized, so the handle is tiny there. */
	public float handleScale(EmbeddedPanel panel) {
		Float s = scales.get(panel);
		return s != null ? s : (float) settings.RvAlgoSettings.geometryEpsilon;
	}

	/** Sets the frame the handle works along and, for the panel when one is given, the length of its axes. */
	public void setScale(AxisFrame frame, float axisLength, EmbeddedPanel panel) {
		setFrame(frame);
		if (panel != null) {
			scales.put(panel, axisLength);
		}
	}

	/** The position of the element: the translation of its placement. */
	protected static Point3d positionOf(ConfigEvent element) {
		Mat4f m = element.getMatrix();
		return m == null ? new Point3d() : new Point3d(m.m03, m.m13, m.m23);
	}

	/** The transform a drag from last to now gives with the axes allowed: none in the base handle, which no drag moves. */
	public Mat4d updateTransform(HandleState state, EmbeddedPanel panel, Point2d last, Point2d now, boolean bx, boolean by, boolean bz) {
		return null;
	}

	/** The axis of the handle under the pointer, with the point hit: none in the base handle. */
	public RowSummary intersect(AxisFrame frame, ProjectInfo2 project, float scale, EmbeddedPanel panel, Point2d last, Point2d now,
			boolean bx, boolean by, boolean bz) {
		return null;
	}

	/**
	 * Starts a step of delta along the axis on the element in the state: the move by axis * delta added onto
	 * the move the state already holds (a turn in the rotating handles).
	 */
	public void initState(ConfigEvent element, Vector3d axis, double delta, HandleState state) {
		Point3d pivot = positionOf(element);
		Vector3d t = new Vector3d(axis);
		t.scale(delta);
		if (state.translation != null) {
			t.add(state.translation);
		}
		Mat4d m = MatUtil.newMatrix();
		m.setTranslation(t);
		state.setTransform(m);
		state.startPoint = pivot;
		state.currentPoint = pivot;
		state.translation = t;
		state.axis = null;
		state.angle = 0;
	}
}

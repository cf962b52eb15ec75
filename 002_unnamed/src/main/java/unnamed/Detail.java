package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jogamp.vecmath.AxisAngle4d;

import tuples.Matrices.Mat4d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

/**
 * A named motion: a list of steps (MotionStep), each a move and a turn from a base position, which can be
 * sampled as transforms along the way.
 */
public class Detail implements Attributed {
	private static final String[] AXES = { "X", "Y", "Z" };

	private String name = "";
	private final List<MotionStep> steps = new ArrayList<>();

	/** The names of the axes a motion turns about. */
	public static String[] getStrings() {
		return AXES.clone();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** Adds a step: the move, the turn angle about rotationAxis, from basePos in the duration (ms). */
	public MotionStep addStep(int index, Vector3f translation, double angle, Vector3f rotationAxis, Point3f basePos,
			long duration, String value) {
		MotionStep step = new MotionStep(index, translation, rotationAxis, angle, null, basePos, duration, value);
		steps.add(step);
		return step;
	}

	/** Adds a step turning by change (degrees) about the named axis (X, Y or Z), after the last step. */
	public MotionStep addMotion(int index, Vector3f delta, float change, String axis, long duration, String value) {
		Vector3f rotationAxis = new Vector3f(
				"X".equalsIgnoreCase(axis) ? 1f : 0f, "Y".equalsIgnoreCase(axis) ? 1f : 0f, "Z".equalsIgnoreCase(axis) ? 1f : 0f);
		Point3f base = new Point3f();
		if (!steps.isEmpty()) {
			MotionStep last = steps.get(steps.size() - 1);
			base.add(last.getPosition(), last.getOffset());
		}
		MotionStep step = new MotionStep(index, delta, rotationAxis, Math.toRadians(change), axis, base, duration, value);
		steps.add(step);
		return step;
	}

	public List<MotionStep> getElements() {
		return Collections.unmodifiableList(steps);
	}

	public List<MotionStep> getMotions() {
		return getElements();
	}

	public List<MotionStep> getFeatures() {
		return getElements();
	}

	/** Drops the steps that neither move nor turn. */
	public void normalize() {
		steps.removeIf(s -> s.getLength() == 0.0 && s.getAngle() == 0.0);
	}

	/** Chains the steps again so that each starts where the one before ends. */
	public void refresh() {
		for (int i = 1; i < steps.size(); i++) {
			MotionStep prev = steps.get(i - 1);
			MotionStep s = steps.get(i);
			Point3f base = new Point3f();
			base.add(prev.getPosition(), prev.getOffset());
			MotionStep chained = new MotionStep(s.getId(), s.getTranslation(), s.getRotationAxis(), s.getAngle(), s.getAxis(),
					base, s.getDuration(), s.getValue());
			chained.setName(s.getName());
			chained.setDescription(s.getDescription());
			steps.set(i, chained);
		}
	}

	/** Keeps the steps as they are; called once a motion was edited. */
	public void update() {
		refresh();
	}

	/** The transform at fraction t (0..1) of step index: base position plus part of the move and turn. */
	public Mat4d interpolate(int index, float t) {
		Mat4d m = new Mat4d();
		m.setIdentity();
		if (index < 0 || index >= steps.size()) {
			return m;
		}
		MotionStep s = steps.get(index);
		Vector3f axis = s.getRotationAxis();
		if (axis != null && axis.lengthSquared() > 0f && s.getAngle() != 0.0) {
			m.setRotation(new AxisAngle4d(axis.x, axis.y, axis.z, s.getAngle() * t));
		}
		Point3f p = s.getPosition();
		Vector3f move = s.getTranslation();
		m.setTranslation(new Vector3d(p.x + move.x * t, p.y + move.y * t, p.z + move.z * t));
		return m;
	}

	/** A motion has no context menu actions of its own: the views that show it add theirs. */
	@Override
	public Collection<MenuItem> getItems(PointerContext context) {
		return new ArrayList<>();
	}
}

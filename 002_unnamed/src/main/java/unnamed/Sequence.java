package unnamed;

import java.util.ArrayList;
import java.util.List;

import tuples.Matrices.Mat4f;

/**
 * A sequence (a camera path or an object scenario): a clip, named, with its transform, its mode and its
 * children, the records of its steps (with the rows still being edited kept apart as pending).
 */
public class Sequence extends Clip {
	private static volatile boolean tracing;
	private static volatile boolean debugging;

	private final Object root;
	private String description;
	private long time;
	private final Mat4f transform = new Mat4f();
	private CameraMode mode = CameraMode.Sequenceur_Camera;
	private final List<Item8> children = new ArrayList<>();
	private final List<DetailRecord> pending = new ArrayList<>();

	public Sequence(Object root, String name, String description, long time, Mat4f transform) {
		super(null);
		this.root = root;
		setName(name);
		this.description = description;
		this.time = time;
		if (transform != null) {
			this.transform.set(transform);
		} else {
			this.transform.setIdentity();
		}
	}

	public static boolean isTracing() {
		return tracing;
	}

	public static boolean isDebugging() {
		return debugging;
	}

	public Object getRoot() {
		return root;
	}

	public String getDisplayName() {
		return getName() == null || getName().isEmpty() ? description : getName();
	}

	public String getDescription() {
		return description;
	}

	public long getTime() {
		return time;
	}

	public Mat4f getTransform() {
		return new Mat4f(transform);
	}

	public void setTransform(Mat4f matrix) {
		transform.set(matrix);
	}

	public CameraMode getCameraMode() {
		return mode;
	}

	public void setMode(CameraMode mode) {
		this.mode = mode;
	}

	@Override
	public List<Item8> getChildren() {
		return children;
	}

	/** Adds the record as a step, once. */
	public void addChild(Item8 child) {
		if (child != null && !children.contains(child)) {
			children.add(child);
		}
	}

	/** The rows added in the editor and not yet committed. */
	public void setPending(List<DetailRecord> rows) {
		pending.clear();
		if (rows != null) {
			pending.addAll(rows);
		}
	}

	public List<DetailRecord> getPending() {
		return pending;
	}

	/** The step record of the sequence with that index label or name (its own, then those pending), or null. */
	@Override
	public DetailRecord findRecord(String name) {
		for (Item8 child : children) {
			if (child instanceof DetailRecord && matches((DetailRecord) child, name)) {
				return (DetailRecord) child;
			}
		}
		for (DetailRecord record : pending) {
			if (matches(record, name)) {
				return record;
			}
		}
		return null;
	}

	private static boolean matches(DetailRecord record, String key) {
		return java.util.Objects.equals(record.getLabel(), key) || java.util.Objects.equals(record.getName(), key);
	}
}

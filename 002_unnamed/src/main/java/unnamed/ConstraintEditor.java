package unnamed;

/**
 * Editor of the constraints of an item while it is being changed; it tells its listener
 * about the changes until it is closed.
 */
public class ConstraintEditor {

	/**
	 * Prints the sizes of edited items.
	 */
	public static boolean verbose = false;

	private ConstraintListener listener;
	private boolean active;

	/**
	 * Switches of the callers; none are set.
	 */
	public static int[] flags() {
		return null;
	}

	/**
	 * Step of the editor's spinners for a value of the given size: a hundredth of its
	 * order of magnitude.
	 */
	public static double stepFor(double size) {
		if (!(size > 0) || Double.isInfinite(size)) {
			return 0.01;
		}
		return Math.pow(10, Math.floor(Math.log10(size)) - 2);
	}

	/**
	 * Where the value stands in its order of magnitude, in (0.1, 1] (0 for no positive value): the part
	 * of the dial drawn round the edited item.
	 */
	public double getFraction(double value) {
		if (!(value > 0) || Double.isInfinite(value)) {
			return 0.0;
		}
		return value / Math.pow(10, Math.ceil(Math.log10(value)));
	}

	public void setListener(ConstraintListener listener) {
		this.listener = listener;
	}

	public ConstraintListener getListener() {
		return listener;
	}

	public boolean isActive() {
		return active;
	}

	public void close() {
		active = false;
	}

	private tuples.Points.Point3d center;
	private double value;

	/**
	 * Starts editing the item round the centre at the value (its radius), in steps of the given size, with the
	 * tolerance, for the project and item, the axes locked as told; the nodes loaded meanwhile go in the map.
	 */
	public void open(tuples.Points.Point3d center, double value, double step, double tolerance, Project2 project,
			DefaultItem item, boolean[] axisLocks, java.util.Map<TileNode, TileNode> loaded, boolean restart) {
		this.center = center;
		this.value = value;
		this.active = true;
	}

	public tuples.Points.Point3d getCenter() {
		return center;
	}

	public double getValue() {
		return value;
	}
}

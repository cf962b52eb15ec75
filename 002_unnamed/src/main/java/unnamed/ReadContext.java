package unnamed;

/**
 * The context of a transform applied to items: named values (the reference points, the index of the point
 * moved ...), the axis limits of the drag and the object that owns the transform.
 */
public class ReadContext extends PropertyMap {

	private AxisLimits limits;
	private Object owner;

	public ReadContext(Object owner, AxisLimits limits) {
		this.owner = owner;
		this.limits = limits;
	}

	public int getInt(String key, int def) {
		Object v = get(key);
		return v instanceof Number ? ((Number) v).intValue() : def;
	}

	public AxisLimits getLimits() {
		return limits;
	}

	public Object getOwner() {
		return owner;
	}
}

package unnamed;

/** A named numeric option: whether it is on, whether it spans a range, and its bounds and step. */
public class RangeParam {
	public String name;
	public boolean enabled;
	public boolean ranged;
	public float min;
	public float max;
	public float step;

	public void set(String name, boolean enabled, boolean ranged, float min, float max, float step) {
		this.name = name;
		this.enabled = enabled;
		this.ranged = ranged;
		this.min = min;
		this.max = max;
		this.step = step;
	}
}

package unnamed;

/**
 * State of a drag in a view: the mouse position (x, y), where the drag started and its offset, the limits of
 * the move and whether it is snapped, reversed, clipped, enabled, suspended or blocked.
 */
public class AxisLimits {

	public double x;
	public double y;
	public double startX;
	public double startY;
	public double originX;
	public double originY;
	public double offsetX;
	public double offsetY;
	public double maxX;
	public double maxY;
	public boolean reversed;
	public boolean snap;
	public boolean clipEnabled;
	public boolean enabled = true;
	public boolean suspended;
	public boolean blocked;

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isSuspended() {
		return suspended;
	}

	public boolean isBlocked() {
		return blocked;
	}
}

package unnamed;

/** How many points a view may draw, whether it shows node boxes, and whether that changed. */
public class PointLimit {
	private long maxPoints;
	private boolean changed;

	public PointLimit(long maxPoints) { this.maxPoints = maxPoints; }

	public long getMaxPoints() { return maxPoints; }
	public void setMaxPoints(long value) { maxPoints = value; changed = true; }
	public boolean isChanged() { return changed; }
	public void setChanged(boolean value) { changed = value; }
}

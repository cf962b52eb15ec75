package unnamed;

import java.util.List;
import java.util.Map;

/**
 * What the surface generator found on a plane: the nodes collected in the tiles crossed, their bounds,
 * the tile it started from and those it reached, the node under the start, and the contours traced
 * from the nodes.
 */
public class SurfaceResult {

	public AxisFrame frame;
	public BoundingCircle bounds;
	/** The nodes collected. */
	public List<GridTile> contours;
	public TickConfig trace;
	public TileRegion startTile;
	public Map<String, TileRegion> tiles;
	public GridTile node;
	public double step;
	public short span;
	public Project2 project;

	private List<Contour> traced;

	/** The contours traced from the nodes. */
	public List<Contour> getContours() {
		return this.traced;
	}

	public void setContours(List<Contour> contours) {
		this.traced = contours;
	}
}

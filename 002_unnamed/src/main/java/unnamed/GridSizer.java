package unnamed;

import util.geom.RvCartesianSystem;

/**
 * The sizes of a square view grid seen from a frame with a field of view: the unit plane at distance 1
 * spans 2·tan(fov/2), shared out over the grid's pixels (as 001 BestVisibleLocatorHelper.VisibilitySupportFields).
 */
public class GridSizer {

	private final double span;
	private final double scale;

	public GridSizer(RvCartesianSystem frame, int sizeX, int sizeY, double fov) {
		this.span = 2.0 * Math.tan(0.5 * fov);
		this.scale = sizeX / span;
	}

	/** Pixels per unit of the unit plane. */
	public double getScale() {
		return scale;
	}

	/** Units of the unit plane per pixel. */
	public double getSpacing() {
		return 1.0 / scale;
	}

	/** The width of the unit plane the grid covers. */
	public double getSpan() {
		return span;
	}

	/** The pixels a width of the unit plane takes. */
	public int pixelsFor(double width) {
		return (int) Math.round(scale * width);
	}

	/** The angle seen under half the width of the unit plane. */
	public double worldFor(double width) {
		return Math.atan(width / 2.0);
	}
}

package unnamed;

public enum Projection {
	ORTHOGRAPHIC;

	/** The scene point of an image pixel of the overlay, set at the given height (the y axis). */
	public static tuples.Points.Point3d toPoint(double x, double y, double height, ImageOverlay overlay) {
		tuples.Points.Point3d pt = overlay.toImageCoords(x, y);
		pt.y = height;
		return pt;
	}
}

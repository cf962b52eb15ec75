package unnamed;

/** Image sizes of a panorama, largest first (as 001 util.picking.CanvasDimensions). */
public enum PanoramaSize {
	ORIG, Z, Z2, UNKNOWN;
}

package unnamed;

/** Image sizes of a panorama, largest first (as 001 util.picking.CanvasDimensions). */
public enum RenderStyle2 {
	ORIG, Z, Z2, UNKNOWN;
}

package unnamed;

import util.picking.RvNormalTool;

/** Packs unit normals into an int (see {@link RvNormalTool}). */
public final class NormalEncoder {

	private NormalEncoder() {
	}

	/** The packed form of the normal (x, y, z), with the given score. */
	public static int encode(double x, double y, double z, int score) {
		return RvNormalTool.normal2defaultNormalPacked(x, y, z, score);
	}
}

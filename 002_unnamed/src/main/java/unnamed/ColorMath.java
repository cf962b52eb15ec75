package unnamed;

/** Packing of unit vectors into the ints records keep as normals. */
public final class ColorMath {

	private ColorMath() {
	}

	/** The vector packed with the given number of bits per coordinate, each coordinate from [-1, 1]. */
	public static int fromVector(double x, double y, double z, int bits) {
		int max = (1 << bits) - 1;
		int px = (int) Math.round((Math.max(-1, Math.min(1, x)) + 1) * 0.5 * max);
		int py = (int) Math.round((Math.max(-1, Math.min(1, y)) + 1) * 0.5 * max);
		int pz = (int) Math.round((Math.max(-1, Math.min(1, z)) + 1) * 0.5 * max);
		return (px << (2 * bits)) | (py << bits) | pz;
	}
}

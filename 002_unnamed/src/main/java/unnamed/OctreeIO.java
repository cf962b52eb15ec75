package unnamed;

import tuples.Points.Point3f;
import tuples.Points.Point4f;
import util.indexation.RvSpatialIndexingRecord_legacy;

/**
 * Records of the legacy octree format: 20 bytes each, the position in millimetres (-x, z, y), the
 * colour and the station id; see {@link RvSpatialIndexingRecord_legacy}.
 */
public final class OctreeIO {
	private OctreeIO() {
	}

	/** The position of the record starting at offset. */
	public static Point3f read(byte[] data, int offset) {
		Point4f p = RvSpatialIndexingRecord_legacy.fromBytesRawPoint4f(data, offset);
		// the decoder gives null for a record at the origin
		return p == null ? new Point3f() : new Point3f(p.x, p.y, p.z);
	}

	public static Point3f readCoordinate(byte[] data, int offset) {
		return read(data, offset);
	}
}

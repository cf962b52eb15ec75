package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.NoSuchElementException;

import tuples.Points.Point3f;
import tuples.Points.Point4f;
import util.indexation.IRvSpatialIndexingRecord;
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

	/** The size of a record in bytes. */
	public static final int RECORD_SIZE = 20;

	/** The record at the offset, null when the bytes hold none there (a record at the origin reads as none). */
	public static IRvSpatialIndexingRecord findRecord(byte[] data, int offset, RecordFormat format) {
		if (data == null || offset < 0 || offset + RECORD_SIZE > data.length) {
			return null;
		}
		return RvSpatialIndexingRecord_legacy.fromBytesRaw(data, offset);
	}

	/**
	 * The points of the records from the buffer's position to its limit, indexed from start. The records name
	 * no source: the source given is not kept.
	 */
	public static Iterator<CloudPoint> iterate(int start, ByteBuffer buffer, String source) {
		return new Iterator<CloudPoint>() {
			private int index = start;

			@Override
			public boolean hasNext() {
				return buffer.remaining() >= RECORD_SIZE;
			}

			@Override
			public CloudPoint next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				byte[] bytes = new byte[RECORD_SIZE];
				buffer.get(bytes);
				IRvSpatialIndexingRecord record = RvSpatialIndexingRecord_legacy.fromBytesRaw(bytes, 0);
				return new LegacyPoint(record != null ? record : new RvSpatialIndexingRecord_legacy(), this.index++);
			}
		};
	}

	/** Writes the point as a record: its position, colour and id. */
	public static void writeRecord(DataOutputStream out, CloudPoint point) throws IOException {
		out.write(RvSpatialIndexingRecord_legacy.toBytesRaw(new RvSpatialIndexingRecord_legacy(point.getX(), point.getY(),
				point.getZ(), point.getColor(), (int) point.getId())));
	}

	/** A point read from a record: position, colour (with its alpha) and station id; no other values. */
	private static final class LegacyPoint implements CloudPoint {
		private final IRvSpatialIndexingRecord record;
		private final int index;

		LegacyPoint(IRvSpatialIndexingRecord record, int index) {
			this.record = record;
			this.index = index;
		}

		@Override public long getId() { return this.record.getId(); }
		@Override public int getIndex() { return this.index; }
		@Override public float getX() { return this.record.getX(); }
		@Override public float getY() { return this.record.getY(); }
		@Override public float getZ() { return this.record.getZ(); }
		@Override public int getColor() { return this.record.getColor(); }
		@Override public float getAlpha() { return ((this.record.getColor() >>> 24) & 0xff) / 255f; }
		@Override public long getAttribute(int i) { return 0; }
		@Override public int getLabel() { return 0; }
		@Override public int getPackedBits() { return 0; }
		@Override public int getLevel() { return 0; }
		@Override public int getGroup() { return 0; }
		@Override public double getStart() { return 0; }
		@Override public double getEnd() { return 0; }
		@Override public Object getRaw() { return this.record; }
		@Override public Object getGeometry() { return null; }
	}
}

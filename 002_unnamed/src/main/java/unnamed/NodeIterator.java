package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;

import tuples.Points.Point3d;
import util.gen.RvUtil;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvAttribute;
import util.indexation.RvPointRecordMeta;
import util.indexation.RvRangedPointRecordAttribute;
import util.indexation.RvSpatialIndexingPointFormats;
import util.indexation.RvSpatialIndexingRecordV1;

/**
 * Reads the point records of a tile laid out as its codec's record list says: the attributes in order, one record
 * after another (through {@link RvSpatialIndexingRecordV1#createIterator}). Coordinates stored relative to the tile
 * are placed in the box of the codec's tile.
 */
final class NodeIterator {
	private NodeIterator() {
	}

	/**
	 * The points of the records from the buffer's position on, every stride-th record. One record is filled again by
	 * each next(): copy a point (PointItem) to keep it.
	 */
	static Iterator<CloudPoint> iterate(int stride, ByteBuffer buffer, ChunkSizer codec) {
		Iterator<IRvSpatialIndexingRecord> records = RvSpatialIndexingRecordV1.createIterator(stride, buffer, new Layout(codec));
		int level = codec.getSource() == null ? 0 : codec.getSource().getLevel();
		return new Iterator<CloudPoint>() {
			private int index;

			@Override
			public boolean hasNext() {
				return records.hasNext();
			}

			@Override
			public CloudPoint next() {
				IRvSpatialIndexingRecord record = records.next();
				int at = index;
				index += stride;
				return new RecordPoint(record, at, level);
			}
		};
	}

	/** The 001 format of the codec's record list, its record size the codec's. */
	private static final class Layout extends RvSpatialIndexingPointFormats.OCTREE_V1 {
		private final ChunkSizer codec;

		Layout(ChunkSizer codec) {
			super(meta(codec.getNodeMarker()));
			this.codec = codec;
		}

		private static RvPointRecordMeta meta(RecordList list) {
			RvPointRecordMeta meta = new RvPointRecordMeta(-1);
			for (RecordAttribute rec : list.getEntries()) {
				meta.getAttributes().add(rec.getAttribute());
			}
			return meta;
		}

		@Override
		public int recordByteSize() {
			return codec.getDataSize();
		}

		@Override
		public boolean readAttributeCoords(RvRangedPointRecordAttribute att, DataInputStream in, IRvMutableSpatialIndexingRecord rec)
				throws IOException {
			TileNode tile = codec.getSource();
			switch (att.getStyle()) {
			case XYZ_CENTERED_MOTOR:
			case XYZ_CENTERED_MOTOR_FLEX:
				if (tile != null) {
					break;
				}
			default:
				return super.readAttributeCoords(att, in, rec);
			}
			Point3d center = tile.getBoundingBoxCenter3d(false);
			float width = (float) tile.getBoundingBox(false).lengthX();
			float[] coords = new float[3];
			if (att.getStyle() == util.indexation.AttributeStyle.XYZ_CENTERED_MOTOR) {
				// each axis takes a third of the bytes, scaled from the node width to the range
				int byteSize = att.getByteSize() / 3;
				long range = 1L << (8 * byteSize);
				for (int i = 0; i < 3; i++) {
					coords[i] = RvAttribute.readIntType(in, byteSize) * width / range;
				}
			} else {
				// the axes packed in one number, X in the highest bits; each at the middle of its cell
				int byteSize = att.getByteSize();
				int bitDepth = (byteSize * 8) / 3;
				byte[] bs = new byte[byteSize];
				in.read(bs);
				long packXYZ = RvUtil.fromByteArrayToLong(bs, byteSize);
				long range = 1L << bitDepth;
				long mask = range - 1;
				for (int i = 2; i >= 0; i--) {
					coords[i] = ((packXYZ & mask) + 0.5f) * width / range - width * 0.5f;
					packXYZ >>= bitDepth;
				}
			}
			rec.setCoord(coords[0] + (float) center.x, coords[1] + (float) center.y, coords[2] + (float) center.z);
			return true;
		}
	}

	/** A point read from a record: position, colour, station id, flags and packed normal. */
	private static final class RecordPoint implements CloudPoint {
		private final IRvSpatialIndexingRecord record;
		private final int index;
		private final int level;

		RecordPoint(IRvSpatialIndexingRecord record, int index, int level) {
			this.record = record;
			this.index = index;
			this.level = level;
		}

		@Override public long getId() { return this.record.getId(); }
		@Override public int getIndex() { return this.index; }
		@Override public float getX() { return this.record.getX(); }
		@Override public float getY() { return this.record.getY(); }
		@Override public float getZ() { return this.record.getZ(); }
		@Override public int getColor() { return this.record.getColor(); }
		@Override public float getAlpha() { return ((this.record.getColor() >>> 24) & 0xff) / 255f; }
		/** The flag of the given index. */
		@Override public long getAttribute(int i) { return this.record.getFlag(i); }
		/** The main status flag. */
		@Override public int getLabel() { return (int) this.record.getFlag(0); }
		@Override public int getPackedBits() { return this.record.getNormalPacked(); }
		@Override public int getLevel() { return this.level; }
		@Override public int getGroup() { return 0; }
		@Override public double getStart() { return 0; }
		@Override public double getEnd() { return 0; }
		@Override public Object getRaw() { return this.record; }
		@Override public Object getGeometry() { return null; }
	}
}

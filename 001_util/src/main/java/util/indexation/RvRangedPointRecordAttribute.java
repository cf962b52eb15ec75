/*
 * Describes one per-point field of a point record layout: its kind, storage style, byte width, an
 * integer range, an optional flag id and an optional label dictionary. write and read move these
 * values through a stream in the same order, so a written attribute can be read back. compile
 * turns the description into a CompiledAttribute lambda that decodes one field from a ByteBuffer
 * into a mutable record. The decoder and its helpers are picked once per compile, so each
 * per-point call only reads bytes. Coordinate decoders also capture the octree node's bounding box
 * centre and X width at compile time.
 */
package util.indexation;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.ToLongFunction;

import octree.RvPointCloudOctreeNode;

import resource.RvDepthBuffer;

import tuples.Points;

import util.gen.IntRange;
import util.gen.RvUtil;
import util.gen.RvUtilExceptions;
import util.images.RvUtilImage;

public class RvRangedPointRecordAttribute extends RvAttribute {

	protected AttributePoint m_type = AttributePoint.UNDEFINED;

	public AttributePoint getType() {
		return m_type;
	}

	/**
	 * -1 means no flag id; setFlagID stores a value only for FLAG attributes with a non-negative
	 * id.
	 */
	protected byte m_iFlagID = -1;

	public byte getFlagID() {
		return m_iFlagID;
	}

	protected Map<Integer, String> m_sLabels = new HashMap<Integer, String>();

	public Map<Integer, String> getLabels() {
		return m_sLabels;
	}

	public String getLabel(int ind) {
		return m_sLabels.get(ind);
	}

	private IntRange m_iRange = new IntRange();

	public IntRange getRange() {
		return m_iRange;
	}

	@Override public String toString() {
		return String.format("Attribute '%s': %d-byte %s %s (FlagID=%d) with Depth range=%s", getName(), getByteSize(), getStyle(), getType(), getFlagID(), getRange());
	}

	public RvRangedPointRecordAttribute(DataInputStream in) throws IOException {
		read(in);
	}

	public RvRangedPointRecordAttribute(AttributePoint type, int iBytes, AttributeStyle style, IntRange iRange, String sName) {
		init(type, iBytes, style, (byte) -1, iRange, sName, null);
	}

	public RvRangedPointRecordAttribute(AttributePoint type, int iBytes, AttributeStyle style, IntRange iRange) {
		init(type, iBytes, style, (byte) -1, iRange, null, null);
	}

	public RvRangedPointRecordAttribute(AttributePoint type, int iBytes, AttributeStyle style) {
		init(type, iBytes, style, (byte) -1, null, null, null);
	}

	public RvRangedPointRecordAttribute(byte iFlagID, int iBytes, AttributeStyle style, IntRange iRange, String sName, Map<Integer, String> sLabels) {
		init(AttributePoint.FLAG, iBytes, style, iFlagID, iRange, sName, sLabels);
	}

	/**
	 * m_type is assigned before setFlagID, which tests getType(); the other order would compare
	 * against the previous type and reset the id to -1. A null range keeps the default IntRange,
	 * while null labels are stored as null, which writeLabels writes as a zero count.
	 */
	private void init(AttributePoint type, int iBytes, AttributeStyle style, byte iFlagID, IntRange iRange, String sName, Map<Integer, String> sLabels) {
		m_type = type;
		m_iByteSize = iBytes;
		m_style = style;
		setFlagID(iFlagID);
		m_sName = sName;
		m_sLabels = sLabels;
		if (iRange != null)
			m_iRange = iRange;
	}

	/**
	 * Returns whether the id was kept; a rejected id leaves the field at -1 rather than unchanged.
	 */
	public boolean setFlagID(byte flagID) {
		if (getType() != AttributePoint.FLAG || flagID < 0) {
			m_iFlagID = -1;
			return false;
		}
		m_iFlagID = flagID;
		return true;
	}

	public void setDictionary(Map<Integer, String> arrayNames) {
		m_sLabels = arrayNames;
	}

	/**
	 * The fixed header is 2 + 2 + 4 + 4 + 4 + 1 = 17 bytes, which is why the count starts at 17.
	 * The returned total also includes what the string and label writers report.
	 */
	@Override public int write(DataOutputStream out) throws IOException {
		out.writeShort(m_type.getID());
		out.writeShort(m_style.getID());
		out.writeInt(m_iByteSize);
		out.writeInt(m_iRange.min());
		out.writeInt(m_iRange.max());
		out.write(m_iFlagID);

		// Write primary and secondary tags
		int //
		bytesWritten = 17;
		bytesWritten += writeStringUTF16(out, m_sName);
		bytesWritten += writeLabels(out);

		return bytesWritten;
	}

	@Override public void read(DataInputStream in) throws IOException {
		m_type = AttributePoint.find(in.readShort());
		m_style = AttributeStyle.find(in.readShort());
		m_iByteSize = in.readInt();
		m_iRange = new IntRange(in.readInt(), in.readInt());
		// read() yields 0..255, and casting back to byte restores the signed id, so a stored 0xFF
		// comes back as -1.
		m_iFlagID = (byte) in.read();

		// Read primary and secondary tags
		m_sName = readStringUTF16(in);
		readLabels(in);
	}

	/**
	 * A zero or negative count leaves an empty map rather than null. Each key is read as a 16-bit
	 * value and widened to Integer.
	 */
	private void readLabels(DataInputStream in) throws IOException {
		Integer key;
		m_sLabels = null;

		short numStrings = in.readShort();

		m_sLabels = new HashMap<Integer, String>();
		if (numStrings <= 0)
			return;

		for (int i = 0; i < numStrings; i++) {
			key = (int) in.readShort();
			m_sLabels.put(key, readStringUTF16(in));
		}
	}

	private int writeLabels(DataOutputStream out) throws IOException {
		int //
		bytesWritten = 0;

		// The count and each key are written as 16-bit shorts, mirroring readLabels.
		short numStrings = (m_sLabels == null ? 0 : (short) m_sLabels.values().size());
		out.writeShort(numStrings);
		bytesWritten += 2;

		if (numStrings <= 0)
			return bytesWritten;

		Iterator<Map.Entry<Integer, String>> it = m_sLabels.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, String> pair = it.next();
			out.writeShort(pair.getKey());
			bytesWritten += 2 + writeStringUTF16(out, pair.getValue());
		}

		return bytesWritten;
	}

	public boolean readIntoRecord(DataInputStream buff, IRvMutableSpatialIndexingRecord rec) {
		throw new RvUtilExceptions.NotImplementedException();
	}

	public boolean readIntoRecord(ByteBuffer buff, IRvMutableSpatialIndexingRecord rec) {
		throw new RvUtilExceptions.NotImplementedException();
	}
	
	/**
	 * Each returned lambda returns true when it filled part of the record and false when it only
	 * stepped over the bytes. The quality table is built once here, outside the lambdas, and
	 * shared by every call.
	 */
	public RvSpatialIndexingPointFormats.CompiledAttribute compile(RvPointCloudOctreeNode node) {
		int byteSize = this.getByteSize();
		
		// advances past the attribute without filling the record
		RvSpatialIndexingPointFormats.CompiledAttribute skip =
				(buff, rec) -> {
					buff.position(buff.position() + byteSize);
					return false;
				};
				
		Map<Integer, RvDepthBuffer.DepthBufferPointQuality> qualities =
				RvDepthBuffer.DepthBufferPointQuality.compile(RvDepthBuffer.DepthBufferVersion.FORMAT_V1, this.getStyle());
		RvSpatialIndexingPointFormats.CompiledAttribute attribute;
		switch (this.getType()) {
		case COORDS:
			attribute = this.myCoordinatesReader(node);
			break;
		case COLOR_I:
		case COLOR_R:
		case COLOR_G:
		case COLOR_B:
			RvUtilImage.CHANNEL channel = chanelForType(this.getType());
			attribute = (buff, rec) -> {
				// Only one channel of the record's current colour is replaced, so separate I/R/G/B
				// attributes build up one colour.
				int c = RvUtilImage.setChannel(rec.getColor(), channel, buff.get());
				rec.setColor(c);
				return true;
			};
			break;
		case COLOR_IRGB:
			attribute = (buff, rec) -> {
				rec.setColor(buff.getInt());
				return true;
			};
			break;
		case COLOR_RGB:
			attribute = (buff, rec) -> {
				// The three following bytes are passed in the order they are read, after a fixed
				// 0xff.
				rec.setColor((byte) 0xff, buff.get(), buff.get(), buff.get());
				return true;
			};
			break;
		case COLOR_INTENSITY:
			attribute = (buff, rec) -> {
				byte val = buff.get();
				// The single intensity byte is used for all four colour arguments.
				rec.setColor(val, val, val, val);
				return true;
			};
			break;
		case SOURCE_ID: {
			// The unsigned value is narrowed to int, so a 4-byte 0xFFFFFFFF (4294967295) becomes
			// id -1.
			ToLongFunction<ByteBuffer> myUIntTypeReader = uintReader(byteSize);
			attribute = (buff, rec) -> {
				long i = myUIntTypeReader.applyAsLong(buff);
				rec.setId((int) i);
				return true;
			};
			break;
		}
		case QUALITY_V1:
			attribute = (buff, rec) -> {
				byte qualityByte = buff.get();
				// The byte is signed, so stored values 0x80 and above are looked up as negative
				// keys; any byte missing from the table becomes UNDEFINED.
				RvDepthBuffer.DepthBufferPointQuality quality = qualities.getOrDefault(Integer.valueOf(qualityByte), RvDepthBuffer.DepthBufferPointQuality.UNDEFINED);
				rec.setQuality(quality);
				return true;
			};
			break;
		case NORMAL:
			// Only GENERIC style is decoded, as one packed int; any other style just advances past
			// byteSize bytes.
			attribute = this.getStyle() != AttributeStyle.GENERIC ? skip : (buff, rec) -> {
				int normalPacked = buff.getInt();
				rec.setNormalPacked(normalPacked);
				return true;
			};
			break;
		case FLAG_DIST:
			attribute = (buff, rec) -> {
				float f = buff.getFloat();
				rec.setFlagDist(f);
				return true;
			};
			break;
		case FLAG: {
			// The value is read as a signed integer of byteSize bytes and stored together with
			// this attribute's flag id.
			ToLongFunction<ByteBuffer> myIntTypeReader = intReader(byteSize);
			attribute = (buff, rec) -> {
				long i = myIntTypeReader.applyAsLong(buff);
				rec.setFlag(i, this.getFlagID());
				return true;
			};
			break;
		}
		default:
			// Unknown types still advance the buffer, so the following attributes stay aligned.
			attribute = skip;
			break;
		}
		return attribute;
	}
	
	/**
	 * The node's X extent is used as the width for all three axes.
	 */
	private RvSpatialIndexingPointFormats.CompiledAttribute myCoordinatesReader(RvPointCloudOctreeNode node) {
		Points.Point3d center = node.getBoundingBoxCenter3d(false);
		float nodeW = (float)node.getBoundingBox(false).lengthX();
		float halfNodeW = nodeW * 0.5f;
		float centerXf = center.xf();
		float centerYf = center.yf();
		float centerZf = center.zf();
		RvSpatialIndexingPointFormats.CompiledAttribute attribute;
		switch (this.getStyle()) {
		case FLOATING:
			attribute = (buff, rec) -> {
				float x = buff.getFloat();
				float y = buff.getFloat();
				float z = buff.getFloat();
				// Stored (x, y, z) becomes (-x, z, y): X is negated and Y and Z are swapped.
				rec.setCoord(-x, z, y);
				return true; };
			break;
		case XYZ_FLOAT_MOTOR:
			attribute = (buff, rec) -> {
				rec.setCoord(buff.getFloat(),buff.getFloat(),buff.getFloat());
				return true; };
			break;

		case XYZ_MM_SIGNED:{
			// byteSize is split into three equal signed integers, for example 12 bytes gives 4 per
			// axis. intReader accepts only 1, 2, 4 or 8, so other splits fail here at compile
			// time.
			int depth = this.getByteSize() / 3;
			ToLongFunction<ByteBuffer> myIntTypeReader = intReader(depth);
			attribute = (buff, rec) -> {
				long xLong = myIntTypeReader.applyAsLong(buff);
				long yLong = myIntTypeReader.applyAsLong(buff);
				long zLong = myIntTypeReader.applyAsLong(buff);
				// turn into right-handed and m
				rec.setCoord(-xLong / 1e3f, zLong / 1e3f, yLong / 1e3f);
				return true; };
			break;
		}
		
		case XYZ_MM_MOTOR:{
			int depth = this.getByteSize() / 3;
			ToLongFunction<ByteBuffer> myIntTypeReader = intReader(depth);
			attribute = (buff, rec) -> {
				long xLong = myIntTypeReader.applyAsLong(buff);
				long yLong = myIntTypeReader.applyAsLong(buff);
				long zLong = myIntTypeReader.applyAsLong(buff);
				// mm to m
				rec.setCoord(xLong / 1e3f, yLong / 1e3f, zLong / 1e3f);
				return true; };
			break;
		}
		
		case XYZ_CENTERED_MOTOR: {
			int depth = this.getByteSize() / 3;
			ToLongFunction<ByteBuffer> myIntTypeReader = intReader(depth);
			// Each axis is a signed offset from the node centre scaled by width/2^(8*depth). With
			// depth 2, range is 65536, so -32768..32767 spans about -w/2..+w/2.
			long range = (1L << (depth * 8));
			float widthOverRange = nodeW / range;
			attribute = (buff, rec) -> {
				float xLocal = myIntTypeReader.applyAsLong(buff) * widthOverRange ;
				float yLocal = myIntTypeReader.applyAsLong(buff) * widthOverRange ;
				float zLocal = myIntTypeReader.applyAsLong(buff) * widthOverRange ;
				rec.setCoord(xLocal+centerXf,yLocal+centerYf,zLocal+centerZf);
				return true; };
			break;
		}

		case XYZ_CENTERED_MOTOR_FLEX: {
			// x, y and z packed into one value of getByteSize() bytes, z in the lowest bits
			int depth = this.getByteSize();
			// Each axis gets floor(8*depth/3) bits. For example, 4 bytes gives 10 bits per axis,
			// range 1024, mask 0x3FF, and 2 unused high bits.
			int bitDepth = depth * 8 / 3;
			long range = (1L << bitDepth);
			float widthOverRange = nodeW / range;
			long mask = range - 1;
			// Allocated once per compile and reused on every call rather than per point.
			byte[]bs = new byte[depth];
			float[]coords = {0.f, 0.f, 0.f};
			attribute = (buff, rec) -> {
				buff.get(bs);
				long packXYZ = RvUtil.fromByteArrayToLong(bs, depth);
				// Unpacks from the lowest bits upward, so z is taken first, then y, then x. Adding
				// 0.5 places each point at its cell's centre, and subtracting half the width makes
				// 0..range-1 span the node. Value 0 maps to 0.5*w/1024 - w/2.
				for (int coordIndex = 2; coordIndex >= 0; --coordIndex) {
					coords[coordIndex] = ((packXYZ & mask) + 0.5f) * widthOverRange - halfNodeW;
					packXYZ >>= bitDepth;
				}
				rec.setCoord(coords[0] + centerXf, coords[1] + centerYf, coords[2] + centerZf);
				return true;
			};
			break;
		}

		default:
			throw new IllegalArgumentException("not compileable");
		}
		
		return attribute;
	}
	
	/**
	 * The narrower gets are sign-extended when widened to long. Unsupported widths throw when the
	 * decoder is built, not while points are read.
	 */
	private static ToLongFunction<ByteBuffer> intReader(int byteSize) {
		ToLongFunction<ByteBuffer> function;
		switch (byteSize) {
		case 1: function = ByteBuffer::get; break;
		case 2: function = ByteBuffer::getShort; break;
		case 4: function = ByteBuffer::getInt; break;
		case 8: function = ByteBuffer::getLong; break;
		default:
			throw new IllegalArgumentException("Unsupported bitdepth for reading SIGNED integer type " + byteSize);
		}
		return function;
	}
	
	/**
	 * Masking zero-extends each value, so a byte 0xFF reads as 255. Width 8 is not accepted.
	 */
	private static ToLongFunction<ByteBuffer> uintReader(int byteSize) {
		ToLongFunction<ByteBuffer> function;
		switch (byteSize) {
		case 1: function = buff -> (long)(buff.get() & 0xff); break;
		case 2: function = buff -> (long)(buff.getShort() & 0xffff); break;
		case 4: function = buff -> buff.getInt() & 0xffffffffL; break;
		default:
			throw new IllegalArgumentException("Unsupported bitdepth for reading UNSIGNED integer type " + byteSize);
		}
		return function;
	}
	
	/**
	 * Only the four single-channel colour types are mapped, with COLOR_I mapping to alpha; compile
	 * calls this only from those cases.
	 */
	private static RvUtilImage.CHANNEL chanelForType(AttributePoint type) {
		RvUtilImage.CHANNEL channel;
		switch (type) {
		case COLOR_I:
			channel = RvUtilImage.CHANNEL.ALPHA;
			break;
		case COLOR_R:
			channel = RvUtilImage.CHANNEL.RED;
			break;
		case COLOR_G:
			channel = RvUtilImage.CHANNEL.GREEN;
			break;
		case COLOR_B:
			channel = RvUtilImage.CHANNEL.BLUE;
			break;
		default:
			throw new IllegalStateException();
		}
		return channel;
	}
}

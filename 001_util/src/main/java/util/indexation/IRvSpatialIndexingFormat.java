/*
 * Encodes and decodes point records as a fixed sequence of attributes taken from getMeta(), with
 * no tags between fields, so reading and writing must walk the same attribute list in the same
 * order. The readRecord and writeRecord overloads funnel any byte source or sink into a
 * DataInputStream or DataOutputStream, then dispatch each attribute on its type and, for
 * coordinates, quality and normals, on its style. Centered coordinate styles quantize positions
 * against the bounding box of getNode(), so a format bound to another node decodes to other
 * positions; forNode and compile supply a node-specific instance.
 */
package util.indexation;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Spliterator;

import octree.RvPointCloudOctreeNode;

import resource.RvDepthBuffer.DepthBufferPointQuality;
import resource.RvDepthBuffer.DepthBufferVersion;

import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3f;

import util.gen.RvUtil;
import util.images.RvUtilImage;
import util.images.RvUtilImage.CHANNEL;
import util.logging.Rvlog;

public interface IRvSpatialIndexingFormat {

	int recordByteSize();

	Iterator<IRvSpatialIndexingRecord> createIterator(int numRec, ByteBuffer bb);

	Spliterator<IRvSpatialIndexingRecord> createSpliterator(ByteBuffer bb);

	/**
	 * Always returns true; attributes that cannot be decoded are skipped inside readAttribute
	 * rather than reported here.
	 */
	default boolean readRecord(DataInputStream buffIn, IRvMutableSpatialIndexingRecord rec) throws IOException {
		for (RvRangedPointRecordAttribute att : getMeta().getAttributes())
			readAttribute(att, buffIn, rec);
		return  true;
	}
	/**
	 * These overloads only adapt the source through RvUtil.funnelToInputStream, a byte array being
	 * wrapped in a ByteBuffer first, and end in the DataInputStream version.
	 */
	default boolean readRecord(InputStream streamIn, IRvMutableSpatialIndexingRecord rec) throws IOException {
		return readRecord(RvUtil.funnelToInputStream(streamIn), rec);
	}
	default boolean readRecord(ByteBuffer buffIn, IRvMutableSpatialIndexingRecord rec) throws IOException {
		return readRecord(RvUtil.funnelToInputStream(buffIn), rec);
	}
	default boolean readRecord(byte[] bytes, IRvMutableSpatialIndexingRecord rec) throws IOException {
		return readRecord(ByteBuffer.wrap(bytes), rec);
	}

	/**
	 * The record layout is just the attributes concatenated in metadata order, the same order
	 * readRecord consumes them.
	 */
	default void writeRecord(DataOutputStream buffOut, IRvSpatialIndexingRecord rec) throws IOException {
		for (RvRangedPointRecordAttribute att : getMeta().getAttributes()) {
			writeAttribute(att, buffOut, rec);
		}
	}
	default void writeRecord(RandomAccessFile rafOut, IRvSpatialIndexingRecord rec) throws IOException {
		writeRecord(RvUtil.funnelToOutputStream(rafOut), rec);
	}
	default void writeRecord(ByteBuffer buffOut, IRvSpatialIndexingRecord rec) throws IOException {
		writeRecord(RvUtil.funnelToOutputStream(buffOut), rec);
	}
	default void writeRecord(byte[] bytesOut, IRvSpatialIndexingRecord rec) throws IOException {
		writeRecord(RvUtil.funnelToOutputStream(bytesOut), rec);
	}

	default void writeAttribute(RvRangedPointRecordAttribute att, DataOutputStream buffOut, IRvSpatialIndexingRecord rec) throws IOException {
		switch (att.getType()) {
		// Padding of getByteSize zero bytes keeps every following attribute at the offset the
		// metadata expects.
		case IGNORE:
			int numBytes = att.getByteSize();
			buffOut.write(new byte[numBytes]);
			break;

		case COORDS:
			writeCoords(att, buffOut, rec);
			break;

		// Both types write only the alpha byte; on reading, COLOR_I restores alpha alone while
		// COLOR_INTENSITY copies that byte into all four channels.
		case COLOR_I:
		case COLOR_INTENSITY:
			buffOut.write(RvUtilImage.getChannel(rec.getColor(), CHANNEL.ALPHA));
			break;
		case COLOR_R:
			buffOut.write(RvUtilImage.getChannel(rec.getColor(), CHANNEL.RED));
			break;
		case COLOR_G:
			buffOut.write(RvUtilImage.getChannel(rec.getColor(), CHANNEL.GREEN));
			break;
		case COLOR_B:
			buffOut.write(RvUtilImage.getChannel(rec.getColor(), CHANNEL.BLUE));
			break;
		// DataOutputStream.writeInt emits all four channel bytes, high byte first.
		case COLOR_IRGB:
			buffOut.writeInt(rec.getColor());
			break;
		case COLOR_RGB:
			buffOut.write( RvUtilImage.getChannel(rec.getColor(), CHANNEL.RED) );
			buffOut.write( RvUtilImage.getChannel(rec.getColor(), CHANNEL.GREEN) );
			buffOut.write( RvUtilImage.getChannel(rec.getColor(), CHANNEL.BLUE) );
			break;

		case SOURCE_ID:
			att.writeIntType(buffOut, rec.getId());
			break;

		case QUALITY_V1:
			writeAttributeQuality(att, buffOut, rec, DepthBufferVersion.FORMAT_V1);
			break;

		case NORMAL:
			writeNormal(att, buffOut, rec);
			break;

		case FLAG_DIST:
			att.writeFloatType(buffOut, rec.getFlagDist());
			break;
		case FLAG:
			att.writeIntType(buffOut, rec.getFlag(att.getFlagID()));
			break;

		// Writing fails hard on an unknown type, whereas readAttribute skips the bytes of one it
		// cannot read.
		default:
			throw new IOException("Don't know how to write attribute " + att.getType());
		}
	}
	default void readAttribute(RvRangedPointRecordAttribute att, DataInputStream buffIn, IRvMutableSpatialIndexingRecord rec) throws IOException {
		boolean bSuccess = true;
		switch (att.getType()) {

		case COORDS:
			bSuccess = readAttributeCoords(att, buffIn, rec);
			break;

		case COLOR_I:	//Intensity
			// read() yields 0..255, or -1 at end of stream instead of throwing, and that value is
			// passed to setChannel as it is.
			rec.setColor( RvUtilImage.setChannel(rec.getColor(), CHANNEL.ALPHA, buffIn.read()) );
			break;

		case COLOR_R:
			rec.setColor( RvUtilImage.setChannel(rec.getColor(), CHANNEL.RED, buffIn.read()) );
			break;

		case COLOR_G:
			rec.setColor( RvUtilImage.setChannel(rec.getColor(), CHANNEL.GREEN, buffIn.read()) );
			break;

		case COLOR_B:
			rec.setColor( RvUtilImage.setChannel(rec.getColor(), CHANNEL.BLUE, buffIn.read()) );
			break;

		case COLOR_IRGB:
			rec.setColor( buffIn.readInt() );
			break;

		case COLOR_RGB:
			// Java evaluates arguments left to right, so red, green and blue are consumed in the
			// order writeAttribute wrote them; alpha is fixed at 255.
			rec.setColor(255, buffIn.read(), buffIn.read(), buffIn.read());
			break;

		case COLOR_INTENSITY:
			int val = buffIn.read();
			rec.setColor(val,val,val,val);
			break;

		case SOURCE_ID:
			// The unsigned value is narrowed to int, so anything above Integer.MAX_VALUE wraps to
			// a negative id.
			rec.setId( (int) att.readUIntType(buffIn) );
			break;

		case QUALITY_V1:
			bSuccess = readAttributeQuality(att, buffIn, rec, DepthBufferVersion.FORMAT_V1);
			break;

		case NORMAL:
			bSuccess = readAttributeNormal(att, buffIn, rec);
			break;

		case FLAG_DIST:
			rec.setFlagDist( buffIn.readFloat() );
			break;
		case FLAG:
			rec.setFlag( att.readIntType(buffIn), att.getFlagID() );
			break;

		// Unknown types set bSuccess to false so the skip below keeps the stream aligned for the
		// next attribute.
		default:
			bSuccess = false;
			break;
		}

		// Skipping getByteSize bytes moves past an attribute this method could not decode.
		if (!bSuccess)
			buffIn.skip(att.getByteSize());
	}

	/**
	 * A null quality is logged and written as the UNDEFINED code for the given version; both
	 * accepted styles emit one byte, the low 8 bits of that code.
	 */
	default void writeAttributeQuality(RvRangedPointRecordAttribute att, DataOutputStream buffOut, IRvSpatialIndexingRecord rec, DepthBufferVersion version) throws IOException {

		if (rec.getQuality() == null) {
			Rvlog.logger.error("quality is null : xyz="+rec.getCoords());
		}

		DepthBufferPointQuality qual = rec.getQuality();
		int val = qual==null ? DepthBufferPointQuality.UNDEFINED.getVal(version) : qual.getVal(version);
		switch (att.getStyle()) {
		case GENERIC:
			buffOut.writeByte( val );
			break;
		case UNSIGNED:
			buffOut.writeByte( val );
			break;

		default:
			throw new IOException("Don't know how to write attribute " + att.getType() + " with style " + att.getStyle());
		}
	}
	default boolean readAttributeQuality(RvRangedPointRecordAttribute att, DataInputStream buffIn, IRvMutableSpatialIndexingRecord rec, DepthBufferVersion version) throws IOException {

		// One byte is consumed and mapped to an enum through the version, so the same byte can
		// mean different qualities in different versions.
		int quality = buffIn.read();
		switch (att.getStyle()) {
		case GENERIC:
			rec.setQuality( DepthBufferPointQuality.getEnum(quality, version) );
			break;
		case UNSIGNED:
			rec.setQuality( DepthBufferPointQuality.getEnum(quality, version) );
			break;

		default:
			return false;
		}
		return true;
	}

	/**
	 * GENERIC stores the packed int; FLOATING stores three floats with the same axis change as
	 * coordinates (-x, z, y), a style readAttributeNormal does not decode and so reports as false.
	 */
	default void writeNormal(RvRangedPointRecordAttribute att, DataOutputStream buffOut, IRvSpatialIndexingRecord rec) throws IOException {
		switch (att.getStyle()) {
		case GENERIC:
			buffOut.writeInt( rec.getNormalPacked() );
			break;

		case FLOATING:
			Vector3f vec = rec.getNormal();
			buffOut.writeFloat(-vec.x);
			buffOut.writeFloat(vec.z);
			buffOut.writeFloat(vec.y);
			break;

		default:
			throw new IOException("Don't know how to write attribute " + att.getType() + " with style " + att.getStyle());
		}
	}
	default boolean readAttributeNormal(RvRangedPointRecordAttribute att, DataInputStream buffIn, IRvMutableSpatialIndexingRecord rec) throws IOException {
		switch (att.getStyle()) {
		case GENERIC:
			int normalPacked = buffIn.readInt();
			rec.setNormalPacked(normalPacked);
			break;

		default:
			return false;
		}
		return true;
	}

	default void writeCoords(RvRangedPointRecordAttribute att, DataOutputStream buffOut, IRvSpatialIndexingRecord rec) throws IOException {
		Point3f pt = rec.getCoords();
		switch (att.getStyle()) {
		case FLOATING: {
			//UTM is X=World.Est, Y=World.North, Z=altitude ;
			//Space is X=right, Y=up, Z=depth ;
			//conversion matrix is
			//	Space.X = -UTM.X;  Space.Y = UTM.Z;  Space.Z = UTM.Y;
			//Orientation: left-hand reference frame is kept for a natural 3D representation
			buffOut.writeFloat(-pt.x);
			buffOut.writeFloat(pt.z);
			buffOut.writeFloat(pt.y);
		}
			break;
		// Motor styles keep the axes in their own order and sign, unlike FLOATING.
		case XYZ_FLOAT_MOTOR: {
			buffOut.writeFloat(pt.x);
			buffOut.writeFloat(pt.y);
			buffOut.writeFloat(pt.z);
		}
			break;

		// Each axis takes a third of the attribute bytes; with 12 bytes, 4 per axis, x = 1.2345
		// gives 1234.5, truncated toward zero to 1234 and negated to -1234, so precision is one
		// thousandth of a unit.
		case XYZ_MM_SIGNED:
			int byteSize = att.getByteSize()/3;
			RvRangedPointRecordAttribute.writeIntType(buffOut, -(long)(pt.x*1000), byteSize);
			RvRangedPointRecordAttribute.writeIntType(buffOut, (long)(pt.z*1000), byteSize);
			RvRangedPointRecordAttribute.writeIntType(buffOut, (long)(pt.y*1000), byteSize);
			break;
		case XYZ_MM_MOTOR:
			byteSize = att.getByteSize()/3;
			RvRangedPointRecordAttribute.writeIntType(buffOut, (long)(pt.x*1000), byteSize);
			RvRangedPointRecordAttribute.writeIntType(buffOut, (long)(pt.y*1000), byteSize);
			RvRangedPointRecordAttribute.writeIntType(buffOut, (long)(pt.z*1000), byteSize);
			break;

		// Offsets from the node center are scaled so the node's X width spans the full integer
		// range; with 3 bytes per axis the range is 16777216, and width 10 with offset 2.5 gives
		// 2.5*16777216/10 = 4194304. X width scales all three axes.
		case XYZ_CENTERED_MOTOR:
			byteSize = att.getByteSize()/3;
			long range = 1L<<(8*byteSize);	//e.g. 3 bytes : 1<<24 = 0x1000000
			RvPointCloudOctreeNode node = getNode();
			Point3d center = node.getBoundingBoxCenter3d(false);
			float width = (float)(node.getBoundingBox(false).lengthX());
			pt.x -= (float)center.x;	pt.y -= (float)center.y;	pt.z -= (float)center.z;
			RvRangedPointRecordAttribute.writeIntType(buffOut, (long)(pt.x*range/width), byteSize);
			RvRangedPointRecordAttribute.writeIntType(buffOut, (long)(pt.y*range/width), byteSize);
			RvRangedPointRecordAttribute.writeIntType(buffOut, (long)(pt.z*range/width), byteSize);
			break;
		// All three axes share one integer of byteSize bytes with floor(8*byteSize/3) bits each; 8
		// bytes give 21 bits and range 2097152. Adding half the width maps the box onto 0..range,
		// clamped to 0..mask, so width 10 and offset 0 give pos 5 and index 1048576. X is shifted
		// in first and ends in the highest bits.
		case XYZ_CENTERED_MOTOR_FLEX:
			byteSize = att.getByteSize();
			int bitDepth = (byteSize*8)/3;	//integer division so 5*8/3 -> 13.
			range = 1L<<bitDepth;
			long mask = range-1;
			float[] coords = {0,0,0};
			node = getNode();
			center = node.getBoundingBoxCenter3d(false);
			pt.x -= (float)center.x;	pt.y -= (float)center.y;	pt.z -= (float)center.z;
			pt.get(coords);
			long packXYZ = 0;
			width = (float)(node.getBoundingBox(false).lengthX());
			for (int i = 0; i < 3; i++) {  // 3 is X-Y-Z count
				packXYZ <<= bitDepth;	//e.g. 16 or 21 bits per coordinate
				float pos = coords[i]+width*0.5f;
				long ind = (long) RvUtil.clamp(pos*range/width, 0, mask);
				packXYZ |= ind & mask;
			}
			// The packed value goes out as byteSize bytes; readAttributeCoords rebuilds it with
			// RvUtil.fromByteArrayToLong.
			byte[] bs = RvUtil.toByteArray(packXYZ, byteSize);
			buffOut.write(bs);
			break;

		default:
			throw new IOException("Don't know how to write attribute " + att.getType() + " with style " + att.getStyle());
		}
	}
	default boolean readAttributeCoords(RvRangedPointRecordAttribute att, DataInputStream buffIn, IRvMutableSpatialIndexingRecord rec) throws IOException {
		boolean bSuccess = true;
		// Whatever style is met, the point built here is handed to setCoord, even when the style
		// is unknown and nothing was read into it.
		Point3f pt = new Point3f();
		switch (att.getStyle()) {
		// Inverse of the FLOATING write: x is negated back and the stored z, y order is swapped
		// back.
		case FLOATING: {
			pt.x = -buffIn.readFloat();
			pt.z = buffIn.readFloat();
			pt.y = buffIn.readFloat();
		}
			break;
		case XYZ_FLOAT_MOTOR: {
			pt.x = buffIn.readFloat();
			pt.y = buffIn.readFloat();
			pt.z = buffIn.readFloat();
		}
			break;

		case XYZ_MM_SIGNED:
			int byteSize = att.getByteSize()/3;
			// Dividing by 1000 restores the unit that writeCoords multiplied; the fraction
			// truncated on writing is not recovered.
			pt.x = -RvRangedPointRecordAttribute.readIntType(buffIn, byteSize)/1000.0f;
			pt.z = RvRangedPointRecordAttribute.readIntType(buffIn, byteSize)/1000.0f;
			pt.y = RvRangedPointRecordAttribute.readIntType(buffIn, byteSize)/1000.0f;
			break;
		case XYZ_MM_MOTOR:
			byteSize = att.getByteSize()/3;
			pt.x = RvRangedPointRecordAttribute.readIntType(buffIn, byteSize)/1000.0f;
			pt.y = RvRangedPointRecordAttribute.readIntType(buffIn, byteSize)/1000.0f;
			pt.z = RvRangedPointRecordAttribute.readIntType(buffIn, byteSize)/1000.0f;
			break;

		// Inverse of the centered write: each integer is scaled by width/range and the node center
		// added back.
		case XYZ_CENTERED_MOTOR:
			byteSize = att.getByteSize()/3;
			long range = 1L<<(8*byteSize);	//e.g. 3 bytes : 1<<24 = 0x1000000
			RvPointCloudOctreeNode node = getNode();
			Point3d center = node.getBoundingBoxCenter3d(false);
			float width = (float)(node.getBoundingBox(false).lengthX());
			pt.x = RvRangedPointRecordAttribute.readIntType(buffIn, byteSize) *width/range;
			pt.y = RvRangedPointRecordAttribute.readIntType(buffIn, byteSize) *width/range;
			pt.z = RvRangedPointRecordAttribute.readIntType(buffIn, byteSize) *width/range;
			pt.x += (float)center.x;	pt.y += (float)center.y;	pt.z += (float)center.z;
			break;
		// Fields are taken from the lowest bits, so Z comes out first. Adding 0.5 returns the cell
		// center: with 21 bits and width 10, index 1048576 gives 1048576.5*10/2097152 - 5, about
		// 0.0000024, not the exact original 0.
		case XYZ_CENTERED_MOTOR_FLEX:
			byteSize = att.getByteSize();
			int bitDepth = (byteSize*8)/3;	//integer division so 5*8/3 -> 13.
			byte[] bs = new byte[byteSize];
			buffIn.read(bs);
			long packXYZ = RvUtil.fromByteArrayToLong(bs, byteSize);
			range = 1L<<bitDepth;
			long mask = range-1;
			float[] coords = new float[]{0,0,0};
			node = getNode();
			center = node.getBoundingBoxCenter3d(false);
			width = (float)(node.getBoundingBox(false).lengthX());
			for (int i = 2; i >= 0; i--) {  // 3 is X-Y-Z count
				coords[i] = ((packXYZ&mask)+0.5f)*width/range - width*0.5f;
				packXYZ >>= bitDepth;	//X was packed first, so it sits in the highest bits
			}
			pt.set(coords[0]+(float)center.x, coords[1]+(float)center.y, coords[2]+(float)center.z);
			break;

		default:
			bSuccess = false;
			break;
		}

		rec.setCoord(pt);
		return bSuccess;
	}

	/**
	 * Supplies the ordered attribute list that every record read or write walks.
	 */
	RvPointRecordMeta getMeta();

	/**
	 * Supplies the bounding box used by the centered coordinate styles.
	 */
	RvPointCloudOctreeNode getNode();
	///Returns a format prepared for faster data access; by default this format itself.
	default IRvSpatialIndexingFormat compile() {
		return this;
	}
	///Returns the format for the given node, compiled.
	default IRvSpatialIndexingFormat compile(RvPointCloudOctreeNode node) {
		return forNode(node).compile();
	}

	/**
	 * Gives a format bound to the given node, which compile(node) then compiles.
	 */
	IRvSpatialIndexingFormat forNode(RvPointCloudOctreeNode node);
	boolean isOptimizedForByteBuffer();

	boolean hasNormals();
	boolean hasFlags();
	RvSpatialIndexingPointGroupFormat getGroupFormat();
}

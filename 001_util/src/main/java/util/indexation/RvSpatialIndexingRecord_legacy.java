/*
 * Holds one point as float coordinates, an ARGB color whose alpha byte serves as intensity, and an
 * int id, and provides static codecs that pack such points into byte records and read them back.
 * The record layout is picked by one of seven format strings; recordByteSize gives each layout's
 * length, writeInBuffer and toBytes write records, and nextRecord, nextBufferedRecord and
 * createIterator walk a buffer record by record with an optional subsampling step. Full-precision
 * layouts store each coordinate times 1000 as an int in x, z, y order with x negated, while the
 * compact layouts store 16-bit offsets from a pivot scaled by a cell size, with each byte biased
 * by -128. A point exactly at the origin marks an empty slot: writeRecord and writeInBuffer skip
 * it, and the readers return null, skip it or leave their target untouched. Flags, packed normals
 * and quality are not stored: their setters throw or do nothing and their getters return fixed
 * values.
 */
package util.indexation;

import app.site.RvTransformations;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

import resource.RvDepthBuffer;

import tuples.Points;

import util.gen.RvUtil;
import util.images.RvUtilImage;
import util.logging.Rvlog;
import util.pointcloud.RvPointCloudRecordArray;

/**
 * Basic implementation of the IRvSpatialIndexingRecord
 * <p>
 * This implementation serve as a simple container for 3D points with extra parameters (color and ID).
 */
@Deprecated
public class RvSpatialIndexingRecord_legacy implements IRvMutableSpatialIndexingRecord {
    /**
     * Shared zero-length array handed out by getFlags, so every call returns the same instance
     * instead of allocating one.
     */
    private static final long[] EMPTY_LONGS = new long[0];

    /**
     * The record's only point; setCoord and set(...) write into this object in place and the field
     * is never reassigned, so getRealToMotor and getMotorToReal can transform a copy's point
     * without touching this one.
     */
    private Points.Point3f m_ptCoords = new Points.Point3f();

    /**
     * Kept as a full int here, but the compact .cubx layout stores only 16 bits of it.
     */
    private int id = 0;
    /**
     * Packed ARGB value; bits 24 to 31 double as the intensity byte read by getIntensityByte, and
     * bits 0 to 23 carry the red, green and blue used by the compact layouts.
     */
    private int color = 0;

    /**
     * Overwrites the components of the existing point instead of allocating, which matters when
     * one record is reused by the iterator and by nextRecord.
     */
    public void setCoord(float x, float y, float z) {
        m_ptCoords.x = x;
        m_ptCoords.y = y;
        m_ptCoords.z = z;
    }

    /**
     * Stores the value as given, alpha included, so setting a color also replaces the intensity.
     */
    public void setColor(int c) {
        color = c;
    }

    /**
     * ARGB color utility.
     * calls fast RvUtilImage.toARGBFast(alpha, r, g, b);
     **/
    public void setColor(int alpha, int r, int g, int b) {
        color = RvUtilImage.toARGBFast(alpha, r, g, b);
    }

    /**
     * ARGB color utility.
     * calls fast RvUtilImage.toARGBFast(alpha, r, g, b);
     **/
    public void setColor(byte alpha, byte r, byte g, byte b) {
        color = RvUtilImage.toARGBFast(alpha, r, g, b);
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Widens the stored float to double; no precision is added beyond the float.
     */
    public double getXD() {
        return m_ptCoords.x;
    }

    public double getYD() {
        return m_ptCoords.y;
    }

    public double getZD() {
        return m_ptCoords.z;
    }

    public int getColor() {
        return color;
    }

    /**
     * The arithmetic shift copies the sign bit, so the 0xFF mask is needed for colors with the top
     * bit set: 0xFF000000 shifts to -1 and masks to 255.
     */
    public int getIntensityByte() {
        return (((color) >> 24) & 0xFF);
    }

    /**
     * Maps the alpha byte onto 0..1; alpha 255 gives 1.0 and alpha 128 gives about 0.502.
     */
    public float getIntensity() {
        return getIntensityByte()/ (float) 255.0;
    }

    @Override
    public void setIntensity(float value) {
        // Scales to 0..255 and truncates instead of rounding, so 0.5 becomes 127 and reads back
        // through getIntensity as about 0.498.
        setIntensityByte((int) (value*255.0f));
    }

    @Override
    public void setIntensityByte(int value) {
        // Rewrites only the alpha channel through RvUtilImage.setChannel, leaving the red, green
        // and blue bits of color as they were.
        color = RvUtilImage.setChannel(color, RvUtilImage.CHANNEL.ALPHA, value);
    }

    @Override
    public long getFlag(int id) {
        // No flags are stored, so asking for any flag id throws instead of returning a default.
        throw new UnsupportedOperationException();
    }

    public int getId() {
        return id;
    }

    /**
     * Reports no flags instead of throwing, unlike getFlag, so callers that loop over the flags
     * see an empty array.
     */
    public long[] getFlags() {return EMPTY_LONGS; }

    /**
     * Accepted and discarded; nothing in this record keeps a flag distance.
     */
    @Override
    public void setFlagDist(float value) {
    }

    /**
     * No normal is stored; zero is returned for every record.
     */
    @Override
    public int getNormalPacked() {
        return 0;
    }

    @Override
    public void setNormalPacked(int normalPacked) {
        // Unlike setFlagDist, which silently ignores its value, writing a normal throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public void setFlags(long[] flags) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setFlag(long flag, int flagID) {
        throw new UnsupportedOperationException();
    }

    @Override
    public RvDepthBuffer.DepthBufferPointQuality getQuality() {
        // Every record reports STANDARD quality, and setQuality below throws, so the value cannot
        // change.
        return RvDepthBuffer.DepthBufferPointQuality.STANDARD;
    }

    @Override
    public void setQuality(RvDepthBuffer.DepthBufferPointQuality quality) {
        throw new UnsupportedOperationException();
    }

    /**
     * Sets all stored state at once; flags, normal and quality are not held by this record, so
     * nothing else needs resetting.
     */
    public void set(float x, float y, float z, int c, int id)
    {
        setCoord(x, y, z);
        setColor(c);
        this.id = id;
    }

    public void set(IRvSpatialIndexingRecord rec)
    {
        // Same-class source: copy the three fields directly through the typed overload instead of
        // the interface's generic copy.
        if(rec instanceof RvSpatialIndexingRecord_legacy)
        {
            set((RvSpatialIndexingRecord_legacy)rec);
        }
        else
        {
            // Any other record type goes through the interface's default copy.
            IRvMutableSpatialIndexingRecord.super.set(rec);
        }
    }


    /**
     * Writes into this record's own point object instead of taking the source's, so the two
     * records keep separate point instances.
     */
    public void set(RvSpatialIndexingRecord_legacy rec)
    {
        this.m_ptCoords.set(rec.m_ptCoords);
        this.color = rec.color;
        this.id = rec.id;
    }


    public RvSpatialIndexingRecord_legacy() {
    }

    /**
     * Delegates to set, so the new record holds exactly these five values.
     */
    public RvSpatialIndexingRecord_legacy(float x, float y, float z, int c, int id) {
       set(x,y,z,c,id);
    }

    /**
     * Copy constructor; uses the dispatching set, so a legacy source takes the field-copy path and
     * any other record the interface default.
     */
    public RvSpatialIndexingRecord_legacy(IRvSpatialIndexingRecord rec)
    {
        set(rec);
    }

    /**
     * Byte length of one record per format: .cub and .oc hold five 4-byte ints (x, z, y, color,
     * id) = 20, .pc drops the id = 16, .pl holds three ints plus one grey byte = 13, .cubx packs 6
     * coordinate bytes, 3 color bytes and 2 id bytes = 11, .pcx drops the id = 9, and .plx holds 6
     * coordinate bytes plus one grey byte = 7.
     */
    public static int recordByteSize(String decimation) {
        if (decimation.equals(".cubx")) return 11;
        if (decimation.equals(".cub")) return 20;
        if (decimation.equals(".oc")) return 20;
        if (decimation.equals(".pcx")) return 9;
        if (decimation.equals(".pc")) return 16;
        if (decimation.equals(".plx")) return 7;
        if (decimation.equals(".pl")) return 13;
        // Unrecognised format strings give 0; toBytes then allocates an empty block, and
        // nextRecord falls to its last branch, where dividing by the size throws
        // ArithmeticException whenever the cursor lies inside the array.
        return 0;
    }

    /**
     * convert a IRvSpatialIndexingRecord to bytes without no transformation or quantitification.
     * the conversion order is  x,z,y...
     *
     * @param record IRvSpatialIndexingRecord to be converted
     * @return Bytes
     */
    public static byte[] toBytesRaw(IRvSpatialIndexingRecord record) {

        // Writes the 20-byte .cub/.oc layout: x negated, then z, then y, each times 1000 and
        // truncated to int, followed by the color and the id as 4-byte ints; unlike writeRecord, a
        // point at the origin is still encoded.
        int ctr = 0;
        byte[] byteConvert = new byte[0];
        byte[] recordInBytes = new byte[20];
        //x
        byteConvert = RvUtil.toByteArray(-(int) (record.getX() * 1000));
        // x = 1.2345 becomes the int -1234 before conversion; readBytesRaw negates and divides by
        // 1000 again, giving 1.234, so anything below a thousandth is lost.
        for (int k = 0; k < 4; k++)
        {
            recordInBytes[ctr + k] = byteConvert[k];
        }
        ctr += 4;
        //z
        byteConvert = RvUtil.toByteArray((int) (record.getZ() * 1000));
        for (int k = 0; k < 4; k++)
        {
            recordInBytes[ctr + k] = byteConvert[k];
        }
        ctr += 4;
        //y
        byteConvert = RvUtil.toByteArray((int) (record.getY() * 1000));
        for (int k = 0; k < 4; k++)
        {
            recordInBytes[ctr + k] = byteConvert[k];
        }
        ctr += 4;
        //color
        byteConvert = RvUtil.toByteArray(record.getColor());
        for (int k = 0; k < 4; k++)
        {
            recordInBytes[ctr + k] = byteConvert[k];
        }
        ctr += 4;
        //ID
        byteConvert = RvUtil.toByteArray(record.getId());
        for (int k = 0; k < 4; k++)
        {
            recordInBytes[ctr + k] = byteConvert[k];
        }
        ctr += 4;
        // The counter has reached 20 here, the full length of the array for this layout.
        return recordInBytes;
    }

    /**
     * convert a byte[] to a RvPointCloudRecord without no transformation or quantization. Don't support the RecordArray operation.
     * the conversion order suppose that it was created whit toByteRaw function. (x,z,y)
     *
     * @param recordInBytes byte array to be converted
     * @param startByte     bye positon in byte[] where conversion start
     * @return the record, or null if position == 0,0,0
     */
    public static IRvMutableSpatialIndexingRecord fromBytesRaw(byte[] recordInBytes, int startByte) {
        // Each call allocates a new record; readBytesRaw lets one target be reused across many
        // decodes.
        return readBytesRaw(recordInBytes, startByte, new RvSpatialIndexingRecord_legacy());
    }

    /**
     * Read a byte[] to a SpatialIndexingRecord.
     * @param recordInBytes byte[] to read
     * @param startByte byte offset
     * @param aRecord read into this
     * @return aRecord or null if position == 0,0,0
     */
    public static IRvMutableSpatialIndexingRecord readBytesRaw(byte[] recordInBytes, int startByte, IRvMutableSpatialIndexingRecord aRecord)
    {
        // Reads the 20-byte layout from toBytesRaw starting at startByte, so recordInBytes needs
        // at least startByte + 20 bytes or an ArrayIndexOutOfBoundsException is thrown; the 4-byte
        // scratch array is refilled for each field.
        byte[] anInt = new byte[4];
        //x
        for (int k = 0; k < 4; k++)
        {
            anInt[k] = recordInBytes[startByte + k];
        }
        float x = -(float) RvUtil.fromByteArray(anInt) / 1000;
        //z
        for (int k = 0; k < 4; k++)
        {
            anInt[k] = recordInBytes[startByte + 4 + k];
        }
        // z and y are stored without negation, so only x flips sign on the way back.
        float z = (float) RvUtil.fromByteArray(anInt) / 1000;
        //y
        for (int k = 0; k < 4; k++)
        {
            anInt[k] = recordInBytes[startByte + 8 + k];
        }
        float y = (float) RvUtil.fromByteArray(anInt) / 1000;
        //color
        for (int k = 0; k < 4; k++)
        {
            anInt[k] = recordInBytes[startByte + 12 + k];
        }
        int col = RvUtil.fromByteArray(anInt);
        //ID
        for (int k = 0; k < 4; k++)
        {
            anInt[k] = recordInBytes[startByte + 16 + k];
        }
        int locid = RvUtil.fromByteArray(anInt);

        // The origin check runs after all five fields are decoded but before any setter, so a null
        // result leaves aRecord exactly as it was.
        if (x == 0 && y == 0 && z == 0) return null;

        aRecord.setCoord(x, y, z);
        aRecord.setColor(col);
        aRecord.setId(locid);

        return aRecord;

    }

    /**
     * convert a byte[] to a RvPointCloudRecord and add it to the RvPointCloudRecordArray without no transformation or quantification.
     * the conversion order suppose that the byte[] was created with toByteRaw function. (x,z,y)
     *
     * @param recordInBytes byte array to be converted
     * @param startByte     bye positon in byte[] where conversion start
     * @param into          the conversion is added to this
     */
    public static void fromBytesRaw(byte[] recordInBytes, int startByte, RvPointCloudRecordArray into) {

        // Same decoding as readBytesRaw, but the values go straight into the array through
        // addRecord, with no intermediate record object.
        byte[] anInt = new byte[4];
        //x
        for (int k = 0; k < 4; k++) anInt[k] = recordInBytes[startByte + k];
        float x = -(float) RvUtil.fromByteArray(anInt) / 1000;
        //z
        for (int k = 0; k < 4; k++) anInt[k] = recordInBytes[startByte + 4 + k];
        float z = (float) RvUtil.fromByteArray(anInt) / 1000;
        //y
        for (int k = 0; k < 4; k++) anInt[k] = recordInBytes[startByte + 8 + k];
        float y = (float) RvUtil.fromByteArray(anInt) / 1000;
        //color
        for (int k = 0; k < 4; k++) anInt[k] = recordInBytes[startByte + 12 + k];
        int col = RvUtil.fromByteArray(anInt);
        //ID
        for (int k = 0; k < 4; k++) anInt[k] = recordInBytes[startByte + 16 + k];
        int locid = RvUtil.fromByteArray(anInt);

        // An all-zero position is dropped silently, so the array can end up with fewer records
        // than were decoded.
        if (x != 0 || y != 0 || z != 0) {
            into.addRecord(x, y, z, col, locid);
        }

    }

    /**
     * convert a byte[] to a RvPointCloudRecord assuming that it was encoded with
     * toByteRaw (x,z,y, color). The id information is lost.
     * @param recordInBytes
     * @param startByte
     * @return the point, or null if position == 0,0,0
     */
    public static Points.Point4f fromBytesRawPoint4f(byte[] recordInBytes, int startByte)
    {
        // Same 20-byte layout, but the result carries only position and color; the color int
        // becomes the fourth component.
        byte[] anInt = new byte[4];
        for(int k = 0; k < 4; k++) anInt[k] = recordInBytes[startByte + k];
        final float x = -(float) RvUtil.fromByteArray(anInt) / 1000;
        for(int k = 0; k < 4; k++) anInt[k] = recordInBytes[startByte + 4 + k];
        final float z = (float)RvUtil.fromByteArray(anInt) / 1000;
        for(int k = 0; k < 4; k++) anInt[k] = recordInBytes[startByte + 8 + k];
        final float y = (float)RvUtil.fromByteArray(anInt) / 1000;
        for(int k = 0; k < 4; k++) anInt[k] = recordInBytes[startByte + 12 + k];
        final int col = RvUtil.fromByteArray(anInt);
        for(int k = 0; k < 4; k++) anInt[k] = recordInBytes[startByte + 16 + k];
        // The id field is decoded and its result ignored; it has no effect on the returned point.
        RvUtil.fromByteArray(anInt);
        if(x == 0 && y == 0 && z == 0) return null;
        final Points.Point4f pt = new Points.Point4f(x, y, z, col);

        return pt;
    }

    /**
     * convert and ArrayList of IRvSpatialIndexingRecord to byte[] witch transfomr coordintes and color according to decimation format.
     *
     * @param records        Array of records
     * @param decimation     Decimation format
     * @param pivotRealWorld the octree pivot in real world coordinate
     * @param cellSize       the octree cell size
     * @return Bytes.
     */
    public static byte[] toBytes(ArrayList<RvSpatialIndexingRecord_legacy> records, String decimation, Points.Point3i pivotRealWorld, int cellSize)
    {
        // Empty or null input gives null, not an empty array, so callers must handle both.
        if (records == null || records.size() == 0) return null;
        // Sized for every record, but writeInBuffer skips points at the origin, so each skipped
        // record leaves one record's worth of zero bytes at the end of the block.
        byte[] byteBlock = new byte[RvSpatialIndexingRecord_legacy.recordByteSize(decimation) * records.size()];
        int byteBlockCtr = 0;
        for (RvSpatialIndexingRecord_legacy record : records) {
            // Each call returns the offset just past what it wrote, which becomes the next
            // record's start; a skipped record returns the offset unchanged, so the remaining
            // records stay contiguous.
            byteBlockCtr = record.writeInBuffer(byteBlock, decimation, pivotRealWorld, cellSize, byteBlockCtr);
        }
        return byteBlock;
    }

    /**
     * Write a record in the OutputStream asuming the Octree format pattern.
     * @param buffer output
     * @param rec record
     * @return true if record was written, false otherwise
     * @throws IOException
     */
    public static boolean writeRecord(OutputStream buffer, IRvSpatialIndexingRecord rec) throws IOException {
        // Streams the same 20-byte layout as toBytesRaw through five 4-byte writes, without
        // building an intermediate array.
        Points.Point3f pt = rec.getCoords();
        // Points at the origin are not written and the method reports false, so a caller counting
        // written records must count only true results.
        if(pt.x == 0 && pt.y == 0 && pt.z == 0) return false;
        buffer.write(RvUtil.toByteArray(-(int) (pt.x * 1000)));
        buffer.write(RvUtil.toByteArray((int) (pt.z * 1000)));
        buffer.write(RvUtil.toByteArray((int) (pt.y * 1000)));
        buffer.write(RvUtil.toByteArray(rec.getColor()));
        buffer.write(RvUtil.toByteArray(rec.getId()));
        return true;
    }

    /**
     * Write a record in the ByteBuffer asuming the Octree format pattern.
     * @param buffer output
     * @param rec record
     * @return true if record was written, false otherwise
     */
    public static boolean writeRecord(ByteBuffer buffer, IRvSpatialIndexingRecord rec) {
        // ByteBuffer form of the same 20-byte layout; nothing is written unless the buffer has
        // room for the whole record, so a record is never split across buffers.
        Points.Point3f pt = rec.getCoords();
        if(pt.x == 0 && pt.y == 0 && pt.z == 0) return false;
        // Checked after the origin test, so an origin point returns false even for a null buffer;
        // a buffer with fewer than 20 bytes left also gives false and its position is not moved.
        if(buffer == null || buffer.remaining() < 20) return false;
        buffer.put(RvUtil.toByteArray(-(int) (pt.x * 1000)));
        buffer.put(RvUtil.toByteArray((int) (pt.z * 1000)));
        buffer.put(RvUtil.toByteArray((int) (pt.y * 1000)));
        buffer.put(RvUtil.toByteArray(rec.getColor()));
        buffer.put(RvUtil.toByteArray(rec.getId()));
        return true;
    }
    /**
     * Write this RvIndexingRecord to the ByteBuffer asuming the Octree format pattern.
     * @param buffer output
     * @return true if record was written, false otherwise
     */
    public boolean writeInBufferOctree(ByteBuffer buffer) {
        // Writes the 20-byte layout whatever format the caller would pass to writeInBuffer.
        return RvSpatialIndexingRecord_legacy.writeRecord(buffer, this);
    }

    /**
     * Write this tracker record in a byte array.
     *
     * @param decimation Decimation format
     * @param pivotRealWorld the octree pivot in real world coordinate
     * @param cellSize       the octree cell size
     * @return position of the next available position in byte array.
     */
    public int writeInBuffer(byte[] byteBlock, String decimation, Points.Point3i pivotRealWorld, int cellSize, final int _byteBlockCtr)
    {
        // An origin point writes nothing and hands back the caller's offset unchanged.
        if(m_ptCoords.x == 0 && m_ptCoords.y == 0 && m_ptCoords.z == 0) return _byteBlockCtr;

        byte[] byteConvert = null;
        int byteBlockCtr = _byteBlockCtr;

        // The .cubx layout packs 11 bytes: two per coordinate offset, three color bytes and two id
        // bytes; this branch alone is wrapped in a try, so an undersized block is logged and the
        // partly advanced offset returned instead of throwing.
        if (decimation.equals(".cubx"))
        {
            try
            {
                // The cube origin is built from the pivot with x negated and its y and z swapped;
                // nextRecord rebuilds the same origin to decode.
                float x0 = -pivotRealWorld.x;
                float y0 = +pivotRealWorld.z;
                float z0 = +pivotRealWorld.y;
                // Only the x offset is negated: with pivot x = -10 the origin x0 is 10, a point at
                // x = 5 gives dx = 5, and nextRecord turns that back into 10 - 5 = 5.
                float dx = -(this.m_ptCoords.x - x0);
                float dy = +(this.m_ptCoords.y - y0);
                float dz = +(this.m_ptCoords.z - z0);
                //assume x and z are in [0, cellsize]
                float dxNorm = dx * 256 * 256 / cellSize;
                float dyNorm = dy * 256 * 256 / cellSize;
                float dzNorm = dz * 256 * 256 / cellSize;
                // Scales the offset to 16 bits and truncates: with cellSize 100, dx = 25 gives 25
                // * 65536 / 100 = 16384, whose high part is 64 and low part 0.
                int dxNormInt = (int) dxNorm;
                int dyNormInt = (int) dyNorm;
                int dzNormInt = (int) dzNorm;
                int dxNormInt_256 = (dxNormInt / 256);
                // An offset equal to cellSize scales to 65536, whose high part would be 256; it is
                // clamped to 255 so the high byte stays in 0..255.
                if (dxNormInt_256 == 256) dxNormInt_256 = 255;
                int dxNormInt_000 = dxNormInt - 256 * dxNormInt_256;
                int dyNormInt_256 = (dyNormInt / 256);
                if (dyNormInt_256 == 256) dyNormInt_256 = 255;
                int dyNormInt_000 = dyNormInt - 256 * dyNormInt_256;
                int dzNormInt_256 = (dzNormInt / 256);
                if (dzNormInt_256 == 256) dzNormInt_256 = 255;
                int dzNormInt_000 = dzNormInt - 256 * dzNormInt_256;
                // Each stored byte is shifted from 0..255 into -128..127 before the cast, so it
                // fits a signed Java byte; the readers add 128 back. For the example above, 64 and
                // 0 are stored as -64 and -128.
                dxNormInt_256 -= 128;
                dxNormInt_000 -= 128;
                dyNormInt_256 -= 128;
                dyNormInt_000 -= 128;
                dzNormInt_256 -= 128;
                dzNormInt_000 -= 128;

                byte byte_dxNormInt_256 = (byte) dxNormInt_256;
                byte byte_dxNormInt_000 = (byte) dxNormInt_000;
                byte byte_dyNormInt_256 = (byte) dyNormInt_256;
                byte byte_dyNormInt_000 = (byte) dyNormInt_000;
                byte byte_dzNormInt_256 = (byte) dzNormInt_256;
                byte byte_dzNormInt_000 = (byte) dzNormInt_000;

                // Coordinates go out in x, z, y order, as in the raw layouts; nextRecord reads
                // them back at offsets 0 to 5 in that order.
                byteBlock[byteBlockCtr] = byte_dxNormInt_256;
                byteBlockCtr++;
                byteBlock[byteBlockCtr] = byte_dxNormInt_000;
                byteBlockCtr++;
                byteBlock[byteBlockCtr] = byte_dzNormInt_256;
                byteBlockCtr++;
                byteBlock[byteBlockCtr] = byte_dzNormInt_000;
                byteBlockCtr++;
                byteBlock[byteBlockCtr] = byte_dyNormInt_256;
                byteBlockCtr++;
                byteBlock[byteBlockCtr] = byte_dyNormInt_000;
                byteBlockCtr++;

                // Only red, green and blue are kept, so alpha, which holds the intensity, is lost
                // in this layout.
                int col = this.getColor();
                int r = (col >> 16) & 0xFF;
                int g = (col >> 8) & 0xFF;
                int b = (col) & 0xFF;
                // Same bias as the coordinates: red 200 is stored as 72 and red 10 as -118.
                r -= 128;
                g -= 128;
                b -= 128;
                byte byte_r = (byte) r;
                byte byte_g = (byte) g;
                byte byte_b = (byte) b;

                byteBlock[byteBlockCtr] = byte_r;
                byteBlockCtr++;
                byteBlock[byteBlockCtr] = byte_g;
                byteBlockCtr++;
                byteBlock[byteBlockCtr] = byte_b;
                byteBlockCtr++;
                //id
                int locId_256 = (this.id / 256);
                // The id is split into a high and a low byte, so only ids 0 to 65535 round-trip:
                // id 1000 gives 3 and 232, stored as -125 and 104.
                int locId_000 = this.id - 256 * locId_256;
                locId_256 -= 128;
                locId_000 -= 128;
                byte byte_locId_256 = (byte) locId_256;
                byte byte_locId_000 = (byte) locId_000;
                byteBlock[byteBlockCtr] = byte_locId_256;
                byteBlockCtr++;
                byteBlock[byteBlockCtr] = byte_locId_000;
                byteBlockCtr++;
            }
            catch (ArrayIndexOutOfBoundsException e) {
                // Running past the end of byteBlock is logged at error level; the offset returned
                // reflects only the bytes written before the failure.
                Rvlog.logger.error(Rvlog.toString(e));
            }
            catch (Exception e) {
                // Any other exception is logged at debug level only and also ends the branch
                // early.
                Rvlog.logger.debug(Rvlog.toString(e));
            }
        }
        else if (decimation.equals(".cub"))
        {
            //x
            byteConvert = RvUtil.toByteArray(-(int) (this.m_ptCoords.x * 1000));
            // The .cub branch writes the same 20-byte layout as toBytesRaw, reading the point
            // field directly and writing into the caller's block at the running offset.
            for (int k = 0; k < 4; k++) {
                byteBlock[byteBlockCtr + k] = byteConvert[k];
            }
            byteBlockCtr = byteBlockCtr + 4;
            //z
            byteConvert = RvUtil.toByteArray((int) (this.m_ptCoords.z * 1000));
            for (int k = 0; k < 4; k++) {
                byteBlock[byteBlockCtr + k] = byteConvert[k];
            }
            byteBlockCtr = byteBlockCtr + 4;
            //y
            byteConvert = RvUtil.toByteArray((int) (this.m_ptCoords.y * 1000));
            for (int k = 0; k < 4; k++) {
                byteBlock[byteBlockCtr + k] = byteConvert[k];
            }
            byteBlockCtr = byteBlockCtr + 4;
            //color
            byteConvert = RvUtil.toByteArray(this.getColor());
            for (int k = 0; k < 4; k++) {
                byteBlock[byteBlockCtr + k] = byteConvert[k];
            }
            byteBlockCtr = byteBlockCtr + 4;
            //ID
            byteConvert = RvUtil.toByteArray(this.id);
            for (int k = 0; k < 4; k++) {
                byteBlock[byteBlockCtr + k] = byteConvert[k];
            }
            byteBlockCtr = byteBlockCtr + 4;
        }
        else if (decimation.equals(".oc"))
        {
            //x
            byteConvert = RvUtil.toByteArray(-(int) (this.m_ptCoords.x * 1000));
            // .oc is written byte for byte like .cub; only the format string differs.
            for (int k = 0; k < 4; k++) {
                byteBlock[byteBlockCtr + k] = byteConvert[k];
            }
            byteBlockCtr = byteBlockCtr + 4;
            //z
            byteConvert = RvUtil.toByteArray((int) (this.m_ptCoords.z * 1000));
            for (int k = 0; k < 4; k++) {
                byteBlock[byteBlockCtr + k] = byteConvert[k];
            }
            byteBlockCtr = byteBlockCtr + 4;
            //y
            byteConvert = RvUtil.toByteArray((int) (this.m_ptCoords.y * 1000));
            for (int k = 0; k < 4; k++) {
                byteBlock[byteBlockCtr + k] = byteConvert[k];
            }
            byteBlockCtr = byteBlockCtr + 4;
            //color
            byteConvert = RvUtil.toByteArray(this.getColor());
            for (int k = 0; k < 4; k++) {
                byteBlock[byteBlockCtr + k] = byteConvert[k];
            }
            byteBlockCtr = byteBlockCtr + 4;
            //ID
            byteConvert = RvUtil.toByteArray(this.id);
            for (int k = 0; k < 4; k++) {
                byteBlock[byteBlockCtr + k] = byteConvert[k];
            }
            byteBlockCtr = byteBlockCtr + 4;
        }
        else if (decimation.equals(".pc"))
        {
            //x
            byteConvert = RvUtil.toByteArray(-(int) (this.m_ptCoords.x * 1000));
            // .pc is the .cub layout without the id, 16 bytes in all.
            for (int k = 0; k < 4; k++) {
                byteBlock[byteBlockCtr + k] = byteConvert[k];
            }
            byteBlockCtr = byteBlockCtr + 4;
            //z
            byteConvert = RvUtil.toByteArray((int) (this.m_ptCoords.z * 1000));
            for (int k = 0; k < 4; k++) {
                byteBlock[byteBlockCtr + k] = byteConvert[k];
            }
            byteBlockCtr = byteBlockCtr + 4;
            //y
            byteConvert = RvUtil.toByteArray((int) (this.m_ptCoords.y * 1000));
            for (int k = 0; k < 4; k++) {
                byteBlock[byteBlockCtr + k] = byteConvert[k];
            }
            byteBlockCtr = byteBlockCtr + 4;
            //color
            byteConvert = RvUtil.toByteArray(this.getColor());
            for (int k = 0; k < 4; k++) {
                byteBlock[byteBlockCtr + k] = byteConvert[k];
            }
            byteBlockCtr = byteBlockCtr + 4;
        }
        // This test starts a new if chain instead of continuing the else-if above; after a .cubx,
        // .cub, .oc or .pc branch it and the nested .pl and .plx tests all fail, so nothing more
        // is written.
        if (decimation.equals(".pcx"))
        {
            // .pcx repeats the .cubx coordinate and color encoding without the id and without the
            // try, so an undersized block throws here.
            float x0 = -pivotRealWorld.x;
            float y0 = +pivotRealWorld.z;
            float z0 = +pivotRealWorld.y;

            float dx = -(this.m_ptCoords.x - x0);
            float dy = +(this.m_ptCoords.y - y0);
            float dz = +(this.m_ptCoords.z - z0);


            //assume x and z are in [0, cellsize]
            float dxNorm = dx * 256 * 256 / cellSize;
            float dyNorm = dy * 256 * 256 / cellSize;
            float dzNorm = dz * 256 * 256 / cellSize;

            int dxNormInt = (int) dxNorm;
            int dyNormInt = (int) dyNorm;
            int dzNormInt = (int) dzNorm;

            int dxNormInt_256 = (dxNormInt / 256);
            if (dxNormInt_256 == 256) dxNormInt_256 = 255;

            int dxNormInt_000 = dxNormInt - 256 * dxNormInt_256;

            int dyNormInt_256 = (dyNormInt / 256);
            if (dyNormInt_256 == 256) dyNormInt_256 = 255;

            int dyNormInt_000 = dyNormInt - 256 * dyNormInt_256;

            int dzNormInt_256 = (dzNormInt / 256);
            if (dzNormInt_256 == 256) dzNormInt_256 = 255;

            int dzNormInt_000 = dzNormInt - 256 * dzNormInt_256;

            dxNormInt_256 -= 128;
            dxNormInt_000 -= 128;
            dyNormInt_256 -= 128;
            dyNormInt_000 -= 128;
            dzNormInt_256 -= 128;
            dzNormInt_000 -= 128;

            byte byte_dxNormInt_256 = (byte) dxNormInt_256;
            byte byte_dxNormInt_000 = (byte) dxNormInt_000;
            byte byte_dyNormInt_256 = (byte) dyNormInt_256;
            byte byte_dyNormInt_000 = (byte) dyNormInt_000;
            byte byte_dzNormInt_256 = (byte) dzNormInt_256;
            byte byte_dzNormInt_000 = (byte) dzNormInt_000;

            byteBlock[byteBlockCtr] = byte_dxNormInt_256;
            byteBlockCtr++;
            byteBlock[byteBlockCtr] = byte_dxNormInt_000;
            byteBlockCtr++;
            byteBlock[byteBlockCtr] = byte_dzNormInt_256;
            byteBlockCtr++;
            byteBlock[byteBlockCtr] = byte_dzNormInt_000;
            byteBlockCtr++;
            byteBlock[byteBlockCtr] = byte_dyNormInt_256;
            byteBlockCtr++;
            byteBlock[byteBlockCtr] = byte_dyNormInt_000;
            byteBlockCtr++;

            int col = this.getColor();
            int r = (col >> 16) & 0xFF;
            int g = (col >> 8) & 0xFF;
            int b = (col) & 0xFF;

            r -= 128;
            g -= 128;
            b -= 128;


            byte byte_r = (byte) r;
            byte byte_g = (byte) g;
            byte byte_b = (byte) b;


            byteBlock[byteBlockCtr] = byte_r;
            byteBlockCtr++;
            byteBlock[byteBlockCtr] = byte_g;
            byteBlockCtr++;
            byteBlock[byteBlockCtr] = byte_b;
            byteBlockCtr++;
        }
        else
        {
            // .pl keeps the full-precision coordinates of .pc but replaces the color int with a
            // single grey byte, 13 bytes in all.
            if (decimation.equals(".pl"))
            {
                //x
                byteConvert = RvUtil.toByteArray(-(int) (this.m_ptCoords.x * 1000));
                for (int k = 0; k < 4; k++) {
                    byteBlock[byteBlockCtr + k] = byteConvert[k];
                }
                byteBlockCtr = byteBlockCtr + 4;
                //z
                byteConvert = RvUtil.toByteArray((int) (this.m_ptCoords.z * 1000));
                for (int k = 0; k < 4; k++) {
                    byteBlock[byteBlockCtr + k] = byteConvert[k];
                }
                byteBlockCtr = byteBlockCtr + 4;
                //y
                byteConvert = RvUtil.toByteArray((int) (this.m_ptCoords.y * 1000));
                for (int k = 0; k < 4; k++) {
                    byteBlock[byteBlockCtr + k] = byteConvert[k];
                }
                byteBlockCtr = byteBlockCtr + 4;
                int col = this.getColor();
                int r = (col >> 16) & 0xFF;
                int g = (col >> 8) & 0xFF;
                int b = (col) & 0xFF;
                // Collapses the color to one grey level through RvUtilImage.rgbToGrey; alpha is
                // ignored, and the readers expand the grey back into equal red, green and blue.
                int grey = RvUtilImage.rgbToGrey(r, g, b);
                // Biased like the compact bytes so that a grey in 0..255 fits a signed byte.
                grey -= 128;

                byte byte_grey = (byte) grey;
                byteBlock[byteBlockCtr] = byte_grey;
                byteBlockCtr++;
            }
            else
            {
                if (decimation.equals(".plx"))
                {
                    // .plx combines the .pcx offset encoding with the single grey byte of .pl, 7
                    // bytes in all.
                    float x0 = -pivotRealWorld.x;
                    float y0 = +pivotRealWorld.z;
                    float z0 = +pivotRealWorld.y;
                    float dx = -(this.m_ptCoords.x - x0);
                    float dy = +(this.m_ptCoords.y - y0);
                    float dz = +(this.m_ptCoords.z - z0);

                    //assume x and z are in [0, cellsize]
                    float dxNorm = dx * 256 * 256 / cellSize;
                    float dyNorm = dy * 256 * 256 / cellSize;
                    float dzNorm = dz * 256 * 256 / cellSize;

                    int dxNormInt = (int) dxNorm;
                    int dyNormInt = (int) dyNorm;
                    int dzNormInt = (int) dzNorm;

                    int dxNormInt_256 = (dxNormInt / 256);
                    if (dxNormInt_256 == 256) dxNormInt_256 = 255;

                    int dxNormInt_000 = dxNormInt - 256 * dxNormInt_256;

                    int dyNormInt_256 = (dyNormInt / 256);
                    if (dyNormInt_256 == 256) dyNormInt_256 = 255;

                    int dyNormInt_000 = dyNormInt - 256 * dyNormInt_256;

                    int dzNormInt_256 = (dzNormInt / 256);
                    if (dzNormInt_256 == 256) dzNormInt_256 = 255;

                    int dzNormInt_000 = dzNormInt - 256 * dzNormInt_256;

                    dxNormInt_256 -= 128;
                    dxNormInt_000 -= 128;
                    dyNormInt_256 -= 128;
                    dyNormInt_000 -= 128;
                    dzNormInt_256 -= 128;
                    dzNormInt_000 -= 128;

                    byte byte_dxNormInt_256 = (byte) dxNormInt_256;
                    byte byte_dxNormInt_000 = (byte) dxNormInt_000;
                    byte byte_dyNormInt_256 = (byte) dyNormInt_256;
                    byte byte_dyNormInt_000 = (byte) dyNormInt_000;
                    byte byte_dzNormInt_256 = (byte) dzNormInt_256;
                    byte byte_dzNormInt_000 = (byte) dzNormInt_000;

                    byteBlock[byteBlockCtr] = byte_dxNormInt_256;
                    byteBlockCtr++;
                    byteBlock[byteBlockCtr] = byte_dxNormInt_000;
                    byteBlockCtr++;
                    byteBlock[byteBlockCtr] = byte_dzNormInt_256;
                    byteBlockCtr++;
                    byteBlock[byteBlockCtr] = byte_dzNormInt_000;
                    byteBlockCtr++;
                    byteBlock[byteBlockCtr] = byte_dyNormInt_256;
                    byteBlockCtr++;
                    byteBlock[byteBlockCtr] = byte_dyNormInt_000;
                    byteBlockCtr++;

                    int col = this.getColor();
                    int r = (col >> 16) & 0xFF;
                    int g = (col >> 8) & 0xFF;
                    int b = (col) & 0xFF;
                    int grey = RvUtilImage.rgbToGrey(r, g, b);
                    grey -= 128;
                    byte byte_grey = (byte) grey;
                    byteBlock[byteBlockCtr] = byte_grey;
                    byteBlockCtr++;
                }
            }
        }

        // For a recognised format this is the start offset plus recordByteSize(decimation); it is
        // the start offset unchanged for an origin point or an unknown format, and less than a
        // full record if the .cubx branch caught an exception.
        return byteBlockCtr;
    }

    /**
     * Returns an iterator over the records of a format compliant ByteBuffer.
     *
     * @param stride granularity
     * @param bytes  byte buffer
     * @param fileFormat     decimation
     * @return subsample Iterator
     */
    public static Iterator<IRvSpatialIndexingRecord> createIterator(final int stride, final ByteBuffer bytes, String fileFormat) {

        // Checked before the format, so a zero stride is reported even when the format is also
        // unsupported.
        if (stride == 0)
        {
            throw new IllegalArgumentException("0 is not a valid stride !");
        }

        // Only the 20-byte .oc layout can be iterated; each record is decoded through
        // readBytesRaw, which expects exactly that layout.
        if (!".oc".equals(fileFormat))
        {
            throw new UnsupportedOperationException("only oc format is implemented for now");
        }

        final RvSpatialIndexingRecord_legacy theRecord = new RvSpatialIndexingRecord_legacy();
        // recordSize is 20 for .oc, and increment is the number of bytes one call to next
        // consumes: one record read plus stride - 1 records skipped.
        final int recordSize = recordByteSize(fileFormat);
        final int increment = stride * recordSize;
        // Scratch copy of one record, reused by every next call.
        final byte[] internal = new byte[recordSize];
        // The duplicate shares the bytes but keeps its own position, so iterating does not move
        // the caller's buffer; it starts at the caller's current position and stops at its limit.
        final ByteBuffer fbytes = bytes.duplicate();

        return new Iterator<IRvSpatialIndexingRecord>() {
            @Override
            public RvSpatialIndexingRecord_legacy next() {
                if (hasNext())
                {
                    fbytes.get(internal, 0, recordSize);
                    // readBytesRaw returns null for an origin record without touching theRecord,
                    // and that result is ignored here, so such a record is returned holding the
                    // previous record's values.
                    readBytesRaw(internal, 0, theRecord);

                    // Skips the following stride - 1 records; with stride 3 the records at index
                    // 0, 3, 6 and so on are returned.
                    if (stride > 1)
                    {
                        //jump stride - 1 records
                        fbytes.position(fbytes.position() + ((stride - 1) * recordSize));
                    }

                    // The same object is returned by every call and overwritten by the next one,
                    // so callers that keep records must copy them.
                    return theRecord;
                }
                else throw new NoSuchElementException("PointCloudeOctreeNode was queried outside its limit");
            }

            @Override
            public boolean hasNext() {
                // Requires a whole stride of bytes, not just one record: with a limit of 100 bytes
                // and stride 2 (increment 40), records at 0 and 40 are returned, but at position
                // 80 the test 120 <= 100 fails even though a 20-byte record remains.
                if ((fbytes.position() + increment) <= fbytes.limit())
                {
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Get next record in a byte array of pointData format.
     *
     * @param bytes             array
     * @param decimation        format of the compression
     * @param pivotRealWorld    the pivot of the cube into real world coordinate
     * @param cellSize          Size of the cube
     * @param granularity       points granularity
     * @param positionInBuffer  position in buffer of the current point
     * @return the next point
     */
    public static RvSpatialIndexingRecord_legacy nextRecord(byte[] bytes, String decimation, Points.Point3i pivotRealWorld, int cellSize, int granularity, int[] positionInBuffer)
    {

        // Allocates a new record per call and maps a false result to null; for an origin record it
        // returns a record left at its default zero values.
        RvSpatialIndexingRecord_legacy aRecord = new RvSpatialIndexingRecord_legacy();
        if(!nextRecord(bytes, decimation, pivotRealWorld, cellSize, granularity, positionInBuffer, aRecord))
            return null;
        return aRecord;
    }

    /**
     * Decodes the next selected record of the given format into aRecord and advances
     * positionInBuffer[0], a one-element array used as an in-out cursor across calls. Records are
     * selected by their absolute index in bytes, not by how many were read: with granularity 3 and
     * 20-byte records, successive calls from offset 0 return records 0, 3, 6, and the cursor ends
     * just past each returned one. A granularity of 0 throws ArithmeticException at the modulo.
     */
    public static boolean nextRecord(byte[] bytes, String decimation, Points.Point3i pivotRealWorld, int cellSize, int granularity, int[] positionInBuffer, IRvMutableSpatialIndexingRecord aRecord)
    {
        // The record size comes from the format string alone; the check below uses it to reject a
        // cursor that leaves less than one record.
        int pointInfoSize = recordByteSize(decimation);

        // Stops before decoding when fewer than one full record remains at the cursor, which also
        // covers a cursor already at the end.
        if (positionInBuffer[0] + pointInfoSize > bytes.length)
        {
            return false;
        }

        byte[] anInt = new byte[4];
        int currPosInBuffer = positionInBuffer[0];

        float x = 0;
        float y = 0;
        float z = 0;
        float col = 0;
        // Stays 0 for .pcx, .pc, .plx and .pl, which carry no id, so records read from them get id
        // 0.
        int locid = 0;

        if (decimation.equals(".cubx"))
        {

            float x0 = -pivotRealWorld.x;
            float y0 = +pivotRealWorld.z;
            float z0 = +pivotRealWorld.y;

            // Each branch scans forward from the cursor one record at a time, adding pointInfoSize
            // to the cursor for every record it passes.
            for (int i = currPosInBuffer; i < bytes.length; i += pointInfoSize)
            {
                int pointIndex = i / pointInfoSize;
                if (pointIndex % granularity == 0)
                {
                    byte byte_dxNormInt_256 = bytes[i + 0];
                    byte byte_dxNormInt_000 = bytes[i + 1];
                    byte byte_dzNormInt_256 = bytes[i + 2];
                    byte byte_dzNormInt_000 = bytes[i + 3];
                    byte byte_dyNormInt_256 = bytes[i + 4];
                    byte byte_dyNormInt_000 = bytes[i + 5];

                    byte byte_r = bytes[i + 6];
                    byte byte_g = bytes[i + 7];
                    byte byte_b = bytes[i + 8];

                    byte byte_locId_256 = bytes[i + 9];
                    byte byte_locId_000 = bytes[i + 10];


                    // Adding 128 undoes the writer's bias: stored -64 and -128 become 64 and 0.
                    int dxNormInt_256 = byte_dxNormInt_256 + 128;
                    int dxNormInt_000 = byte_dxNormInt_000 + 128;
                    int dzNormInt_256 = byte_dzNormInt_256 + 128;
                    int dzNormInt_000 = byte_dzNormInt_000 + 128;
                    int dyNormInt_256 = byte_dyNormInt_256 + 128;
                    int dyNormInt_000 = byte_dyNormInt_000 + 128;

                    int r = byte_r + 128;
                    int g = byte_g + 128;
                    int b = byte_b + 128;

                    int locId_256 = byte_locId_256 + 128;
                    int locId_000 = byte_locId_000 + 128;

                    // Reassembles the 16-bit value from its high and low byte: 64 and 0 give 64 <<
                    // 8 = 16384.
                    int dxNormInt = ((dxNormInt_256 & 0xff) << 8) | ((dxNormInt_000 & 0xff));
                    int dyNormInt = ((dyNormInt_256 & 0xff) << 8) | ((dyNormInt_000 & 0xff));
                    int dzNormInt = ((dzNormInt_256 & 0xff) << 8) | ((dzNormInt_000 & 0xff));

                    // Color comes back without alpha, so intensity reads as 0 after this layout.
                    col = ((r & 0xff) << 16) | ((g & 0xff) << 8) | ((b & 0xff));

                    locid = ((locId_256 & 0xff) << 8) | ((locId_000 & 0xff));

                    // An all-zero offset is treated as an empty slot: aRecord is not written, yet
                    // the record still counts and true is returned, so callers see whatever
                    // aRecord held before.
                    if (!(dxNormInt == 0 && dyNormInt == 0 && dzNormInt == 0))
                    {

                        // Inverse of the writer's scaling: 16384 * 100 / 65536 = 25 with cellSize
                        // 100, and x = x0 - dx undoes the negated x offset.
                        float dx = (float) (dxNormInt) * cellSize / ((float) (65536));
                        float dy = (float) (dyNormInt) * cellSize / ((float) (65536));
                        float dz = (float) (dzNormInt) * cellSize / ((float) (65536));

                        x = x0 - dx;
                        y = y0 + dy;
                        z = z0 + dz;

                        aRecord.setCoord(x, y, z);
                        aRecord.setColor((int) col);
                        aRecord.setId(locid);
                    }

                    // Moves the cursor past the returned record so the next call starts after it.
                    positionInBuffer[0] += pointInfoSize;
                    return true;
                }

                // Records whose index is not a multiple of granularity are passed over, and the
                // cursor moves with them.
                positionInBuffer[0] += pointInfoSize;
                continue;
            }
            // Reached when no selected record remains before the end of the array; the cursor has
            // then been moved past every skipped record.
            return false;
        }
        else if (decimation.equals(".pcx"))
        {
            // Same decoding as .cubx for the 9-byte layout; there is no id field, so locid keeps
            // its initial 0.
            float x0 = -pivotRealWorld.x;
            float y0 = +pivotRealWorld.z;
            float z0 = +pivotRealWorld.y;

            for (int i = currPosInBuffer; i < bytes.length; i += pointInfoSize)
            {
                int pointIndex = i / pointInfoSize;
                if (pointIndex % granularity == 0)
                {
                    byte byte_dxNormInt_256 = bytes[i + 0];
                    byte byte_dxNormInt_000 = bytes[i + 1];
                    byte byte_dzNormInt_256 = bytes[i + 2];
                    byte byte_dzNormInt_000 = bytes[i + 3];
                    byte byte_dyNormInt_256 = bytes[i + 4];
                    byte byte_dyNormInt_000 = bytes[i + 5];
                    byte byte_r = bytes[i + 6];
                    byte byte_g = bytes[i + 7];
                    byte byte_b = bytes[i + 8];
                    int dxNormInt_256 = byte_dxNormInt_256 + 128;
                    int dxNormInt_000 = byte_dxNormInt_000 + 128;
                    int dzNormInt_256 = byte_dzNormInt_256 + 128;
                    int dzNormInt_000 = byte_dzNormInt_000 + 128;
                    int dyNormInt_256 = byte_dyNormInt_256 + 128;
                    int dyNormInt_000 = byte_dyNormInt_000 + 128;
                    int r = byte_r + 128;
                    int g = byte_g + 128;
                    int b = byte_b + 128;
                    int dxNormInt = ((dxNormInt_256 & 0xff) << 8) | ((dxNormInt_000 & 0xff));
                    int dyNormInt = ((dyNormInt_256 & 0xff) << 8) | ((dyNormInt_000 & 0xff));
                    int dzNormInt = ((dzNormInt_256 & 0xff) << 8) | ((dzNormInt_000 & 0xff));

                    col = ((r & 0xff) << 16) | ((g & 0xff) << 8) | ((b & 0xff));

                    if (!(dxNormInt == 0 && dyNormInt == 0 && dzNormInt == 0))
                    {
                        float dx = (float) (dxNormInt) * cellSize / ((float) (65536));
                        float dy = (float) (dyNormInt) * cellSize / ((float) (65536));
                        float dz = (float) (dzNormInt) * cellSize / ((float) (65536));
                        x = x0 - dx;
                        y = y0 + dy;
                        z = z0 + dz;

                        aRecord.setCoord(x, y, z);
                        aRecord.setColor((int) col);
                        aRecord.setId(locid);
                    }
                    positionInBuffer[0] += pointInfoSize;
                    return true;
                }

                positionInBuffer[0] += pointInfoSize;
                continue;
            }
            return false;
        }
        else if (decimation.equals(".pc"))
        {
            // .pc reads the 16-byte raw layout: x, z, y and color, with no id.
            for (int i = currPosInBuffer; i < bytes.length; i += pointInfoSize)
            {
                int pointIndex = i / pointInfoSize;
                if (pointIndex % granularity == 0)
                {
                    //x
                    for (int k = 0; k < 4; k++) anInt[k] = bytes[i + k];
                    x = -(float) RvUtil.fromByteArray(anInt) / 1000;
                    //z
                    for (int k = 0; k < 4; k++) anInt[k] = bytes[i + 4 + k];
                    z = (float) RvUtil.fromByteArray(anInt) / 1000;
                    //y
                    for (int k = 0; k < 4; k++) anInt[k] = bytes[i + 8 + k];
                    y = (float) RvUtil.fromByteArray(anInt) / 1000;
                    //color
                    for (int k = 0; k < 4; k++) anInt[k] = bytes[i + 12 + k];
                    // The full 32-bit color is kept here, alpha included, unlike the .cub and .oc
                    // branch below, which masks it off.
                    col =RvUtil.fromByteArray(anInt);

                    // The cursor advances before the origin check, which gives the same result as
                    // the other branches, where it advances after.
                    positionInBuffer[0] += pointInfoSize;

                    if (!(x == 0 && y == 0 && z == 0))
                    {
                        aRecord.setCoord(x, y, z);
                        aRecord.setColor((int) col);
                        aRecord.setId(locid);
                    }
                    return true;
                }
                else
                {
                    positionInBuffer[0] += pointInfoSize;
                    continue;
                }
            }
            return false;
        }
        else if (decimation.equals(".plx"))
        {
            // .plx reuses the .pcx offsets; the single byte at offset 6 is the grey level.
            float x0 = -pivotRealWorld.x;
            float y0 = +pivotRealWorld.z;
            float z0 = +pivotRealWorld.y;

            for (int i = currPosInBuffer; i < bytes.length; i += pointInfoSize)
            {
                int pointIndex = i / pointInfoSize;
                if (pointIndex % granularity == 0)
                {
                    byte byte_dxNormInt_256 = bytes[i + 0];
                    byte byte_dxNormInt_000 = bytes[i + 1];
                    byte byte_dzNormInt_256 = bytes[i + 2];
                    byte byte_dzNormInt_000 = bytes[i + 3];
                    byte byte_dyNormInt_256 = bytes[i + 4];
                    byte byte_dyNormInt_000 = bytes[i + 5];
                    byte byte_col = bytes[i + 6];
                    int dxNormInt_256 = byte_dxNormInt_256 + 128;
                    int dxNormInt_000 = byte_dxNormInt_000 + 128;
                    int dzNormInt_256 = byte_dzNormInt_256 + 128;
                    int dzNormInt_000 = byte_dzNormInt_000 + 128;
                    int dyNormInt_256 = byte_dyNormInt_256 + 128;
                    int dyNormInt_000 = byte_dyNormInt_000 + 128;
                    int dxNormInt = ((dxNormInt_256 & 0xff) << 8) | ((dxNormInt_000 & 0xff));
                    int dyNormInt = ((dyNormInt_256 & 0xff) << 8) | ((dyNormInt_000 & 0xff));
                    int dzNormInt = ((dzNormInt_256 & 0xff) << 8) | ((dzNormInt_000 & 0xff));

                    // The grey byte is stored with the writer's -128 bias. Adding 128 back before
                    // unpacking restores the written grey (grey 200 is read as 200). Keep writer
                    // and reader in step when changing either side.
                    col = (((byte_col + 128) & 0xff) << 16) | (((byte_col + 128) & 0xff) << 8) | (((byte_col + 128) & 0xff));


                    if (!(dxNormInt == 0 && dyNormInt == 0 && dzNormInt == 0))
                    {
                        float dx = (float) (dxNormInt) * cellSize / ((float) (65536));
                        float dy = (float) (dyNormInt) * cellSize / ((float) (65536));
                        float dz = (float) (dzNormInt) * cellSize / ((float) (65536));

                        x = x0 - dx;
                        y = y0 + dy;
                        z = z0 + dz;

                        aRecord.setCoord(x, y, z);
                        aRecord.setColor((int) col);
                        aRecord.setId(locid);
                    }
                    positionInBuffer[0] += pointInfoSize;
                    return true;
                }

                positionInBuffer[0] += pointInfoSize;
                continue;
            }
            return false;

        }
        else if (decimation.equals(".pl"))
        {
            // .pl reads the three raw coordinates and the grey byte at offset 12, the 13-byte
            // layout written by writeInBuffer.
            for (int i = currPosInBuffer; i < bytes.length; i += pointInfoSize)
            {
                int pointIndex = i / pointInfoSize;
                if (pointIndex % granularity == 0)
                {
                    //x
                    for (int k = 0; k < 4; k++) anInt[k] = bytes[i + k];
                    x = -(float) RvUtil.fromByteArray(anInt) / 1000;
                    //z
                    for (int k = 0; k < 4; k++) anInt[k] = bytes[i + 4 + k];
                    z = (float) RvUtil.fromByteArray(anInt) / 1000;
                    //y
                    for (int k = 0; k < 4; k++) anInt[k] = bytes[i + 8 + k];
                    y = (float) RvUtil.fromByteArray(anInt) / 1000;

                    byte byte_col = bytes[i + 12];
                    // The grey value fills red, green and blue equally and alpha stays 0: a stored
                    // -56 becomes grey 72, color 0x484848.
                    col = (((byte_col + 128) & 0xff) << 16) | (((byte_col + 128) & 0xff) << 8) | (((byte_col + 128) & 0xff));

                    if (!(x == 0 && y == 0 && z == 0))
                    {
                        aRecord.setCoord(x, y, z);
                        aRecord.setColor((int) col);
                        aRecord.setId(locid);
                    }

                    positionInBuffer[0] += pointInfoSize;
                    return true;
                }
                positionInBuffer[0] += pointInfoSize;
                continue;
            }
            return false;
        }
        else  //assuming .cub or .oc
        {
            // Every other format string lands here, including .cub and .oc, which share the
            // 20-byte layout of toBytesRaw.
            for (int i = currPosInBuffer; i < bytes.length; i += pointInfoSize)
            {
                int pointIndex = i / pointInfoSize;
                if (pointIndex % granularity == 0)
                {
                    //x
                    for (int k = 0; k < 4; k++) anInt[k] = bytes[i + k];
                    x = -(float) RvUtil.fromByteArray(anInt) / 1000;
                    //z
                    for (int k = 0; k < 4; k++) anInt[k] = bytes[i + 4 + k];
                    z = (float) RvUtil.fromByteArray(anInt) / 1000;
                    //y
                    for (int k = 0; k < 4; k++) anInt[k] = bytes[i + 8 + k];
                    y = (float) RvUtil.fromByteArray(anInt) / 1000;
                    //color
                    for (int k = 0; k < 4; k++) anInt[k] = bytes[i + 12 + k];
                    // Masking with 0x00FFFFFF drops the alpha byte, so the intensity of a record
                    // read through this branch is 0 whatever was written.
                    col = (RvUtil.fromByteArray(anInt)) & 0x00FFFFFF;
                    //ID
                    for (int k = 0; k < 4; k++) anInt[k] = bytes[i + 16 + k];
                    // Within this method only this branch and .cubx set a stored id; the other
                    // layouts leave locid at 0.
                    locid = RvUtil.fromByteArray(anInt);

                    if (!(x == 0 && y == 0 && z == 0))
                    {
                        aRecord.setCoord(x, y, z);
                        aRecord.setColor((int) col);
                        aRecord.setId(locid);
                    }
                    positionInBuffer[0] += pointInfoSize;
                    return true;
                }
                else
                {
                    positionInBuffer[0] += pointInfoSize;
                    continue;
                }
            }
            return false;
        }

    }

    /**
     * Copy the next raw record of a byte array of pointData format into bufferedRecord.
     *
     * @param bytes             array
     * @return true if a record was copied
     */
    public static boolean nextBufferedRecord(byte[] bytes, int pointInfoSize, int granularity, byte[] bufferedRecord, int[] positionInBuffer)
    {
        // Copies the next selected record's raw bytes into bufferedRecord without decoding, using
        // the same cursor and granularity rules as nextRecord; pointInfoSize must be nonzero and
        // bufferedRecord must hold at least pointInfoSize bytes.
        if (positionInBuffer[0] + pointInfoSize > bytes.length)
        {
            return false;
        }
        int currPosInBuffer = positionInBuffer[0];

        for (int i = currPosInBuffer; i < bytes.length; i += pointInfoSize)
        {
            int pointIndex = i / pointInfoSize;
            // As in nextRecord, the index is counted from the start of bytes, so the selection
            // does not depend on where the cursor began.
            if (pointIndex % granularity == 0)
            {
                for (int j = 0; j < pointInfoSize; j++)
                {
                    bufferedRecord[j] = bytes[i + j];
                }
                // Origin records are copied like any other; this method does not inspect the
                // contents.
                positionInBuffer[0] += pointInfoSize;
                return true;
            }

            positionInBuffer[0] += pointInfoSize;
            continue;
        }
        return false;
    }

    @Override
    public IRvSpatialIndexingRecord getRealToMotor()
    {
        // Builds a fresh copy and converts its point with RvTransformations.realToMotor, so this
        // record's coordinates stay unchanged; the copy keeps color and id.
        RvSpatialIndexingRecord_legacy rec = new RvSpatialIndexingRecord_legacy();
        rec.set(getX(), getY(), getZ(), getColor(), getId());
        RvTransformations.realToMotor(rec.m_ptCoords);
        return rec;
    }

    @Override
    public IRvSpatialIndexingRecord getMotorToReal()
    {
        // Mirror of getRealToMotor using RvTransformations.motorToReal, again applied to a copy.
        RvSpatialIndexingRecord_legacy rec = new RvSpatialIndexingRecord_legacy();
        rec.set(getX(), getY(), getZ(), getColor(), getId());
        RvTransformations.motorToReal(rec.m_ptCoords);
        return rec;
    }
}

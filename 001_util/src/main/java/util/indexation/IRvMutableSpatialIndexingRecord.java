/*
 * Point records that can be written after creation: this interface adds setters to the read-only
 * record interface it extends, plus default helpers that combine them. The helpers copy another
 * record's coordinates, color and id, or transform a record in place with a 4x4 matrix. Each
 * nested class pairs one read-only record variant with setters, and a variant only stores the
 * attributes its base class holds; the setters for any other attribute do nothing. cloneAsMutable
 * picks the mutable variant that matches the type of a given record and copies the record into it.
 */
package util.indexation;

import org.jogamp.vecmath.Tuple3d;
import org.jogamp.vecmath.Tuple3f;

import resource.RvDepthBuffer;

import rv3D.NotNull;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.images.RvUtilImage;
import util.picking.RvNormalTool;

public interface IRvMutableSpatialIndexingRecord extends IRvSpatialIndexingRecord {
    void setCoord(float x, float y, float z);
    default void setCoord(Tuple3f coords){
        setCoord(coords.x, coords.y, coords.z);
    }
    default void setCoord(Tuple3d coords){
        // Double coordinates are narrowed to float before storing, so precision beyond float range
        // or digits is lost.
        setCoord((float) coords.x, (float) coords.y, (float) coords.z);
    }

    void setNormalPacked(int normalPacked);
    void setFlags( long[] flags);
    void setFlag( long val, int flagID);
    void setColor(int c);
    void setColor(int alpha, int red, int green, int blue);
    void setColor(byte alpha, byte red, byte green, byte blue);
    /**
     * Keeps the current intensity by writing the value from getIntensityByte into the alpha
     * channel of c before storing. The alpha that c arrives with is therefore replaced, and in
     * Default and Enrich setColor(int) derives intensity back from that alpha.
     */
    default void setColorRGB(int c){
        int intens = getIntensityByte();
        setColor(RvUtilImage.setChannel(c, RvUtilImage.CHANNEL.ALPHA, intens));
    }
    void setIntensity(float value);
    void setFlagDist(float value);
    /**
     * Maps a 0..255 byte to the 0..1 float scale, e.g. 51 gives 0.2 and 255 gives 1.0.
     */
    default void setIntensityByte(int value){setIntensity(value/255f);}
    void setId(int id);
    void setQuality(RvDepthBuffer.DepthBufferPointQuality quality);

    default void set (float x, float y, float z, int c) {
        // Coordinates first, then color; in Default and Enrich the color call also resets
        // intensity from the alpha channel.
        setCoord(x, y, z);
        setColor(c);
    }

    default void set(float x, float y, float z, int c, int id){
        set(x, y, z, c);
        setId(id);
    }

    default void set(float x, float y, float z, int c, int id, RvDepthBuffer.DepthBufferPointQuality quality){
        set(x, y, z, c, id);
        setQuality(quality);
    }

    default void set(IRvSpatialIndexingRecord rec){
        set(rec.getX(), rec.getY(), rec.getZ(), rec.getColor(), rec.getId());
    }

    default void applyTransform(final Matrices.Mat4f mtx){
        // A null matrix leaves the record unchanged.
        if(mtx==null) return;
        Points.Point3f coord = getCoords();
        Vectors.Vector3f normal = getNormal();
        // The point is transformed in the local object and written back through setCoord, so the
        // record's stored coordinates change whichever object getCoords returns.
        mtx.transform(coord);
        setCoord(coord);
        // Records without a normal skip this step; the transformed normal is repacked with
        // normal2defaultNormalPacked, and variants whose setNormalPacked is empty keep nothing.
        if(normal!=null){
            mtx.transform(normal);
            setNormalPacked(RvNormalTool.normal2defaultNormalPacked(normal.x, normal.y, normal.z, 10));
        }
    }

    default void applyTransform(final Matrices.Mat4d mtx){
        // Same steps as the float-matrix version, with a double-precision matrix applied to the
        // float point and normal.
        if(mtx==null) return;
        Points.Point3f coord = getCoords();
        Vectors.Vector3f normal = getNormal();
        mtx.transform(coord);
        setCoord(coord);
        if(normal!=null){
            mtx.transform(normal);
            setNormalPacked(RvNormalTool.normal2defaultNormalPacked(normal.x, normal.y, normal.z, 10));
        }
    }

    default void set(IRvSpatialIndexingRecord rec, Matrices.Mat4d mtx){
        set(rec.getX(), rec.getY(), rec.getZ(), rec.getColor(), rec.getId());
        applyTransform(mtx);
    }

    /**
     * default implementation of point indexing entities, that needs coordinates and some extra features associated with point
     */
    final class Default extends IRvSpatialIndexingRecord.Default implements IRvMutableSpatialIndexingRecord {

        /**
         * Copies the given record through the base class constructor.
         */
        public Default(IRvSpatialIndexingRecord in) {
            super(in);
        }

        public Default() {
        }

        @Override
        public void setCoord(float x, float y, float z) {
            m_ptCoords.set(x, y, z);
        }

        @Override
        public void setColor(int c) {
            // Intensity follows the alpha channel, e.g. 0x80FF0000 has alpha 128, giving about
            // 0.502.
            this.m_rgbColor = c;
            m_fIntensity=RvUtilImage.getChannel(c, RvUtilImage.CHANNEL.ALPHA)/255f;
        }

        @Override
        public void setColor(int alpha, int red, int green, int blue) {
            // Unlike setColor(int), the per-channel overloads leave intensity unchanged.
            this.m_rgbColor = RvUtilImage.toARGBFast(alpha, red, green, blue);
        }

        @Override
        public void setColor(byte alpha, byte red, byte green, byte blue) {
            this.m_rgbColor = RvUtilImage.toARGBFast(alpha, red, green, blue);
        }

        @Override
        public void setIntensity(float value) {
            // Changes intensity only; the alpha channel of the stored color is not touched.
            m_fIntensity=value;
        }

        @Override
        public void setId(int id) {
            m_id = id;
        }

        @Override
        public void setFlags(long[] flags) {
            // Null clears all flags.
            if (flags == null) {
                this.m_flags = null;
                return;
            }
            // A length mismatch replaces the array with a clone; an equal length copies element by
            // element into the existing array, so the caller's array is never kept.
            if (this.m_flags == null || this.m_flags.length != flags.length) {
                this.m_flags = flags.clone();
            } else {
                for (int i = 0; i < flags.length; i++) {
                    this.m_flags[i] = flags[i];
                }
            }
        }

        @Override
        public void setFlag(long val, int flagID) {
            // The array grows to flagID + 1 when needed, keeping earlier values and zero-filling
            // new slots. E.g. with length 2 and flagID 4 the new length is 5, indices 0 and 1 are
            // copied and 2 and 3 are 0. flagID must not be negative.
            if (this.m_flags == null || this.m_flags.length == 0) {
                this.m_flags = new long[flagID + 1];
            } else if (flagID >= this.m_flags.length) {
                long[] tmp = this.m_flags;
                this.m_flags = new long[flagID + 1];
                for (int i = 0; i < tmp.length; i++) {
                    this.m_flags[i] = tmp[i];
                }
            } else {
                // don't copy
            }
            this.m_flags[flagID] = val;
        }

        @Override
        public void setNormalPacked(int normalPacked) {
            m_normalPacked = normalPacked;
        }

        @Override
        public void setQuality(RvDepthBuffer.DepthBufferPointQuality quality) {
            this.m_quality = quality;
        }

        @Override
        public void setFlagDist(float value) {
            m_fFlagDist=value;
        }
    }

    /**
     * default implementation of point indexing entities, that needs coordinates and some extra features associated with point
     */
    final class Enrich extends IRvSpatialIndexingRecord.Enrich implements IRvMutableSpatialIndexingRecord {

        public Enrich(IRvSpatialIndexingRecord in) {
            // User data is carried over only when the source is an Enrich record; otherwise it
            // starts as null.
            super(in, in instanceof IRvSpatialIndexingRecord.Enrich ? ((IRvSpatialIndexingRecord.Enrich) in).getUserData() : null);
        }

        public Enrich(IRvSpatialIndexingRecord in, Object userData) {
            // The explicit user data replaces whatever the copy constructor took from in.
            this(in);
            setUserData(userData);
        }

        public Enrich() {
        }

        @Override
        public void set(IRvSpatialIndexingRecord rec) {
            set(rec.getX(), rec.getY(), rec.getZ(), rec.getColor(), rec.getId());
            // A source that is not an Enrich record leaves this record's user data unchanged.
            if(rec instanceof IRvSpatialIndexingRecord.Enrich){
                setUserData(((IRvSpatialIndexingRecord.Enrich) rec).getUserData());
            }
        }

        @Override
        public void setCoord(float x, float y, float z) {
            m_ptCoords.set(x, y, z);
        }

        @Override
        public void setColor(int c) {
            // Same rule as Default: intensity is derived from the alpha channel.
            this.m_rgbColor = c;
            m_fIntensity=RvUtilImage.getChannel(c, RvUtilImage.CHANNEL.ALPHA)/255f;
        }

        @Override
        public void setColor(int alpha, int red, int green, int blue) {
            this.m_rgbColor = RvUtilImage.toARGBFast(alpha, red, green, blue);
        }

        @Override
        public void setColor(byte alpha, byte red, byte green, byte blue) {
            this.m_rgbColor = RvUtilImage.toARGBFast(alpha, red, green, blue);
        }

        @Override
        public void setIntensity(float value) {
            m_fIntensity=value;
        }

        @Override
        public void setId(int id) {
            m_id = id;
        }

        @Override
        public void setFlags(long[] flags) {
            if (flags == null) {
                this.m_flags = null;
                return;
            }
            // Same copy-or-clone rule as Default.setFlags.
            if (this.m_flags == null || this.m_flags.length != flags.length) {
                this.m_flags = flags.clone();
            } else {
                for (int i = 0; i < flags.length; i++) {
                    this.m_flags[i] = flags[i];
                }
            }
        }

        @Override
        public void setFlag(long val, int flagID) {
            // Same growth rule as Default.setFlag, zero-filling new slots.
            if (this.m_flags == null || this.m_flags.length == 0) {
                this.m_flags = new long[flagID + 1];
            } else if (flagID >= this.m_flags.length) {
                long[] tmp = this.m_flags;
                this.m_flags = new long[flagID + 1];
                for (int i = 0; i < tmp.length; i++) {
                    this.m_flags[i] = tmp[i];
                }
            } else {
                // don't copy
            }
            this.m_flags[flagID] = val;
        }

        @Override
        public void setNormalPacked(int normalPacked) {
            m_normalPacked = normalPacked;
        }

        @Override
        public void setQuality(RvDepthBuffer.DepthBufferPointQuality quality) {
            this.m_quality = quality;
        }

        @Override
        public void setFlagDist(float value) {
            m_fFlagDist=value;
        }

        @Override
        public void setUserData(Object data){
            // Stores the reference as given.
            m_userData = data;
        }
    }

    /**
     * Keeps coordinates, id and quality; color, intensity, flags, flag distance and normal setters
     * are ignored.
     */
    final class Coord3D extends IRvSpatialIndexingRecord.Coord3D implements IRvMutableSpatialIndexingRecord {
        public Coord3D(IRvSpatialIndexingRecord in) {
            super(in);
        }

        public Coord3D() {
        }

        @Override public void setCoord(float x, float y, float z) {
            // Stored as separate x, y, z fields.
            this.x = x;
            this.y = y;
            this.z = z;
        }
        /**
         * Color is discarded, so set(...) and copies into this variant keep no color.
         */
        @Override public void setColor(int c) {}

        @Override
        public void setColor(int alpha, int red, int green, int blue) {

        }

        @Override
        public void setColor(byte alpha, byte red, byte green, byte blue) {

        }

        @Override
        public void setIntensity(float value) {

        }

        @Override
        public void setFlagDist(float value) {

        }

        @Override
        public void setId(int id) {
            m_id = id;
        }

        @Override
        public void setFlags(long[] flags) {

        }

        @Override
        public void setFlag(long val, int flagID) {

        }

        @Override
        public void setNormalPacked(int normalPacked) {

        }

        @Override
        public void setQuality(RvDepthBuffer.DepthBufferPointQuality quality) {
            this.m_quality = quality;
        }
    }

    /**
     * Keeps coordinates, color, id and quality; intensity, flags, flag distance and normal are
     * ignored.
     */
    final class ColoredCoord3D extends IRvSpatialIndexingRecord.ColoredCoord3D implements IRvMutableSpatialIndexingRecord {
        public ColoredCoord3D(IRvSpatialIndexingRecord in) {
            super(in);
        }

        public ColoredCoord3D() {
        }

        @Override public void setCoord(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Override
        public void setColor(int c) {
            // Unlike Default, no intensity is derived from the alpha channel.
            this.m_rgbColor = c;
        }

        @Override
        public void setColor(int alpha, int red, int green, int blue) {
            this.m_rgbColor = RvUtilImage.toARGBFast(alpha, red, green, blue);
        }

        @Override
        public void setColor(byte alpha, byte red, byte green, byte blue) {
            this.m_rgbColor = RvUtilImage.toARGBFast(alpha, red, green, blue);
        }

        @Override
        public void setIntensity(float value) {

        }

        @Override
        public void setFlagDist(float value) {

        }

        @Override
        public void setId(int id) {
            m_id = id;
        }

        @Override public void setFlags(long[] flags) {}
        @Override public void setFlag(long val, int flagID) {}
        @Override public void setNormalPacked(int normalPacked) {}

        @Override
        public void setQuality(RvDepthBuffer.DepthBufferPointQuality quality) {
            this.m_quality = quality;
        }
    }

    /**
     * Only coordinates are stored; every other setter, including setId, is ignored, so set(...)
     * keeps the position alone.
     */
    final class SimpleCoord3D extends IRvSpatialIndexingRecord.SimpleCoord3D implements IRvMutableSpatialIndexingRecord {
        public SimpleCoord3D(IRvSpatialIndexingRecord in) {
            super(in);
        }

        public SimpleCoord3D() {
        }

        @Override public void setCoord(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Override public void setColor(int c) {}
        @Override public void setColor(int alpha, int red, int green, int blue) {}
        @Override public void setColor(byte alpha, byte red, byte green, byte blue) {}
        @Override public void setIntensity(float value) {}
        @Override public void setFlagDist(float value) {}
        @Override public void setId(int id) {}

        @Override public void setFlags(long[] flags) {}
        @Override public void setFlag(long val, int flagID) {}
        @Override public void setNormalPacked(int normalPacked) {}

        @Override public void setQuality(RvDepthBuffer.DepthBufferPointQuality quality) {}
    }

    /**
     * Planar variant that stores only x and y.
     */
    final class SimpleCoord2D extends IRvSpatialIndexingRecord.SimpleCoord2D implements IRvMutableSpatialIndexingRecord {
        public SimpleCoord2D(IRvSpatialIndexingRecord in) {
            super(in);
        }

        public SimpleCoord2D() {
        }

        @Override public void setCoord(float x, float y, float z) {
            // z is dropped, e.g. setCoord(1, 2, 3) keeps 1 and 2.
            this.x = x;
            this.y = y;
        }

        @Override public void setColor(int c) {}
        @Override public void setColor(int alpha, int red, int green, int blue) {}
        @Override public void setColor(byte alpha, byte red, byte green, byte blue) {}
        @Override public void setIntensity(float value) {}
        @Override public void setFlagDist(float value) {}
        @Override public void setId(int id) {}

        @Override public void setFlags(long[] flags) {}
        @Override public void setFlag(long val, int flagID) {}
        @Override public void setNormalPacked(int normalPacked) {}

        @Override public void setQuality(RvDepthBuffer.DepthBufferPointQuality quality) {}
    }

    /**
     * Tests run in this order and the first match wins, so Enrich is tried before Default and
     * ColoredCoord3D before Coord3D. A record matching none of these types is copied into a
     * Default.
     */
    static IRvMutableSpatialIndexingRecord cloneAsMutable(@NotNull IRvSpatialIndexingRecord in) {
        if (in instanceof IRvSpatialIndexingRecord.Enrich) return new Enrich(in);
        if (in instanceof IRvSpatialIndexingRecord.Default) return new Default(in);
        if (in instanceof IRvSpatialIndexingRecord.ColoredCoord3D) return new ColoredCoord3D(in);
        if (in instanceof IRvSpatialIndexingRecord.Coord3D) return new Coord3D(in);
        if (in instanceof IRvSpatialIndexingRecord.SimpleCoord3D) return new SimpleCoord3D(in);
        if (in instanceof IRvSpatialIndexingRecord.SimpleCoord2D) return new SimpleCoord2D(in);
        return new Default(in);
    }
}

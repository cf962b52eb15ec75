package unnamed;

/**
 * A quadruplet of byte values with the constraints:
 * <br> offset &lt; 2 * range
 * <br> size &lt; range
 * <br> range &le; 128
 * <br> inverse &le; 256
 * <br> 
 * 
 * <p>The hash code combines the four values into a single integer,
 * from the highest byte down: inverse, range, offset, size.
 *
 */
class ByteQuad {
    
    public final byte offset, size, inverse, range;
    
    public ByteQuad(byte offset, byte size, byte range, byte inverse) {
        assert (range <= 128);
        assert (size < range);
        assert (offset < 2 * range);
        this.size = size;
        this.offset = offset;
        this.range = range;
        this.inverse = inverse;
    }
    
    public ByteQuad(int offset, int size, int range, int inverse) {
        assert (range <= 128);
        assert (size < range);
        assert (offset < 2 * range);
        assert (inverse <= 256);
        this.size = (byte)size;
        this.offset = (byte)offset;
        this.range = (byte)range;
        this.inverse = (byte)inverse;
    }
    
    public boolean sameAs(ByteQuad other) {
        return other.size == this.size && other.offset == this.offset && other.inverse == this.inverse && other.range == this.range;
    }
    
    @Override
    public int hashCode() {
        return (int) inverse << 24 | (int) range << 16 | (int) offset << 8 | (int) size;
    }
    
}

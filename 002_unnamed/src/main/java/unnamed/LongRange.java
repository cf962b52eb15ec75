package unnamed;

import java.util.Objects;

public class LongRange {
    private long min = Long.MIN_VALUE;
    private long max = Long.MAX_VALUE;
    public static final LongRange EMPTY;
    private static final String emptyLabel;
    
    // Decodes the label returned for an unbounded range.
    static {
        final char[] chars = "".toCharArray();
        final int decrypt = 108;
        int pos = 0;
        do {
            chars[pos] = (char)(chars[pos] ^ decrypt ^ decodeKey(pos));
            ++pos;
        } while (pos < chars.length);
        emptyLabel = new String(chars).intern();
        EMPTY = new LongRange();
    }
    
    public LongRange() {
        this.min = Long.MIN_VALUE;
        this.max = Long.MAX_VALUE;
    }
    
    public LongRange(final long min, final long max) {
        this.setRange(min, max);
    }
    
    public LongRange(final LongRange range) {
        this.min = range.min;
        this.max = range.max;
    }
    
    public void setRange(final long min, final long max) {
        final String[] defaults = CollectionUtil.getDefaults();
        if (min > max) {
            this.min = max;
            this.max = min;
            if (defaults == null) {
                return;
            }
        }
        this.min = min;
        this.max = max;
    }
    
    public void copyFrom(final LongRange r) {
        this.min = r.getMin();
        this.max = r.getMax();
    }
    
    @Override
    public String toString() {
        if (this.min == Long.MIN_VALUE && this.max == Long.MAX_VALUE) {
            return LongRange.emptyLabel;
        }
        final long min = this.min;
        final long max = this.max;
        final long length = this.getLength();
        return "" + min + "" + max + "" + length + "";
    }
    
    public boolean contains(final long value) {
        return isWithin(value, this.min, this.max);
    }
    
    public boolean encloses(final LongRange range) {
        return this.min <= range.min && this.max >= range.max;
    }
    
    public static boolean isWithin(final long value, final long min, final long max) {
        return value >= min && value <= max;
    }
    
    public long getMin() {
        return this.min;
    }
    
    public long getMax() {
        return this.max;
    }
    
    public boolean overlaps(final LongRange r) {
        return this.min <= r.max && r.min <= this.max;
    }
    
    public void setMin(final long min) {
        this.setRange(min, Math.max(min, this.max));
    }
    
    public void setMax(final long max) {
        this.setRange(Math.min(this.min, max), max);
    }
    
    public long getLength() {
        return this.getMax() - this.getMin();
    }
    
    public int compareRange(final LongRange r) {
        if (this.overlaps(r)) {
            return 0;
        }
        return (this.getMax() < r.getMin()) ? -1 : 1;
    }
    
    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof LongRange)) {
            return false;
        }
        final LongRange r2 = (LongRange)o;
        return this.min == r2.min && this.max == r2.max;
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(this.min, this.max);
    }
    
    public void reset() {
        this.setRange(0L, 0L);
    }
    
    private static char decodeKey(final int i) {
        char c = '\0';
        switch (i % 7) {
            case 0: {
                c = 'P';
                break;
            }
            case 1: {
                c = 'Z';
                break;
            }
            case 2: {
                c = '}';
                break;
            }
            case 3: {
                c = '7';
                break;
            }
            case 4: {
                c = '=';
                break;
            }
            case 5: {
                c = '&';
                break;
            }
            default: {
                c = '\u0003';
                break;
            }
        }
        return c;
    }
}

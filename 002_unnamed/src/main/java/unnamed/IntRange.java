/*
 * Holds an inclusive span of int values that starts out covering the full int range, and answers
 * containment, enclosure, overlap and ordering questions between spans. The int-pair constructor,
 * setMin, setMax and reset all store bounds through setRange, while the copy constructors and
 * copyFrom copy both fields directly. The static initializer fills the string table that toString
 * reads and only then builds EMPTY.
 */
package unnamed;

import java.util.Objects;

public class IntRange {
    int min = Integer.MIN_VALUE;
    int max = Integer.MAX_VALUE;
    /**
     * Unbounded instance, built at the end of the static initializer.
     */
    public static final IntRange EMPTY;
    private static final String[] strings;
    
    // Decodes the class's string table from a length-prefixed source.
    static {
        final String[] decoder = new String[2];
        int decoderIndex = 0;
        String source = "";
        int length = source.length();
        char decodeChar = 3;
        int index = -1;
        while(true) {
            index++;
            final char[] array = source.substring(index, index + decodeChar).toCharArray();
            final int decrypt = 83;
            int pos = 0;
            do {
                array[pos] = (char)(array[pos] ^ decrypt ^ decodeKey(pos));
                pos ++;
            } while (pos < array.length);
            decoder[decoderIndex++] = new String(array).intern();
            if ((index += decodeChar) < length) {
                decodeChar = source.charAt(index);
                continue;
            }
            strings = decoder;
            EMPTY = new IntRange();
            break;
        }
    }
    
    public IntRange() {
        this.min = Integer.MIN_VALUE;
        this.max = Integer.MAX_VALUE;
    }
    
    public IntRange(final int min, final int max) {
        this.setRange(min, max);
    }
    
    public IntRange(final IntRange range) {
        this.min = range.min;
        this.max = range.max;
    }
    
    /**
     * The casts keep only the low 32 bits, so a long bound of 4294967297 becomes 1.
     */
    public IntRange(final LongRange longRange) {
        this((int)longRange.getMin(), (int)longRange.getMax());
    }
    
    /**
     * When min > max and getDefaults() returns null, the swapped pair is kept; in every other case
     * the arguments are stored as given.
     */
    public void setRange(final int min, final int max) {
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
    
    public void copyFrom(final IntRange r) {
        this.min = r.getMin();
        this.max = r.getMax();
    }
    
    @Override
    public String toString() {
        // The full-range case returns a fixed label and never reaches getLength.
        if (this.min == Integer.MIN_VALUE && this.max == Integer.MAX_VALUE) {
            return IntRange.strings[1];
        }
        final int min = this.min;
        final int max = this.max;
        final int length = this.getLength();
        return "" + min + "" + max + IntRange.strings[0] + length + "";
    }
    
    /**
     * Both ends are inclusive: isWithin(5, 5, 5) is true.
     */
    public static boolean isWithin(final int value, final int min, final int max) {
        return value >= min && value <= max;
    }
    
    public boolean contains(final int value) {
        return isWithin(value, this.min, this.max);
    }
    
    /**
     * A range encloses an equal range, so the check holds in both directions for equal bounds.
     */
    public boolean encloses(final IntRange r) {
        return this.min <= r.min && this.max >= r.max;
    }
    
    public int getMin() {
        return this.min;
    }
    
    public int getMax() {
        return this.max;
    }
    
    /**
     * Touching ends count as overlap: [1,3] and [3,5] overlap because 3 <= 3.
     */
    public boolean overlaps(final IntRange r) {
        return this.min <= r.max && r.min <= this.max;
    }
    
    /**
     * The max is raised when needed, so [0,5] with setMin(8) becomes [8,8].
     */
    public void setMin(final int min) {
        this.setRange(min, Math.max(min, this.max));
    }
    
    /**
     * The min is lowered when needed, so [4,9] with setMax(2) becomes [2,2].
     */
    public void setMax(final int max) {
        this.setRange(Math.min(this.min, max), max);
    }
    
    /**
     * For [2,7] the result is 5; int subtraction wraps for spans wider than Integer.MAX_VALUE, so
     * the full range gives -1.
     */
    public int getLength() {
        return this.getMax() - this.getMin();
    }
    
    /**
     * Overlapping ranges return 0; otherwise -1 when this lies wholly below r, as [1,3] against
     * [5,9], and 1 when it lies above.
     */
    public int compareRange(final IntRange r) {
        if (this.overlaps(r)) {
            return 0;
        }
        return (this.getMax() < r.getMin()) ? -1 : 1;
    }
    
    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof IntRange)) {
            return false;
        }
        final IntRange r2 = (IntRange)o;
        return this.min == r2.min && this.max == r2.max;
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(this.min, this.max);
    }
    
    /**
     * Leaves the single-value range [0,0], not the unbounded default.
     */
    public void reset() {
        this.setRange(0, 0);
    }
    
    /**
     * Gives the static initializer a key char chosen by position modulo 7.
     */
    private static char decodeKey(final int i) {
        switch (i % 7) {
            case 0:
                return '\u001d';
            case 1:
            case 2:
                return 'e';
            case 3:
                return '\u0016';
            case 4:
                return 'R';
            case 5:
                return '9';
            default:
                return 'k';
        }
    }
}

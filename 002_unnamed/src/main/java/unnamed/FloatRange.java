/*
 * A mutable closed interval of floats, with containment, overlap, ordering and intersection. The
 * no-argument constructor spans every finite float, from -Float.MAX_VALUE to Float.MAX_VALUE, and
 * intersection narrows such a fresh range with the two bound setters. Instances change in place,
 * so the shared EMPTY instance is seen changed by every holder.
 */
package unnamed;

import java.util.Objects;

public class FloatRange {
	private float min, max; // The boundaries

	public static final FloatRange EMPTY;

	/**
	 * The full finite float span; toString returns TEXTS[1] for exactly these bounds.
	 */
	public FloatRange() {
		min = -Float.MAX_VALUE;
		max = Float.MAX_VALUE;
	}

	public FloatRange(float min, float max) {
		setRange(min, max);
	}

	public FloatRange(FloatRange range) {
		min = range.min;
		max = range.max;
	}

	public void setRange(float min, float max) {
		String[] markers = CollectionUtil.getMarkers();
		if (min > max) {
			this.min = max;
			this.max = min;
			if (markers == null) {
				return;
			}
		}
		this.min = min;
		this.max = max;
	}

	public void set(FloatRange range) {
		min = range.getMin();
		max = range.getMax();
	}

	@Override // Object
	public String toString() {
		if (min == -Float.MAX_VALUE && max == Float.MAX_VALUE) {
			return TEXTS[1];
		} else {
			return "" + min + "" + max + TEXTS[0] + getLength() + "";
		}
	}

	public static boolean inRange(float value, float min, float max) {
		return value >= min && value <= max;
	}

	public boolean contains(float value) {
		return inRange(value, min, max);
	}

	public boolean containsRange(FloatRange range) {
		return min <= range.min && max >= range.max;
	}

	public float getMin() {
		return min;
	}

	public float getMax() {
		return max;
	}

	/**
	 * Touching ranges overlap: [0, 2] and [2, 4] both hold 2, so this returns true.
	 */
	public boolean overlaps(FloatRange range) {
		return min <= range.max && range.min <= max;
	}

	/**
	 * On [0, 5], setLowerBound(7) raises max too and calls setRange(7, 7).
	 */
	public void setLowerBound(float lo) {
		setRange(lo, Math.max(lo, max));
	}

	/**
	 * On [0, 5], setUpperBound(-2) lowers min too and calls setRange(-2, -2).
	 */
	public void setUpperBound(float hi) {
		setRange(Math.min(min, hi), hi);
	}

	public float getCenter() {
		return (getMin() + getMax()) * 0.5F;
	}

	public float getLength() {
		return getMax() - getMin();
	}

	/**
	 * Overlapping ranges compare as 0; [0, 2] against [3, 5] gives -1, and the reverse call gives
	 * 1.
	 */
	public int compareTo(FloatRange range) {
		if (overlaps(range)) {
			return 0;
		} else if (getMax() < range.getMin()) {
			return -1;
		} else {
			return 1;
		}
	}

	/**
	 * Starts from the full span and clips it. On [0, 10], intersection(5, 20) sets [5, MAX] and
	 * then [5, 10]. On [0, 2], intersection(5, 9) sets [5, MAX], then setUpperBound(2) pulls min
	 * down, giving [2, 2], not an empty result.
	 */
	public FloatRange intersection(float lo, float hi) {
		FloatRange range = new FloatRange();
		range.setLowerBound(Math.max(lo, getMin()));
		range.setUpperBound(Math.min(hi, getMax()));
		return range;
	}

	@Override // Object
	public boolean equals(Object object) {
		if (!(object instanceof FloatRange)) {
			return false;
		} else {
			FloatRange range = ((FloatRange) object);
			return min == range.min && max == range.max;
		}
	}

	@Override // Object
	public int hashCode() {
		// Hashes the same two fields that equals compares with ==.
		return Objects.hash(min, max);
	}

	/**
	 * Leaves the single-point range [0, 0].
	 */
	public void reset() {
		setRange(0F, 0F);
	}

	private static final String TEXTS[];

	static {
		// Decode the string table
		String l0[] = new String[2];
		// Builds TEXTS by XORing each chunk with a key that cycles every 7 positions; the char
		// after each chunk gives the next chunk's length.
		int l2 = 0;
		String pS = "";
		int l5 = pS.length(), l9 = 3, pp = -1;
		while (true) {
			pp++;
			char c0[] = pS.substring(pp, pp + l9).toCharArray();
			int l6 = 0;
			do {
				c0[l6] = (char) (c0[l6] ^ (48 ^ (switch (l6 % 7) {
					case 0 -> 121;
					case 1 -> 93;
					case 2 -> 37;
					case 3 -> 77;
					case 4 -> 121;
					case 5 -> 80;
					default -> 90;
				})));
				l6++;
			} while (l6 < c0.length);
			l0[l2++] = new String(c0).intern();
			if ((pp += l9) < l5) {
				l9 = pS.charAt(pp);
			} else {
				break;
			}
		}
		TEXTS = l0;
		EMPTY = new FloatRange();
	}
}

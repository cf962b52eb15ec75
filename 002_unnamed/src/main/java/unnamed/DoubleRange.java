/*
 * A mutable closed interval of doubles, with containment, overlap, ordering and bound-adjusting
 * operations. Instances change in place through setRange, set, the bound setters and reset, so a
 * shared instance such as EMPTY is seen changed by every holder. Both ends are inclusive in
 * contains, containsRange and overlaps.
 */
package unnamed;

import java.util.Objects;

public class DoubleRange {
	private double min, max; // The boundaries

	public static final DoubleRange EMPTY;

	/**
	 * These two bounds are the exact pair toString checks for; it then returns the first table
	 * text instead of the numbers.
	 */
	public DoubleRange() {
		min = Double.MIN_VALUE;
		max = Double.MAX_VALUE;
	}

	public DoubleRange(double min, double max) {
		setRange(min, max);
	}

	public DoubleRange(DoubleRange range2) {
		min = range2.min;
		max = range2.max;
	}

	public void setRange(double min, double max) {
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

	public void set(DoubleRange range2) {
		min = range2.getMin();
		max = range2.getMax();
	}

	@Override // Object
	public String toString() {
		if (min == Double.MIN_VALUE && max == Double.MAX_VALUE) {
			return TEXTS[0];
		} else {
			return "" + min + "" + max + TEXTS[1] + getLength() + "";
		}
	}

	public static boolean inRange(double value, double min, double max) {
		return value >= min && value <= max;
	}

	public boolean contains(double value) {
		return inRange(value, min, max);
	}

	public boolean containsRange(DoubleRange range2) {
		return min <= range2.min && max >= range2.max;
	}

	public double getMin() {
		return min;
	}

	public double getMax() {
		return max;
	}

	/**
	 * Touching ranges count as overlapping: [0, 2] and [2, 4] share the point 2, so this returns
	 * true.
	 */
	public boolean overlaps(DoubleRange range2) {
		return min <= range2.max && range2.min <= max;
	}

	/**
	 * If lo lies above the current max, max is raised to meet it: on [0, 5], setLowerBound(7)
	 * calls setRange(7, 7).
	 */
	public void setLowerBound(double lo) {
		setRange(lo, Math.max(lo, max));
	}

	/**
	 * Mirror of setLowerBound: on [0, 5], setUpperBound(-2) calls setRange(-2, -2).
	 */
	public void setUpperBound(double hi) {
		setRange(Math.min(min, hi), hi);
	}

	/**
	 * For [2, 6] this gives (2 + 6) * 0.5 = 4, and getLength gives 6 - 2 = 4.
	 */
	public double getCenter() {
		return (getMin() + getMax()) * 0.5;
	}

	public double getLength() {
		return getMax() - getMin();
	}

	/**
	 * Overlapping ranges compare as 0, so this is not a total order; [0, 2] against [3, 5] gives
	 * -1, and the reverse call gives 1.
	 */
	public int compareTo(DoubleRange range2) {
		if (overlaps(range2)) {
			return 0;
		} else if (getMax() < range2.getMin()) {
			return -1;
		} else {
			return 1;
		}
	}

	@Override // Object
	public boolean equals(Object object) {
		if (!(object instanceof DoubleRange)) {
			return false;
		} else {
			DoubleRange range2 = ((DoubleRange) object);
			return min == range2.min && max == range2.max;
		}
	}

	@Override // Object
	public int hashCode() {
		// Hashes the same two fields that equals compares with ==, so equal ranges hash alike.
		return Objects.hash(min, max);
	}

	/**
	 * Leaves the single-point range [0, 0], which contains only 0.
	 */
	public void reset() {
		setRange(0.0, 0.0);
	}

	private static final String TEXTS[];

	static {
		// Decode the string table
		String l0[] = new String[2];
		// Fills TEXTS chunk by chunk: each chunk's characters are XORed with a key that cycles
		// every 7 positions, and the char after a chunk gives the next chunk's length.
		int l2 = 0;
		String pS = "";
		int l5 = pS.length(), l9 = 12, pp = -1;
		while (true) {
			pp++;
			char c0[] = pS.substring(pp, pp + l9).toCharArray();
			int l6 = 0;
			do {
				c0[l6] = (char) (c0[l6] ^ (66 ^ (switch (l6 % 7) {
					case 0 -> 15;
					case 1 -> 53;
					case 2 -> 51;
					case 3 -> 2;
					case 4 -> 10;
					case 5 -> 39;
					default -> 84;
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
		// EMPTY is created last in the static block, after TEXTS is assigned.
		EMPTY = new DoubleRange();
	}
}

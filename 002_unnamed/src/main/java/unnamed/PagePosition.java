package unnamed;

import java.util.List;

import tuples.Points.Point2i;

/** A position (start) found on one page (end) of a page layout. */
public class PagePosition {

	private final int start;
	private final int end;

	public PagePosition(int start, int end) {
		this.start = start;
		this.end = end;
	}

	public int start() {
		return this.start;
	}

	public int end() {
		return this.end;
	}

	/** The smallest (x) and largest (y) start of the ranges. */
	public static Point2i boundsOf(List<PagePosition> ranges) {
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		for (PagePosition r : ranges) {
			min = Math.min(min, r.start);
			max = Math.max(max, r.start);
		}
		return new Point2i(min, max);
	}
}

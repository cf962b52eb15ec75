package unnamed;

import java.util.ArrayList;
import java.util.List;

/** The vertices of an outline, in order, and which of them is the top one. */
public class PointSequence<T> extends ArrayList<T> {
	private final int topIndex;

	public PointSequence(List<? extends T> points, int topIndex) {
		super(points);
		this.topIndex = topIndex;
	}

	public int getTopIndex() { return topIndex; }
}

package unnamed;

import java.util.List;

/** Decides whether a group of points passes a search (a shape test of a surface sampler). */
public interface Selector {

	/**
	 * Whether the points of the group match, with the given grouping distance; strict asks every point to
	 * match; a cancelled panel stops the test (no match).
	 */
	boolean matches(List<Item2> group, ProjectInfo2 config, double grouping, boolean strict, boolean debug, CellPanel panel);
}

package unnamed;

/**
 * The order a tile tree is walked in: breadth first, depth first, level by level, or the
 * default one.
 */
public enum TraversalOrder {
	BREADTH_FIRST,
	DEPTH_FIRST,
	LEVEL_BY_LEVEL,
	DEFAULT
}

package unnamed;

/**
 * How entries are ordered: not at all, in the default order, or by position in space.
 */
public enum SortOrder {
	NONE,
	DEFAULT,
	SPATIALLY
}

package unnamed;

/**
 * Whether an entry clashes with another.
 */
public enum ConflictState {
	CLASH, NONE;
}

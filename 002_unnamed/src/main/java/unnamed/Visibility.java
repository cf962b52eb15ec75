package unnamed;

/**
 * How a property is shown in the tree: shown, hidden, or shown collapsed.
 */
public enum Visibility {
	SHOW,
	HIDE,
	COLLAPSED
}

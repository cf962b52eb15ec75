package unnamed;

/**
 * How a property is shown in the tree: shown, hidden, or shown collapsed.
 */
public enum Visibility {
	SHOW,
	HIDE,
	COLLAPSED;

	/** True unless hidden. */
	public boolean isVisible() {
		return this != HIDE;
	}
}

package unnamed;

/**
 * A row of the timing tree: the time spent in it and in its whole subtree, and how its
 * check box shows.
 */
public interface TimedElement {

	long getElapsed();

	long getTotal();

	default boolean isSelectable() {
		return false;
	}

	default boolean isExpandable() {
		return false;
	}

	/** True when the children are partly checked. */
	default boolean isMixed() {
		return false;
	}

	default boolean isSelected() {
		return false;
	}
}

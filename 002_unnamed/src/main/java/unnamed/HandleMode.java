package unnamed;

/**
 * Selection state of an item's handle.
 */
public enum HandleMode {
	UNSELECTED,
	SELECTED,
	SELECTED_VERTEX,
	HOVERED
}

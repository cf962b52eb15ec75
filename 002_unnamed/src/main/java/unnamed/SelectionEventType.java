package unnamed;

/** What changed in a selection. */
public enum SelectionEventType {
	SELECTION_CHANGED;
}

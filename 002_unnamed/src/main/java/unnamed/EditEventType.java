package unnamed;

/**
 * Kinds of edition events; a listener for ANYTHING receives every kind.
 */
public enum EditEventType {
	ANYTHING,
	MODES_LIST_CHANGE,
	EDITION_START,
	EDITION_PROGRESS,
	EDITION_CANCEL,
	EDITION_END
}

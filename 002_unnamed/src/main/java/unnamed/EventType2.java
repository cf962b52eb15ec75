package unnamed;

/**
 * Kinds of edition events; a listener for ANYTHING receives every kind.
 */
public enum EventType2 {
	ANYTHING,
	MODES_LIST_CHANGE,
	EDITION_START,
	EDITION_PROGRESS,
	EDITION_CANCEL,
	EDITION_END
}

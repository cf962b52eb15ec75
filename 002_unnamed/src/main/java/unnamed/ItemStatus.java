package unnamed;

/** The state of an item against its stored copy; the index places it in tables of counts per state. */
public enum ItemStatus {
	NEW, UP_TO_DATE, OUTDATED, DELETED;

	public int getIndex() {
		return ordinal();
	}
}

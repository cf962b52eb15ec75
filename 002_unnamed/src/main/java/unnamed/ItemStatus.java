package unnamed;

/** Sharing status of an item against its shared copy, as {@link subscriptions.ShareState}. */
public enum ItemStatus {
	UNDEFINED, NEW, UP_TO_DATE, OUTDATED, DELETED, ERROR;

	/** Index in a table of counts per status; follows the order of declaration. */
	public int getIndex() {
		return ordinal();
	}
}

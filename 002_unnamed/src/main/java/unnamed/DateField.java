package unnamed;

/**
 * The named fields of a document's metadata: its path, alternate key and dates.
 */
public enum DateField {
	PATH_KEY, ALT_KEY, CREATED, MODIFIED, ACCESSED, CHANGED, REVISION;
}

package unnamed;

/** How {@link ArchiveFileSystem#newOutputStream} opens an entry. */
public enum WriteOption {
	/** Create the entry, or replace one that exists. */
	CREATE_OR_TRUNCATE,
	/** Create the entry; fail when it exists. */
	CREATE_NEW
}

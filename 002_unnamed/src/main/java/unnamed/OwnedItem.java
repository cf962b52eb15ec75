package unnamed;

/** An item owned by a user: it may lie in the trash, belongs to a document and grants permissions by bit. */
public interface OwnedItem {

	boolean isTrashed();

	long getOwnerId();

	/** The document the item lies in, null if none. */
	ProjectDocument getDocument();

	/** True if the item grants the permission bits. */
	boolean hasPermission(byte permission);

	/** Opens the built-in item: the cache becomes the content of the default document of the item's catalog. */
	static void openDefault(DefaultItem item, Cache cache) {
		DocumentCatalog catalog = item.getProjectInfo() != null ? item.getProjectInfo().getCatalog() : DocumentCatalog.instance();
		if (catalog != null && cache != null) {
			cache.setDocument(catalog.getDefaultDocument());
		}
	}
}

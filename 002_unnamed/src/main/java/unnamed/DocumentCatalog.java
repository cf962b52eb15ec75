package unnamed;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The catalog of a project's documents: the system documents by their group type, the other documents
 * by name, and the default one, kept in the project's folder. The catalog last opened is the current
 * one (instance()); the static checks ask it.
 */
public class DocumentCatalog {

	private static DocumentCatalog current;

	private final Path directory;
	private final Map<ElementType, ProjectDocument> systemDocuments = new EnumMap<>(ElementType.class);
	private final Map<String, ProjectDocument> documents = new LinkedHashMap<>();
	private ProjectDocument defaultDocument;

	public DocumentCatalog(Path directory) {
		this.directory = directory;
		current = this;
	}

	/** The current catalog: that of the project opened last. */
	public static DocumentCatalog instance() {
		return current;
	}

	public Path getDirectory() {
		return this.directory;
	}

	/** The catalog's folder, made first when asked and missing. */
	public Path getFolder(boolean create) {
		if (create && !Files.isDirectory(this.directory)) {
			try {
				Files.createDirectories(this.directory);
			} catch (IOException e) {
				Log.Logger2.error(e.getMessage(), e);
			}
		}
		return this.directory;
	}

	public void register(ElementType type, ProjectDocument document) {
		this.systemDocuments.put(type, document);
	}

	public void register(String name, ProjectDocument document) {
		this.documents.put(name, document);
	}

	public ProjectDocument getDocument(ElementType type) {
		return this.systemDocuments.get(type);
	}

	/** A new empty document of this name, in no catalog. */
	public static ProjectDocument getDocument(String name) {
		return new ProjectDocument(name, null);
	}

	public ProjectDocument getDefaultDocument() {
		return this.defaultDocument;
	}

	/** Whether the current catalog holds the document. */
	public static boolean isTracked(ProjectDocument document) {
		return current != null && document != null
				&& (document == current.defaultDocument || current.documents.containsValue(document)
						|| current.systemDocuments.containsValue(document));
	}

	/** Whether the document is one of the system groups. */
	public static boolean isSystem(ProjectDocument document) {
		return current != null && document != null && current.systemDocuments.containsValue(document);
	}

	/** System documents are locked, and so are the documents locked by their own state. */
	public static boolean isLockedDocument(ProjectDocument document) {
		return isSystem(document) || (document instanceof ConfigEvent && ((ConfigEvent) document).isLocked());
	}

	/** An item is locked by its own state or by the document holding it. */
	public static boolean isLockedItem(ProjectItem item) {
		return item.isLocked() || (item.getParent() instanceof ProjectDocument && isLockedDocument((ProjectDocument) item.getParent()));
	}

	/** Whether the element is gone: null, or a document the catalog no longer holds. */
	public static boolean isMissing(ConfigEvent element) {
		return element == null || (element instanceof ProjectDocument && !isTracked((ProjectDocument) element));
	}

	/** The tree of the catalog: its system documents, then its named documents. */
	public CatalogNode getRootNode() {
		java.util.List<ProjectDocument> all = new java.util.ArrayList<>(this.systemDocuments.values());
		all.addAll(this.documents.values());
		return new CatalogNode(this, all);
	}

	/**
	 * Opens an item of the user {@code ownerId}: unless it lies in the trash, its document is filed in the current
	 * catalog under the owner's id and the cache becomes that document's content.
	 */
	public static void openOwned(OwnedItem item, Cache cache, long ownerId) {
		ProjectDocument document = item.getDocument();
		if (item.isTrashed() || document == null) {
			return;
		}
		if (current != null) {
			current.register(Long.toString(ownerId), document);
		}
		if (cache != null) {
			cache.setDocument(document);
		}
	}

	/** Finds the catalog's documents and their items by id: the system documents, the named ones and the default one. */
	public LayerRegistry getRegistry() {
		java.util.List<ProjectDocument> roots = new java.util.ArrayList<>(this.systemDocuments.values());
		roots.addAll(this.documents.values());
		if (this.defaultDocument != null && !roots.contains(this.defaultDocument)) {
			roots.add(this.defaultDocument);
		}
		return new LayerRegistry(roots);
	}

	private Cache library;

	/** The group of the catalog's items, filed in the catalog's folder; made on first use. */
	public Cache getLibrary() {
		if (this.library == null) {
			Path name = this.directory.getFileName();
			this.library = Cache.create(null, null, ApplicationState.getInstance(), name != null ? name.toString() : "",
					this.directory.toString(), null, null, false, false);
		}
		return this.library;
	}
}

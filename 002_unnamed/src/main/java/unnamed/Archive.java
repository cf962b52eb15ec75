package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A loaded archive of a project: the project it belongs to, its key, the cache its items go to by default, the
 * items read into it and the loaders that filled it.
 */
public class Archive {

	private final Project2 document;
	private final String key;
	private final Cache defaultCache;
	private final List<ProjectItem> items = new CopyOnWriteArrayList<>();
	private final List<StreamArchiveLoader> loaders = new CopyOnWriteArrayList<>();
	private boolean writable;

	public Archive(Project2 document, String key, Cache defaultCache) {
		this.document = document;
		this.key = key;
		this.defaultCache = defaultCache;
	}

	public Project2 getDocument() {
		return document;
	}

	public Project2 getOwner() {
		return document;
	}

	public String getKey() {
		return key;
	}

	public void add(ProjectItem item) {
		items.add(item);
	}

	public void addItem(ProjectItem item) {
		add(item);
	}

	public List<ProjectItem> getItems() {
		return new ArrayList<>(items);
	}

	/** Records {@code loader} as one that read into this archive. */
	public void attach(StreamArchiveLoader loader) {
		if (!loaders.contains(loader)) {
			loaders.add(loader);
		}
	}

	/** Opens the archive for reading, or for writing too; returns it. */
	public Archive open(boolean forWriting) {
		this.writable = forWriting;
		return this;
	}

	public boolean isWritable() {
		return writable;
	}
}

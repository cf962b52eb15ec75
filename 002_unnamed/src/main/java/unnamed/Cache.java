package unnamed;

import java.awt.Color;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Map;
import java.util.function.Consumer;

import app.appstate.RvAppState;
import app.deitem.RvDEItemGroup;
import rv3D.Nullable;

/**
 * A group of items of a document tree (a folder of a loaded archive): the group of app.deitem.RvDEItemGroup.
 */
public class Cache extends RvDEItemGroup {

	/** Loop switches of the item loops; set once, never empty. */
	private static final int[] FLAGS = new int[2];

	public Cache(@Nullable RvAppState appState) {
		super(appState);
	}

	public static int[] flags() {
		return FLAGS;
	}

	private CacheManager manager;
	private Archive archive;
	private Path folder;
	private Color color;
	private ProjectDocument document;
	private boolean highlighted;

	/**
	 * A new group under the parent (none for a root), named and dated so; it shares the parent's manager.
	 * With attach it is added to the parent's children; with inform the change is told (see RvDEItemGroup).
	 */
	public static Cache create(ApplicationState settings, String name, @Nullable Cache parent, boolean attach, boolean inform, Date date) {
		Cache cache = new Cache(null);
		cache.setName(name, false);
		cache.setDateModified(date, false);
		if (parent != null) {
			cache.manager = parent.manager;
			cache.folder = parent.folder != null ? parent.folder.resolve(name) : null;
			if (attach) {
				parent.addChild(cache, inform);
			}
		}
		return cache;
	}

	/** A group of a loaded archive: its attributes become metadata, its path its folder (relative to the parent's in relative mode). */
	public static Cache create(Archive archive, Map<?, ?> attributes, ApplicationState settings, String name, String path, Color color,
			@Nullable Cache parent, boolean relativeMode, boolean usingRelative) {
		Cache cache = create(settings, name, parent, true, false, new Date());
		cache.archive = archive;
		cache.color = color;
		if (path != null) {
			cache.folder = relativeMode && usingRelative && parent != null && parent.folder != null
					? parent.folder.resolve(path) : Paths.get(path);
		}
		if (attributes != null) {
			attributes.forEach((k, v) -> cache.addMetadata(String.valueOf(k), v, false));
		}
		return cache;
	}

	public CacheManager getManager() {
		return this.manager;
	}

	public void setManager(CacheManager manager) {
		this.manager = manager;
	}

	/** Where the changes of the group are told: its manager. */
	public CacheManager getBus() {
		return this.manager;
	}

	public CacheManager getModel() {
		return this.manager;
	}

	public Project2 getProject() {
		return this.manager != null ? this.manager.getProject() : null;
	}

	public Project2 getOwnerProject() {
		return getProject();
	}

	public Path getPath() {
		return this.folder;
	}

	public Path getFolder() {
		return this.folder;
	}

	public Color getColor() {
		return this.color;
	}

	public Object getProperty(String key) {
		return getMetadata(key);
	}

	public ProjectDocument getDocument() {
		return this.document;
	}

	public ProjectDocument document() {
		return this.document;
	}

	public void setDocument(ProjectDocument document) {
		this.document = document;
	}

	/** The document the group is the content of (see getDocument). */
	public ProjectDocument getGroup() {
		return this.document;
	}

	/** The document of the group or, lacking one, of the nearest group above it. */
	public ProjectDocument getSection() {
		for (RvDEItemGroup g = this; g != null; g = g.getParent()) {
			if (g instanceof Cache && ((Cache) g).document != null) {
				return ((Cache) g).document;
			}
		}
		return null;
	}

	public boolean isHighlighted() {
		return this.highlighted;
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	/** Whether the content of the group is still to be loaded. */
	public boolean isPending() {
		return !isLoaded();
	}

	/** The group down the path of names; with create, the missing groups on the way are made (dated now with stamp). */
	public Cache select(String[] path, boolean create, boolean attach, boolean inform, boolean stamp) {
		Cache current = this;
		for (String name : path) {
			Cache next = null;
			for (RvDEItemGroup child : current.children()) {
				if (child instanceof Cache && name.equals(child.name())) {
					next = (Cache) child;
					break;
				}
			}
			if (next == null) {
				if (!create) {
					return null;
				}
				next = create(ApplicationState.getInstance(), name, current, attach, inform, stamp ? new Date() : null);
			}
			current = next;
		}
		return current;
	}

	/** Hands each item of the group's archive to the action. */
	public void forEachRoot(Consumer<ProjectItem> action) {
		if (this.archive != null) {
			this.archive.getItems().forEach(action);
		}
	}

	/** The top group of the tree the group lies in (the group itself when it has no parent group). */
	public Cache getRootCache() {
		Cache root = this;
		while (root.getParent() instanceof Cache) {
			root = (Cache) root.getParent();
		}
		return root;
	}
}

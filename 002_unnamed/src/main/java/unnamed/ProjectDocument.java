package unnamed;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javafx.util.Pair;

import tuples.Matrices.Mat4f;

/**
 * A document of a project: a group holding items (ProjectItem) and sub-documents, read from a file or made
 * in the project. It keeps its name, file, metadata fields and properties, its visibility in the views,
 * its cache and export entry, and the pair of an item and option chosen for it.
 */
public class ProjectDocument implements ConfigEvent, ExecutionContext, Attributed {
	private static final String DRAWN_IN_3D = ItemProperty.DRAWN_IN_3D.name();
	private static final String DRAWN_IN_MAP = ItemProperty.DRAWN_IN_MAP.name();

	private ProjectDocument parent;
	private final List<ProjectDocument> documents = new ArrayList<>();
	private final List<ProjectItem> items = new ArrayList<>();
	private final PropertyMap attributes = new PropertyMap();
	private final XmlProperties properties = new XmlProperties();
	private final Map<DateField, Object> fields = new EnumMap<>(DateField.class);
	private final List<Pair<ProjectItem, ModuleOption>> pairs = new ArrayList<>();
	private final Mat4f transform = new Mat4f();
	private String id = "";
	private String name = "";
	private String label;
	private String value = "";
	private String description = "";
	private String statusText;
	private ElementType type;
	private Project2 project;
	private Cache cache;
	private File file;
	private Object source;
	private Object owner;
	private SceneDocument link;
	private ExportSettings exportSettings;
	private ItemStatus status = ItemStatus.UNDEFINED;
	private Date timestamp = new Date();
	private Date modificationDate;
	private Date downloadDate;
	private Pair<ProjectItem, ModuleOption> selectedPair;
	private Boolean onMap = Boolean.TRUE;
	private Boolean onMap3D = Boolean.TRUE;
	private Boolean onMap135Degrees = Boolean.FALSE;
	private Boolean drawOnChild = Boolean.TRUE;
	private Boolean showInTree = Boolean.TRUE;
	private boolean locked;
	private boolean readOnly;
	private boolean shared;
	private boolean builtIn;
	private boolean pinned;
	private boolean visible = true;
	private boolean highlighted;
	private boolean active;
	private boolean dirty;

	public ProjectDocument() {
		transform.setIdentity();
	}

	public ProjectDocument(String name, Project2 project) {
		this();
		this.name = name;
		this.project = project;
	}

	/** A document for the file: named after it, dated by its last change. */
	public static ProjectDocument open(Path path) {
		ProjectDocument document = new ProjectDocument(String.valueOf(path.getFileName()), null);
		document.file = path.toFile();
		document.fields.put(DateField.PATH_KEY, path.toString());
		try {
			document.modificationDate = new Date(Files.getLastModifiedTime(path).toMillis());
			document.timestamp = document.modificationDate;
		} catch (IOException e) {
			document.modificationDate = null;
		}
		return document;
	}

	/** The items of the element: those of a document and its sub-documents, or the item itself. */
	public static List<ProjectItem> itemsOf(ConfigEvent element) {
		List<ProjectItem> result = new ArrayList<>();
		if (element instanceof ProjectDocument) {
			((ProjectDocument) element).forEachItem(result::add);
		} else if (element instanceof ProjectItem) {
			result.add((ProjectItem) element);
		}
		return result;
	}

	/** The document of the root or below it read from the path, or null. */
	public static ProjectDocument findGroup(ProjectDocument root, Path path) {
		if (root == null || path == null) {
			return null;
		}
		if (root.file != null && root.file.toPath().equals(path)) {
			return root;
		}
		for (ProjectDocument child : root.documents) {
			ProjectDocument found = findGroup(child, path);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	// identity

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public String getTypeName() {
		return type != null ? type.getKind() : getClass().getSimpleName();
	}

	/** The system group type of the document; null for a user document. */
	public ElementType getType() {
		return type;
	}

	public void setType(ElementType type) {
		this.type = type;
	}

	public int getTypeId() {
		return type != null ? type.getId() : 0;
	}

	@Override
	public Project2 getProject() {
		return project != null || parent == null ? project : parent.getProject();
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public String getDescription(boolean orLabel) {
		return (description == null || description.isEmpty()) && orLabel ? getTitle() : description;
	}

	public String getInfo() {
		return description;
	}

	@Override
	public String getText(boolean withDetail) {
		return withDetail && description != null && !description.isEmpty() ? name + ' ' + description : name;
	}

	/** The lines of the document (name and description) and of its sub-documents, indented by depth. */
	public String describe(ConfigEvent root, boolean withDetail) {
		List<String> lines = new ArrayList<>();
		appendTree(lines, 0, root, withDetail);
		return String.join("\n", lines);
	}

	private void appendTree(List<String> lines, int depth, ConfigEvent root, boolean withDetail) {
		appendLines(lines, depth, root, null, " ", withDetail);
		for (ProjectDocument child : documents) {
			child.appendTree(lines, depth + 1, root, withDetail);
		}
	}

	public Object getSource() {
		return source;
	}

	public Object getOwner() {
		return owner;
	}

	public void setOwner(Object owner) {
		this.owner = owner;
	}

	/** The scene node the document is linked to, or null. */
	public SceneDocument getLink() {
		return link;
	}

	// tree

	@Override
	public ProjectDocument getParent() {
		return parent;
	}

	/** The top document of the tree. */
	public ProjectDocument getRootGroup() {
		ProjectDocument d = this;
		while (d.parent != null) {
			d = d.parent;
		}
		return d;
	}

	/** Puts the document under this one (taking it from its former parent). */
	public void addDocument(ProjectDocument child) {
		if (child.parent != null) {
			child.parent.documents.remove(child);
		}
		child.parent = this;
		documents.add(child);
	}

	/** Takes the document out of its parent. */
	public void detach() {
		if (parent != null) {
			parent.documents.remove(this);
			parent.notifyChanged();
			parent = null;
		}
	}

	/** Moves this document under the target document. */
	public void applyTo(ProjectDocument target) {
		for (ProjectDocument d = target; d != null; d = d.parent) {
			if (d == this) {
				return;
			}
		}
		if (target != null) {
			target.addDocument(this);
		}
	}

	public void addItem(ProjectItem item) {
		items.add(item);
	}

	public ProjectDocument getChild(int index) {
		return documents.get(index);
	}

	public int getChildCount() {
		return documents.size();
	}

	/** The number of sub-documents. */
	public int getCount() {
		return documents.size();
	}

	/** The items directly in the document. */
	public List<ProjectItem> getItems() {
		return Collections.unmodifiableList(items);
	}

	public List<ProjectItem> getChildren() {
		return getItems();
	}

	/** The number of items in the document and its sub-documents. */
	public int getItemCount() {
		int n = items.size();
		for (ProjectDocument child : documents) {
			n += child.getItemCount();
		}
		return n;
	}

	/** Adds step for each item of the document and its sub-documents to the counter; its new value. */
	public long count(AtomicLong counter, int step) {
		counter.addAndGet((long) items.size() * step);
		for (ProjectDocument child : documents) {
			child.count(counter, step);
		}
		return counter.get();
	}

	/** The number of levels up to the nearest document of the type (0 for this one), -1 if none. */
	public int distanceTo(ElementType target) {
		int distance = 0;
		for (ProjectDocument d = this; d != null; d = d.parent, distance++) {
			if (d.type == target) {
				return distance;
			}
		}
		return -1;
	}

	public void forEachChild(Consumer<ProjectDocument> action) {
		new ArrayList<>(documents).forEach(action);
	}

	public void forEachDocument(Consumer<ProjectDocument> action) {
		forEachChild(action);
	}

	/** Visits every document below this one, depth first. */
	public void forEachDescendant(Consumer<ProjectDocument> action) {
		for (ProjectDocument child : new ArrayList<>(documents)) {
			action.accept(child);
			child.forEachDescendant(action);
		}
	}

	/** Visits this document and every one below it. */
	public void forEachNode(Consumer<ProjectDocument> action) {
		action.accept(this);
		forEachDescendant(action);
	}

	public void visit(Consumer<ProjectDocument> action) {
		forEachNode(action);
	}

	/** Visits every item of the document and its sub-documents. */
	public void forEachItem(Consumer<? super ProjectItem> action) {
		new ArrayList<>(items).forEach(action);
		for (ProjectDocument child : new ArrayList<>(documents)) {
			child.forEachItem(action);
		}
	}

	/** Visits the sub-documents and the items, as elements. */
	public void forEachElement(Consumer<Object> action) {
		forEachDescendant(action::accept);
		forEachItem(action::accept);
	}

	/** Removes the items and sub-documents. */
	public void clear() {
		items.clear();
		for (ProjectDocument child : documents) {
			child.parent = null;
		}
		documents.clear();
		dirty = true;
	}

	// file and metadata

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
		if (file != null) {
			fields.put(DateField.PATH_KEY, file.getPath());
		}
	}

	public String getFileName() {
		return file != null ? file.getName() : name;
	}

	public Path getPath() {
		return file != null ? file.toPath() : null;
	}

	/** The folder the document's file is in. */
	public File getLocation() {
		return file != null ? file.getAbsoluteFile().getParentFile() : null;
	}

	/** The size of the document's file in bytes, 0 when it has none. */
	public long getSize() {
		return file != null && file.isFile() ? file.length() : 0L;
	}

	public XmlProperties getProperties() {
		return properties;
	}

	public Object getValue(DateField field) {
		return fields.get(field);
	}

	/** The field as text, null when unset. */
	public String getField(DateField field) {
		Object v = fields.get(field);
		return v == null ? null : v.toString();
	}

	public void setField(DateField field, Object value, boolean notify) {
		fields.put(field, value);
		changed(notify);
	}

	public void set(DateField field, Object value, boolean notify) {
		setField(field, value, notify);
	}

	@Override
	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp, boolean notify) {
		this.timestamp = timestamp;
		changed(notify);
	}

	@Override
	public Date getModifiedDate() {
		return modificationDate;
	}

	public void setModificationDate(Date date, boolean notify) {
		this.modificationDate = date;
		changed(notify);
	}

	public void setDownloadDate(Date date) {
		this.downloadDate = date;
	}

	public Date getDownloadDate() {
		return downloadDate;
	}

	public ExportSettings getExportSettings() {
		return exportSettings;
	}

	public void setExportSettings(ExportSettings exportSettings) {
		this.exportSettings = exportSettings;
	}

	public Cache getCache() {
		return cache != null || parent == null ? cache : parent.getCache();
	}

	public void setCache(Cache cache) {
		this.cache = cache;
	}

	public ItemStatus getStatus() {
		return status;
	}

	public void setStatus(ItemStatus status) {
		this.status = status;
	}

	/** The text of the document's validation state, null when none. */
	public String getStatusText() {
		return statusText;
	}

	public void setStatusText(String statusText) {
		this.statusText = statusText;
	}

	// properties and state

	@Override
	public Object getProperty(String key, String... extras) {
		return attributes.get(key);
	}

	@Override
	public void setProperty(String key, Object value, boolean notify) {
		attributes.put(key, value);
		changed(notify);
	}

	public void setProperty(PropertyKey key, Object value) {
		setProperty(key.name(), value, true);
	}

	/** The state in which the setting can be edited on this document. */
	public EditMode getEnabledState(Setting<?> setting, Object value) {
		if (readOnly) {
			return EditMode.READ_ONLY;
		}
		return locked ? EditMode.DISABLED : EditMode.ENABLED;
	}

	/** Sets the setting's value on the document; false when it cannot be edited. */
	public boolean applyValue(Setting<?> setting, Object value, boolean notify) {
		if (getEnabledState(setting, value) != EditMode.ENABLED) {
			return false;
		}
		setProperty(String.valueOf(setting), value, notify);
		return true;
	}

	/** Whether the document allows the operation (given by its number); a locked one allows none. */
	public boolean supports(int operation) {
		return !locked && !readOnly;
	}

	@Override
	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public boolean isProtected() {
		return builtIn || locked;
	}

	public boolean isShared() {
		return shared;
	}

	public boolean isBuiltIn() {
		return builtIn || type != null;
	}

	public boolean isPinned() {
		return pinned;
	}

	/** Whether the document is a folder of documents rather than a document of items. */
	public boolean isFolder() {
		return items.isEmpty() && !documents.isEmpty();
	}

	/** Whether the document's file (when it has one) is there. */
	public boolean isAvailable() {
		return file == null || file.exists();
	}

	/** A document is valid when it has a name and none of its parents is itself. */
	public boolean isValid() {
		for (ProjectDocument d = parent; d != null; d = d.parent) {
			if (d == this) {
				return false;
			}
		}
		return name != null && !name.isEmpty();
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean on) {
		active = on;
	}

	/** The tooltip of the document: its description, or its name when it has none. */
	public String getHint() {
		return description == null || description.isEmpty() ? name : description;
	}

	/** Makes the document the active one; with children, its sub-documents too. */
	public void activate(boolean on, boolean children) {
		active = on;
		if (children) {
			for (ProjectDocument child : documents) {
				child.activate(on, true);
			}
		}
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	@Override
	public boolean isHighlighted() {
		return highlighted;
	}

	@Override
	public void setHighlight(boolean on) {
		highlighted = on;
	}

	public boolean isDrawnIn3D() {
		return !Boolean.FALSE.equals(attributes.get(DRAWN_IN_3D)) && !Boolean.FALSE.equals(onMap3D);
	}

	public boolean isDrawnInMap() {
		return !Boolean.FALSE.equals(attributes.get(DRAWN_IN_MAP)) && !Boolean.FALSE.equals(onMap);
	}

	/** Whether the document is drawn in the view: the 3D views (selections) or the map. */
	public boolean isDrawnIn(BaseViewPanel view) {
		return view instanceof Selection ? isDrawnIn3D() : isDrawnInMap();
	}

	public Boolean getOnMap() {
		return onMap;
	}

	public Boolean getOnMap3D() {
		return onMap3D;
	}

	public Boolean getOnMap135Degrees() {
		return onMap135Degrees;
	}

	public Boolean getDrawOnChild() {
		return drawOnChild;
	}

	public Boolean getShowInTree() {
		return showInTree;
	}

	/** Sets where the document is shown; a null value keeps the current one. */
	public void setVisibility(Boolean onMap, Boolean onMap3D, Boolean onMap135Degrees, Boolean drawOnChild,
			Boolean showInTree, boolean notify) {
		this.onMap = onMap != null ? onMap : this.onMap;
		this.onMap3D = onMap3D != null ? onMap3D : this.onMap3D;
		this.onMap135Degrees = onMap135Degrees != null ? onMap135Degrees : this.onMap135Degrees;
		this.drawOnChild = drawOnChild != null ? drawOnChild : this.drawOnChild;
		this.showInTree = showInTree != null ? showInTree : this.showInTree;
		changed(notify);
	}

	public List<Pair<ProjectItem, ModuleOption>> getPairs() {
		return pairs;
	}

	public Pair<ProjectItem, ModuleOption> getSelectedPair() {
		return selectedPair;
	}

	public void setSelectedPair(Pair<ProjectItem, ModuleOption> pair) {
		selectedPair = pair;
	}

	// placement and change

	public Mat4f getTransformMatrix() {
		return new Mat4f(transform);
	}

	public void setTransformMatrix(Mat4f matrix) {
		transform.set(matrix);
	}

	@Override
	public Mat4f getMatrix() {
		return getTransformMatrix();
	}

	/** The bounds of the items and sub-documents. */
	@Override
	public SceneBox getBounds() {
		SceneBox bounds = new SceneBox();
		for (ProjectItem item : items) {
			include(bounds, item.getBounds());
		}
		for (ProjectDocument child : documents) {
			include(bounds, child.getBounds());
		}
		return bounds;
	}

	private static void include(SceneBox bounds, SceneBox other) {
		if (other != null && other.isValid()) {
			bounds.add(other.getMin());
			bounds.add(other.getMax());
		}
	}

	public boolean isDirty() {
		return dirty;
	}

	/** Marks the document changed. */
	public void notifyChanged() {
		dirty = true;
		timestamp = new Date();
	}

	/** Marks the document changed; told globally, its parents are marked too. */
	public void fireChange(ChangeType change, boolean quiet, ChangeScope scope) {
		notifyChanged();
		if (scope == ChangeScope.globally && parent != null) {
			parent.fireChange(change, quiet, scope);
		}
	}

	private void changed(boolean notify) {
		dirty = true;
		if (notify && parent != null) {
			parent.notifyChanged();
		}
	}

	@Override
	public void refresh() {
		for (ProjectItem item : items) {
			item.update();
		}
		for (ProjectDocument child : documents) {
			child.refresh();
		}
	}

	/** Refreshes the items after the document was activated or changed. */
	public void updateView() {
		refresh();
	}

	/** Writes the document's name and its set fields (name and text of each) to the writer's stream. */
	public void write(DataWriter writer) throws IOException {
		DataOutputStream out = writer.getOutput();
		out.writeUTF(name == null ? "" : name);
		out.writeInt(fields.size());
		for (Map.Entry<DateField, Object> e : fields.entrySet()) {
			out.writeUTF(e.getKey().name());
			out.writeUTF(String.valueOf(e.getValue()));
		}
	}

	/** The document as an {@link ActionProvider} for scripts: its queries are answered by its properties. */
	public ActionProvider getActions() {
		return new ActionProvider() {
			@Override
			public Object getProperty(String name, String... args) {
				return ProjectDocument.this.getProperty(name, args);
			}
		};
	}

	/** A document offers no menu entries of its own: those of its items and of the views stand around them. */
	@Override
	public java.util.Collection<MenuItem> getItems(PointerContext context) {
		return new ArrayList<>();
	}

	/** The entries of the document's submenu. */
	public List<MenuItem> buildChildren(PointerContext context) {
		return new ArrayList<>(getItems(context));
	}

	/** The document as a node of the structure of groups (see {@link #convert}). */
	public ProjectDocument getUnitSet() {
		return this;
	}

	/**
	 * The names of the groups from the given one down to this one, separated by "/"; when the given group is not
	 * above this one, from the top group.
	 */
	public String convert(ProjectDocument relativeTo) {
		String own = name != null ? name : "";
		if (this == relativeTo || parent == null) {
			return own;
		}
		return parent.convert(relativeTo) + "/" + own;
	}
}

package unnamed;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point3f;

/**
 * The base of the items of a project (shapes, clouds, pages, modules): their identity and names, named
 * attributes and properties, flags and states, colour, options and placement. Subclasses give the
 * geometry and override the hooks (prepare, update, refresh ...), which do nothing here. An item offers
 * its own context menu where it is shown (Attributed).
 */
public abstract class ProjectItem implements Attributed, ConfigEvent, Shape {

	/** Whether items are shown at all; a preference. */
	public static Boolean enabled = Boolean.TRUE;
	/** Whether solids draw their outline; a preference. */
	public static boolean showOutline;

	private static final Map<Integer, String> typeNames = new HashMap<>();

	protected ApplicationState settings;
	protected Project2 project;
	protected ProjectItem parentItem;
	protected Object parent;
	protected Object payload;

	protected int typeId;
	protected String id;
	protected long nodeId = -1;
	protected long ownerId = -1;
	protected int number;
	protected String name = "";
	protected String label;
	protected String detail;
	protected String description;
	protected String groupName;
	protected String value;
	protected String tag = "";
	protected Date timestamp;

	protected final Map<String, Object> attributes = new LinkedHashMap<>();
	protected final PropertyMap properties = new PropertyMap();
	protected final Map<String, Boolean> namedFlags = new HashMap<>();
	protected byte flags;
	protected byte permissions;

	protected boolean dirty;
	protected boolean edited;
	protected boolean copy;
	protected boolean intersected;
	protected boolean locked;
	protected boolean frozen;
	protected boolean hidden;
	protected boolean primary;
	protected boolean readOnly;
	protected boolean referenced;
	protected boolean resolved = true;
	protected boolean selectable = true;
	protected boolean highlighted;
	protected boolean adjustable = true;
	protected boolean closedShape;
	protected boolean dataExportable = true;
	protected boolean textExportable = true;
	protected boolean excluded;
	protected boolean editable = true;
	protected boolean shared;
	protected boolean visibility = true;

	protected Color color = Color.WHITE;
	protected float alpha = 1f;
	protected float scale = 1f;
	protected double gain = 1d;
	protected long duration;
	protected double fraction;
	protected double minFraction;
	protected double maxFraction = 1d;

	protected final List<ModuleOption> options = new ArrayList<>();
	protected int currentIndex;
	protected int userPointCount;

	protected Mat4f transform = MatUtil.identity();
	protected Mat4f localTransform = MatUtil.identity();
	/** The box of the item in its own frame and in the world; the items with geometry fill them as they build it. */
	protected SceneBox localBounds = new SceneBox();
	protected SceneBox worldBounds = new SceneBox();

	protected ProjectItem() {
	}

	protected ProjectItem(ApplicationState settings, Project2 project) {
		this.settings = settings;
		this.project = project;
	}

	/** The name of an item type, as registered by the type. */
	public static String getTypeName(int typeId) {
		String n = typeNames.get(Integer.valueOf(typeId));
		return n != null ? n : String.valueOf(typeId);
	}

	public String getTypeName() {
		return getTypeName(getTypeId());
	}

	/** The label of the n-th item of a list that has none. */
	public static String defaultLabel(int n) {
		return "#" + n;
	}

	/** The number of the item's type. */
	public int getTypeId() {
		return this.typeId;
	}

	// identity and names

	/** The settings the item offers to the property editors; subclasses add theirs to the stream. */
	public Stream<Setting> getSettings() {
		return Stream.empty();
	}

	public Project2 getProject() {
		return this.project;
	}

	public Object getParent() {
		return this.parent;
	}

	public void setParent(Object parent) {
		this.parent = parent;
	}

	public ProjectItem getParentItem() {
		return this.parentItem;
	}

	public void setParentItem(ProjectItem parentItem) {
		this.parentItem = parentItem;
	}

	public Object getPayload() {
		return this.payload;
	}

	public void setPayload(Object payload) {
		this.payload = payload;
	}

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public long getNodeId() {
		return this.nodeId;
	}

	/** The id of the item owning this one, -1 for none. */
	public long getOwnerId() {
		return this.ownerId;
	}

	public int getNumber() {
		return this.number;
	}

	public String getName() {
		return this.name;
	}

	/** Renames the item; true when the name changed. */
	public boolean setName(String name, boolean notify) {
		return setName(name, false, !notify);
	}

	/** Renames the item when the name differs or when forced; quiet leaves it unmarked as changed. */
	public boolean setName(String name, boolean force, boolean quiet) {
		String n = name == null ? "" : name;
		if (!force && n.equals(this.name)) {
			return false;
		}
		this.name = n;
		if (!quiet) {
			setDirty(true);
		}
		return true;
	}

	/** The label shown for the item, its name when it has none. */
	public String getLabel() {
		return this.label != null ? this.label : this.name;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getDisplayName() {
		return getLabel();
	}

	public String getDetail() {
		return this.detail != null ? this.detail : "";
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	/** The description, or when it has none and a fall-back is asked, the label. */
	public String getDescription(boolean orLabel) {
		return this.description != null || !orLabel ? this.description : getLabel();
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getText(boolean withDetail) {
		return withDetail && this.detail != null ? getLabel() + " " + this.detail : getLabel();
	}

	public String getGroupName() {
		return this.groupName != null ? this.groupName : getClass().getSimpleName();
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getValue() {
		return this.value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/** The tag the item is marked with ("" for none). */
	public String getTag() {
		return this.tag;
	}

	public void setTag(String tag) {
		this.tag = tag == null ? "" : tag;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public Date getTimestamp() {
		return this.timestamp;
	}

	// attributes and properties

	public Object getAttribute(String key) {
		return this.attributes.get(key);
	}

	public void setAttribute(String key, Object value, boolean notify) {
		if (value == null) {
			this.attributes.remove(key);
		} else {
			this.attributes.put(key, value);
		}
		if (notify) {
			setDirty(true);
		}
	}

	public void set(String key, String value, boolean notify) {
		setAttribute(key, value, notify);
	}

	/** The item's properties (the values of its settings and named values). */
	public PropertyMap getProperties() {
		return this.properties;
	}

	/** The property; the extra keys are tried in turn when the key has no value. */
	public Object getProperty(String key, String... extras) {
		Object v = this.properties.get(key);
		for (int i = 0; v == null && extras != null && i < extras.length; i++) {
			v = this.properties.get(extras[i]);
		}
		return v;
	}

	/** The value of a setting of the item, kept among its properties. */
	public Object getValue(Setting<?> setting) {
		return this.properties.get(setting);
	}

	/** Sets the value of a setting; true when it changed. */
	public boolean setValue(Setting<?> setting, Object value, boolean notify) {
		Object old = this.properties.put(setting, value);
		boolean changed = old == null ? value != null : !old.equals(value);
		if (changed && notify) {
			setDirty(true);
		}
		return changed;
	}

	/** Sets the value of a setting when it can be edited now (see getEnabledState); true when it was set. */
	public boolean applyValue(Setting<?> setting, Object value, boolean notify) {
		if (getEnabledState(setting, value) != EnabledState.ENABLED) {
			return false;
		}
		setValue(setting, value, notify);
		return true;
	}

	/** How a setting can be edited now: read-only while the item is read-only or locked. */
	public EnabledState getEnabledState(Setting<?> setting, Object value) {
		return this.readOnly || this.locked ? EnabledState.READ_ONLY : EnabledState.ENABLED;
	}

	public void setProperty(String key, Object value, boolean notify) {
		this.properties.put(key, value);
		if (notify) {
			setDirty(true);
		}
	}

	public void resetProperty(String key, boolean notify) {
		this.properties.remove(key);
		if (notify) {
			setDirty(true);
		}
	}

	// flags and states

	public boolean hasFlag(byte flag) {
		return (this.flags & flag) != 0;
	}

	public boolean checkFlag(byte flag) {
		return hasFlag(flag);
	}

	public void setFlags(byte flags) {
		this.flags = flags;
	}

	public void setFlag(String name, boolean on) {
		this.namedFlags.put(name, Boolean.valueOf(on));
	}

	public boolean getFlag(String name) {
		return Boolean.TRUE.equals(this.namedFlags.get(name));
	}

	public boolean hasPermission(byte permission) {
		return (this.permissions & permission) != 0;
	}

	public boolean isDirty() {
		return this.dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public boolean isEdited() {
		return this.edited;
	}

	public void setModified(boolean modified) {
		this.edited = modified;
	}

	public boolean isCopy() {
		return this.copy;
	}

	public boolean isIntersected() {
		return this.intersected;
	}

	public boolean isLocked() {
		return this.locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public boolean isFrozen() {
		return this.frozen;
	}

	public boolean isHidden() {
		return this.hidden;
	}

	public boolean isPrimary() {
		return this.primary;
	}

	public boolean isReadOnly() {
		return this.readOnly;
	}

	public boolean isReferenced() {
		return this.referenced;
	}

	public boolean isResolved() {
		return this.resolved;
	}

	public boolean isSelectable() {
		return this.selectable;
	}

	public boolean isHighlighted() {
		return this.highlighted;
	}

	public void setHighlight(boolean on) {
		this.highlighted = on;
	}

	public boolean isAdjustable() {
		return this.adjustable;
	}

	public boolean isClosedShape() {
		return this.closedShape;
	}

	public boolean isDataExportable() {
		return this.dataExportable;
	}

	public boolean isTextExportable() {
		return this.textExportable;
	}

	public boolean isExcluded() {
		return this.excluded;
	}

	/** Whether the item is offered to the other projects (a shared catalog entry). */
	public boolean isShared() {
		return this.shared;
	}

	public boolean isEditable() {
		return this.editable && !this.locked && !this.readOnly;
	}

	/** Valid when it has a name. */
	public boolean isValid() {
		return !this.name.isEmpty();
	}

	public boolean isActive() {
		return !this.hidden;
	}

	public boolean getVisibility() {
		return this.visibility;
	}

	public void setVisibility(boolean visible, boolean notify) {
		this.visibility = visible;
		if (notify) {
			setDirty(true);
		}
	}

	// colour and scale

	public Color getDisplayColor() {
		return this.color;
	}

	public void setColor(Color color, boolean notify, boolean repaint) {
		this.color = color;
		if (notify) {
			setDirty(true);
		}
	}

	public void setAlpha(float alpha, boolean notify) {
		this.alpha = alpha;
		if (notify) {
			setDirty(true);
		}
	}

	public double getOpacity() {
		return this.alpha;
	}

	public double getGain() {
		return this.gain;
	}

	public float getScale() {
		return this.scale;
	}

	public void setScale(float scale, boolean notify) {
		this.scale = scale;
		if (notify) {
			setDirty(true);
		}
	}

	public void setDuration(long duration, boolean notify) {
		this.duration = duration;
		if (notify) {
			setDirty(true);
		}
	}

	public long getDuration() {
		return this.duration;
	}

	public double getFraction() {
		return this.fraction;
	}

	public double getMinFraction() {
		return this.minFraction;
	}

	public double getMaxFraction() {
		return this.maxFraction;
	}

	// options

	public List<ModuleOption> getOptions() {
		return this.options;
	}

	public int getOptionCount() {
		return this.options.size();
	}

	public ModuleOption getOption(int index) {
		return this.options.get(index);
	}

	public void setOption(int index, ModuleOption option) {
		this.options.set(index, option);
	}

	public void addOption(ModuleOption option) {
		this.options.add(option);
	}

	public int getCurrentIndex() {
		return this.currentIndex;
	}

	public void setCurrentIndex(int index, boolean notify) {
		this.currentIndex = index;
		if (notify) {
			setDirty(true);
		}
	}

	public void setUserPointCount(int count) {
		this.userPointCount = count;
	}

	/** Whether the option at {@code index} may be edited (removed): ENABLED when it is removable; DISABLED for no option. */
	public EditMode getEditMode(int index) {
		if (index < 0 || index >= this.options.size()) {
			return EditMode.DISABLED;
		}
		return this.options.get(index).isRemovable() ? EditMode.ENABLED : EditMode.READ_ONLY;
	}

	// placement

	public Mat4f getTransform() {
		return this.transform;
	}

	public void setTransform(Mat4f transform) {
		this.transform = transform;
	}

	public Mat4f getMatrix() {
		return this.transform;
	}

	public Mat4f getLocalTransform() {
		return this.localTransform;
	}

	public Mat4f getLocalMatrix() {
		return this.localTransform;
	}

	/** Moves the item by the matrix, applied after its own transform. */
	public void transform(Mat4d matrix) {
		this.transform = MatUtil.multiply(new Mat4f(matrix), this.transform);
	}

	/** The centre: the origin of the transform. */
	public Point3f getCenter() {
		return new Point3f(this.transform.m03, this.transform.m13, this.transform.m23);
	}

	/** The distance of a point to the item; an item without geometry is infinitely far. */
	public double distanceTo(double x, double y, double z) {
		return Double.POSITIVE_INFINITY;
	}

	public boolean containsPoint(double x, double y, double z) {
		return false;
	}

	public boolean isInside(double x, double y, double z) {
		return containsPoint(x, y, z);
	}

	public float getBoundRadius() {
		return 0f;
	}

	/** The box of the item: its centre widened by its bound radius; items with geometry give their own. */
	public SceneBox getBounds() {
		Point3f c = getCenter();
		float r = getBoundRadius();
		return new SceneBox(c.x - r, c.y - r, c.z - r, c.x + r, c.y + r, c.z + r);
	}

	public boolean intersects(SceneBox bounds) {
		return bounds != null && getBounds().intersects_raw(bounds);
	}

	/** The transform from the item to the world: the transforms of its parent items applied after its own. */
	public Mat4f getWorldTransform() {
		return this.parentItem == null ? this.transform : MatUtil.multiply(this.parentItem.getWorldTransform(), this.transform);
	}

	/** The number of items under this one; a leaf holds none. */
	public int getItemCount() {
		return 0;
	}

	/** The size of the item in elements (points, parts): the items under it. */
	public long getSize() {
		return getItemCount();
	}

	public boolean isVisible() {
		return this.visibility && !this.hidden;
	}

	/** Whether a pointer can pick the item: it must be shown and selectable. */
	public boolean isPickable() {
		return this.selectable && isVisible();
	}

	public boolean isLeaf() {
		return true;
	}

	public boolean hasContent() {
		return false;
	}

	// export

	/** The names of the fields written by writeText and writeData. */
	public List<String> getFields() {
		List<String> fields = new ArrayList<>();
		fields.add("name");
		fields.addAll(this.attributes.keySet());
		return fields;
	}

	/** The item as lines of key=value. */
	public List<String> writeLines() {
		List<String> lines = new ArrayList<>();
		lines.add("name=" + this.name);
		for (Map.Entry<String, Object> e : this.attributes.entrySet()) {
			lines.add(e.getKey() + "=" + e.getValue());
		}
		return lines;
	}

	public List<String> toLines() {
		return writeLines();
	}

	/** Writes the values of the fields, separated by tabs, on one line. */
	public void writeText(BufferedWriter writer) throws IOException {
		StringBuilder sb = new StringBuilder(this.name);
		for (Object v : this.attributes.values()) {
			sb.append('\t').append(v);
		}
		writer.write(sb.toString());
		writer.newLine();
	}

	public void writeData(BufferedWriter writer) throws IOException {
		for (String line : writeLines()) {
			writer.write(line);
			writer.newLine();
		}
	}

	/** Writes the item to the writer's stream: the number of its lines, then each line (see writeLines). */
	public void write(DataWriter writer) throws IOException {
		DataOutputStream out = writer.getOutput();
		List<String> lines = writeLines();
		out.writeInt(lines.size());
		for (String line : lines) {
			out.writeUTF(line);
		}
	}

	// hooks for subclasses

	/** Marks the change; subclasses also rebuild what the change affects. */
	public void notifyChanged(ChangeType type, boolean notify) {
		setDirty(true);
	}

	public void prepare() {
	}

	public void finish() {
	}

	public void update() {
	}

	public void onUpdate() {
	}

	public void refresh() {
	}

	public void rebuild() {
	}

	public void recomputeBounds() {
	}

	public void updateGeometry() {
	}

	public void onDeselect() {
		this.highlighted = false;
	}

	/** Whether the pointer is over the item. */
	private boolean hovered;

	public boolean isHovered() {
		return this.hovered;
	}

	public void setHovered(boolean hovered) {
		this.hovered = hovered;
	}

	/** The selection view the item is selected in, or null. */
	private Selection selectionView;

	/** Moves the item into the selected items of the view (null: of none); it leaves those of the view it was in. */
	public void setSelection(Selection view) {
		if (this.selectionView != null) {
			this.selectionView.getSelection().remove(this);
		}
		this.selectionView = view;
		if (view != null) {
			view.getSelection().add(this);
		}
	}

	/** The weight of the item in a selection by size: the items under it, at least 1. */
	public int getWeight() {
		return Math.max(1, getItemCount());
	}

	/** The catalog of the item's project; null without a project. */
	public DocumentCatalog getCatalog() {
		return this.project != null ? this.project.getCatalog() : null;
	}

	/**
	 * Saves the item into the folder as a file of its lines (see writeLines), named by the file name given or
	 * else by its name, taking on the visibility, lock and sharing given; an existing file is kept unless
	 * replace. True when written.
	 */
	public boolean save(Path folder, String fileName, boolean visible, boolean locked, boolean shared, boolean replace) {
		if (folder == null) {
			return false;
		}
		this.visibility = visible;
		this.locked = locked;
		this.shared = shared;
		Path file = folder.resolve(fileName != null ? fileName : AppPaths.sanitizeName(String.valueOf(this.name)) + ".txt");
		if (!replace && Files.exists(file)) {
			return false;
		}
		try {
			Files.write(file, writeLines());
		} catch (IOException e) {
			return false;
		}
		this.dirty = false;
		return true;
	}

	/** The entries of the item's own context menu for the pointer, as a list. */
	public List<MenuItem> buildChildren(PointerContext context) {
		return new ArrayList<>(getItems(context));
	}

	/** The mesh the item is made of; null for an item that has none (those with one override). */
	public Mesh getMesh() {
		return null;
	}

	/** Whether the item is the one found under the key (its id). */
	public boolean matches(String key) {
		return key != null && key.equals(getKey());
	}

	/** The value of a setting of the item as text, empty when there is none. */
	public String getText(Setting<?> setting) {
		Object value = getValue(setting);
		return value == null ? "" : value.toString();
	}

	/** Whether the item holds the point, given in the project's system as the item is. */
	public boolean contains(tuples.Points.Point3d p, Project2 project) {
		return containsPoint(p.x, p.y, p.z);
	}

	/**
	 * A random sample of the item: between lower and upper points (the count drawn at random), each a point of
	 * its box that the item holds; fewer where it holds little of its box.
	 */
	public List<CloudPoint> generate(double lower, double upper, java.util.Random random) {
		int count = (int) (lower + random.nextDouble() * Math.max(0, upper - lower));
		List<CloudPoint> points = new ArrayList<>();
		SceneBox box = getBounds();
		if (!SceneBox.isValid(box)) return points;
		tuples.Points.Point3d min = box.getMin(), max = box.getMax();
		for (int tries = 0; points.size() < count && tries < 10 * count; tries++) {
			tuples.Points.Point3d p = new tuples.Points.Point3d(min.x + random.nextDouble() * (max.x - min.x),
					min.y + random.nextDouble() * (max.y - min.y), min.z + random.nextDouble() * (max.z - min.z));
			if (contains(p, getProject())) points.add(new PointItem(p));
		}
		return points;
	}

	/** Shape: whether the item holds the point. */
	public boolean contains(double x, double y, double z) {
		return containsPoint(x, y, z);
	}

	/** Shape: the distance of the point to the item. */
	public double exactDistance(double x, double y, double z) {
		return distanceTo(x, y, z);
	}

	/** The placement the item takes with the given properties: its own transform, which the properties do not change. */
	public Mat4f computeMatrix(PropertyMap values) {
		return new Mat4f(getTransform());
	}

	/** Sets the settings and project the item works with. */
	public void initialize(ApplicationState settings, Project2 project) {
		this.settings = settings;
		this.project = project;
	}

	/** Marks the change of a setting whose value was oldValue: the item has changes to save. */
	public void firePropertyChanged(Setting<?> setting, Object oldValue) {
		setDirty(true);
	}

	/** As firePropertyChanged, for a value that changed, when notify or save asks for it. */
	public void fireValueChanged(Setting<?> setting, Object oldValue, boolean changed, boolean notify, boolean save) {
		if (changed && (notify || save)) {
			setDirty(true);
		}
	}

	/** True once the item is read completely (see finishLoading). */
	protected boolean loaded;

	/** Called once the item is read (or made): loaded tells whether it is complete. */
	public void finishLoading(boolean loaded) {
		this.loaded = loaded;
	}

	/** Takes the item off its parent. */
	public void remove(boolean notify) {
		this.parentItem = null;
		this.parent = null;
		if (notify) {
			notifyChanged(ChangeType.ITEM_REMOVED, true);
		}
	}

	// drawing and reading hooks (TransformNode and the shapes override them)

	/** Brings the world box up to date with the local box and the placement; items with geometry refill both. */
	public void updateBounds() {
		this.worldBounds = SceneBox.isValid(this.localBounds) ? this.localBounds.transformedBy(getRenderTransform()) : new SceneBox();
	}

	/** The scene graph of the item for the panel; null for an item without geometry. */
	public org.jogamp.java3d.BranchGroup buildBranchGroup(EmbeddedPanel panel) {
		return null;
	}

	/** A shape of the geometry the item holds (its payload), picked as this item; null when it holds none. */
	protected org.jogamp.java3d.Shape3D buildChildShape(ProjectItem item, EmbeddedPanel panel) {
		Object geometry = item != null ? item.getPayload() : null;
		if (geometry == null) return null;
		org.jogamp.java3d.Shape3D shape = ShapeFactory.createShape(geometry, null);
		shape.setUserData(this);
		return shape;
	}

	/** Draws the item's overlay (handles, labels) over the panel; nothing by default. */
	public void paint(EmbeddedPanel panel, java.awt.Graphics2D g) {
	}

	/**
	 * Whether the item is shown selected in the view of the key (see EmbeddedPanel.getViewKey): it is among the
	 * selected items of its selection view, or highlighted when orHighlighted. This item keeps one selection for
	 * all views, so viewKey and ownViewOnly matter only to items that keep one per view.
	 */
	public boolean isSelectedFor(String viewKey, boolean ownViewOnly, boolean orHighlighted) {
		boolean selected = this.selectionView != null && this.selectionView.getSelection().contains(this);
		return selected || orHighlighted && this.highlighted;
	}

	/** Whether the item shows its edit handles: while it is selected. */
	public boolean isShowingHandles() {
		return isSelectedFor(null, false, false);
	}

	/** The transform the item is drawn with: its world transform. */
	public Mat4d getRenderTransform() {
		return new Mat4d(getWorldTransform());
	}

	/** Reads the item from the key=value lines of writeLines: its name and its attributes. */
	public void parseLines(List<String> lines, ConflictChecker checker) {
		for (String line : lines) {
			int at = line.indexOf('=');
			if (at < 0) continue;
			String key = line.substring(0, at);
			if (key.equals("name")) {
				setName(line.substring(at + 1), true, true);
			} else {
				setAttribute(key, line.substring(at + 1), false);
			}
		}
	}

	/** Writes the item to the writer's stream as write does; a failure is logged. */
	public void writeData(DataWriter writer) {
		try {
			write(writer);
		} catch (IOException e) {
			Log.Logger2.error(Log.describe(e));
		}
	}

	/** Reads back what writeData wrote (the number of lines, then each line); true when read. */
	public boolean readData(java.io.DataInputStream in, String loadMode, String importVersion) {
		try {
			int count = in.readInt();
			List<String> lines = new ArrayList<>();
			for (int i = 0; i < count; i++) {
				lines.add(in.readUTF());
			}
			parseLines(lines, null);
			return true;
		} catch (IOException e) {
			Log.Logger2.error(Log.describe(e));
			return false;
		}
	}

	/** The level of the item in the item tree (0 at the top). */
	protected int depth;

	public int getDepth() {
		return this.depth;
	}

	public void setDepth(int depth, boolean notify, boolean repaint) {
		this.depth = depth;
		if (notify) {
			setDirty(true);
		}
	}

	/** The hit of a ray (origin, direction) on the item; an item without geometry is not hit (null). */
	public Cell pick(tuples.Points.Point3d origin, tuples.Vectors.Vector3d direction) {
		return null;
	}

	/** The placement of the item's pivot in its own frame: the origin (identity) by default. */
	public Mat4f getPivot() {
		return MatUtil.identity();
	}

	/** The export entry of the document holding the item (through its parent items); null outside a document. */
	public ExportSettings getExportSettings() {
		if (getParent() instanceof ProjectDocument document) {
			return document.getExportSettings();
		}
		return parentItem != null ? parentItem.getExportSettings() : null;
	}

	/**
	 * Adds the points simulated from the item to the writer: the vertices of its mesh, in the item's colour; an
	 * item without a mesh adds none. The progress shown goes on by step (percent).
	 */
	public void exportTo(util.gen.RvPointCloudSimulator writer, CellPanel progress, double step) {
		Mesh mesh = getMesh();
		if (mesh != null && mesh.vertices != null) {
			int rgb = getDisplayColor() == null ? 0 : getDisplayColor().getRGB();
			for (tuples.Points.Point3d v : mesh.vertices) {
				util.indexation.IRvMutableSpatialIndexingRecord.ColoredCoord3D rec = new util.indexation.IRvMutableSpatialIndexingRecord.ColoredCoord3D();
				rec.setCoord((float) v.x, (float) v.y, (float) v.z);
				rec.setColor(rgb);
				writer.register(rec, true);
			}
		}
		if (progress != null) {
			progress.setProgress(Math.min(100, progress.getValue() + (int) Math.round(step)));
		}
	}

	// line width, comment, link and rotation, as created items take them over from the tool that made them

	protected float lineWidth = 1f;
	protected ProjectItem linkedItem;

	/** Takes the project whose system gives the item's units and coordinates. */
	public void setUnits(ProjectInfo2 units) {
		if (units instanceof Project2 p) {
			this.project = p;
		}
	}

	public void setLineWidth(float lineWidth, boolean notify) {
		this.lineWidth = lineWidth;
		if (notify) {
			notifyChanged(ChangeType.APPEARANCE_MODIFIED, true);
		}
	}

	public void setComment(String comment) {
		this.description = comment;
	}

	public void setLinkedItem(ProjectItem item, boolean notify, boolean save) {
		this.linkedItem = item;
		if (save) {
			setDirty(true);
		}
	}

	/** Sets the rotation of the item's transform, keeping its translation. */
	public void setRotation(Mat4f rotation, boolean notify) {
		Mat4f m = new Mat4f(rotation);
		org.jogamp.vecmath.Vector3f t = new org.jogamp.vecmath.Vector3f();
		if (getTransform() != null) {
			getTransform().get(t);
		}
		m.setTranslation(t);
		setTransform(m);
		if (notify) {
			notifyChanged(ChangeType.STRUCTURE_MODIFIED, true);
		}
	}

	/**
	 * Puts the item in a group of the project's data, shown in the 3D view as told (the top and profile views
	 * follow the item's visibility); with informWorld the change is told.
	 */
	public void applyGeometry(app.deitem.RvDEItemGroup group, String nodePath, boolean draw3D, boolean drawPov,
			boolean drawMap, boolean informWorld) {
		if (group != null) {
			setParent(group);
		}
		setVisibility(draw3D, informWorld);
		if (informWorld) {
			notifyChanged(ChangeType.ITEM_ADDED, true);
		}
	}

	/** Whether the item may be edited from the locator (as RvDEItem.itemCanBeEdited): when it is editable. */
	public boolean acceptsItem(BaseItem item) {
		return isEditable();
	}

	/** Whether the item may take the focus of the views: when it is selectable. */
	public boolean canFocus() {
		return isSelectable();
	}

	/** Whether the item may be picked in the view (as RvDEItem.canBeSelected): when it is pickable. */
	public boolean acceptsEmbedded(EmbeddedPanel panel) {
		return isPickable();
	}

	/** Where the ray meets the item: as pick. */
	public Cell intersect(tuples.Points.Point3d origin, tuples.Vectors.Vector3d direction) {
		return pick(origin, direction);
	}

	/**
	 * Adds the files the item refers to (its attributes that are paths of existing files) to the map, each
	 * with its place below the output folder: in a folder named after the item, or, for a file of the
	 * temporary folder, at its place there. The input file and files already below the output folder are
	 * left out; with recursive, a folder the item refers to brings the files below it.
	 */
	public void addFiles(Map<Path, Path> map, java.io.File inputFile, Path outputDir, Path tempDir, boolean recursive) {
		Path input = inputFile == null ? null : inputFile.toPath().toAbsolutePath().normalize();
		Path out = outputDir == null ? null : outputDir.toAbsolutePath().normalize();
		Path temp = tempDir == null ? null : tempDir.toAbsolutePath().normalize();
		Path folder = java.nio.file.Paths.get(AppPaths.sanitizeName(String.valueOf(getName())));
		for (Object value : this.attributes.values()) {
			if (!(value instanceof Path)) {
				continue;
			}
			Path path = ((Path) value).toAbsolutePath().normalize();
			List<Path> files = new ArrayList<>();
			if (Files.isRegularFile(path)) {
				files.add(path);
			} else if (recursive && Files.isDirectory(path)) {
				try (Stream<Path> walk = Files.walk(path)) {
					walk.filter(Files::isRegularFile).forEach(files::add);
				} catch (IOException e) {
					Log.Logger2.error(Log.format(e));
				}
			}
			for (Path file : files) {
				if (file.equals(input) || (out != null && file.startsWith(out))) {
					continue;
				}
				Path rel = temp != null && file.startsWith(temp) ? temp.relativize(file)
						: Files.isDirectory(path) ? folder.resolve(path.getFileName()).resolve(path.relativize(file))
								: folder.resolve(file.getFileName());
				map.putIfAbsent(file, rel);
			}
		}
	}

	/** Writes the scene graph of the item (see {@link #buildBranchGroup}) to the OBJ file, under the name of its group. */
	public void export(io.obj.RvWriterOBJ writer, tuples.Matrices.Mat4d matrix) {
		Object parent = getParent();
		try {
			org.jogamp.java3d.BranchGroup group = buildBranchGroup(null);
			if (group != null) {
				writer.writeNode(group, parent instanceof ProjectDocument ? ((ProjectDocument) parent).getName() : "", matrix);
			}
		} catch (Exception e) {
			Log.logger.error(getName() + ": " + e.getMessage());
		}
	}

	/** The view of the item for the panel, shown for the reference element: its scene graph under a node of its own. */
	public ShapeView buildView(EmbeddedPanel panel, Object reference) {
		org.jogamp.java3d.BranchGroup group = buildBranchGroup(panel);
		RenderNode node = null;
		if (group != null) {
			node = new RenderNode(reference);
			node.addChild(group);
		}
		return new ShapeView(this, panel, node);
	}

	/** The outline of the item seen from the eye: the convex hull of its box's corners; null without a box. */
	public List<tuples.Points.Point3d> samplePoints(tuples.Points.Point3d eye) {
		if (eye == null || !SceneBox.isValid(this.localBounds)) {
			return null;
		}
		List<tuples.Points.Point3d> corners = new ArrayList<>();
		for (int i = 0; i < 8; i++) {
			Point3f p = new Point3f(this.localBounds.corner(i));
			getTransform().transform(p);
			corners.add(new tuples.Points.Point3d(p));
		}
		return algo.gen.RvAlgoConvexHull.getDirectionalConvexHull(corners, eye);
	}

	private ItemMetadata metadata;

	/** The metadata of the item (001 RvDEItem.getMetadataSet), made on first use. */
	public ItemMetadata getMetadata() {
		if (this.metadata == null) {
			this.metadata = new ItemMetadata();
		}
		return this.metadata;
	}
}

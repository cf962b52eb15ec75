package unnamed;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

/**
 * An item the user picks and edits in the plate views (plates, boxes, circles, tubes): its kind, type
 * and category, the measured values and their status per key, a frame, and the state flags the views
 * and menus show. Two items sharing a key form a pair (Settings4 indexes them).
 */
public abstract class SelectableObject extends ProjectItem {

	/** The display names of the item kinds, their suffixes and the default name; set from the settings. */
	public static String[] names;
	public static String[] nameSuffixes;
	public static String defaultName;
	/** The keys the items can be switched to from their menu. */
	public static String[] entries;

	public AxisFrame baseFrame;

	protected String kind = "";
	protected String type = "";
	protected String category = "";
	protected String mode = "";
	protected String currentKey;
	protected String group;
	protected String suffix = "";
	protected String primaryText;
	protected String notes;
	protected String angle = "";
	protected String pointName = "";
	protected double rangeValue;
	protected byte status;
	protected byte stateFlags;
	protected boolean pinned;
	protected boolean disabled;
	protected boolean linkable;
	protected boolean outdated;
	protected boolean created;
	protected boolean renderable = true;
	protected boolean modified;
	protected boolean active;
	protected Date modifiedAt;
	protected BoxShape boundingShape;

	protected final Map<String, String> values = new HashMap<>();
	protected final Map<String, Integer> statuses = new HashMap<>();
	protected final Map<String, String> suffixes = new HashMap<>();
	protected final Map<Integer, Integer> levels = new HashMap<>();
	protected final Map<String, Integer> counts = new HashMap<>();

	protected SelectableObject() {
	}

	protected SelectableObject(ApplicationState settings, Project2 project) {
		super(settings, project);
	}

	@Override
	public Collection<MenuItem> getItems(PointerContext context) {
		return Collections.emptyList();
	}

	// kind and names

	public String getKind() {
		return this.kind;
	}

	public String getType() {
		return this.type;
	}

	public String getCategory() {
		return this.category;
	}

	public String getMode() {
		return this.mode;
	}

	public String getSuffix() {
		return this.suffix;
	}

	/** The name with the suffix of its kind. */
	public String getFullName() {
		return getName() + getSuffix();
	}

	public String getPrimaryText() {
		return this.primaryText != null ? this.primaryText : getLabel();
	}

	public String getDescriptionText() {
		return getDescription(true);
	}

	public String getNotes() {
		return this.notes;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getGroup() {
		return this.group;
	}

	public String getCurrentKey() {
		return this.currentKey;
	}

	public void setCurrentKey(String key) {
		this.currentKey = key;
		setDirty(true);
	}

	// measured values

	/** The value text kept under a key, "" for none. */
	public String getValueOf(String key) {
		String v = this.values.get(key);
		return v != null ? v : "";
	}

	public void setValueOf(String key, String value) {
		this.values.put(key, value);
	}

	/** The status of the value under a key, -1 for none. */
	public int getStatusOf(String key) {
		Integer s = this.statuses.get(key);
		return s != null ? s.intValue() : -1;
	}

	public String getFormatted(String key) {
		return getValueOf(key);
	}

	public String getSuffix(String key) {
		String s = this.suffixes.get(key);
		return s != null ? s : "";
	}

	public String getAngle() {
		return this.angle;
	}

	public String getPoint() {
		return this.pointName;
	}

	public double getRangeValue() {
		return this.rangeValue;
	}

	public boolean isRequiredFor(int area) {
		return getLevelFor(area) >= 0;
	}

	/** The level reached in an area, -1 for none. */
	public int getLevelFor(int area) {
		Integer l = this.levels.get(Integer.valueOf(area));
		return l != null ? l.intValue() : -1;
	}

	public int getCountFor(String key) {
		Integer c = this.counts.get(key);
		return c != null ? c.intValue() : 0;
	}

	public int getFeatureCount() {
		return this.values.size();
	}

	public PropertyMap getPropertyMap() {
		return this.properties;
	}

	/** Takes every entry of the given properties. */
	public void setProperties(XmlProperties props, boolean notify) {
		if (props != null) {
			for (Map.Entry<Object, Object> e : props.entrySet()) {
				this.properties.put(e.getKey(), e.getValue());
			}
		}
		if (notify) {
			setDirty(true);
		}
	}

	public void applyOverrides(PropertyMap overrides, boolean apply) {
		if (apply && overrides != null) {
			this.properties.putAll(overrides);
			this.modified = true;
		}
	}

	// frame

	public AxisFrame getFrame() {
		return this.baseFrame;
	}

	/** The frame of a variant; every variant shares the base frame here. */
	public AxisFrame getFrame(int variant) {
		return this.baseFrame;
	}

	public Point3d getOrigin() {
		return this.baseFrame != null ? this.baseFrame.getOrigin() : new Point3d();
	}

	public Vector3d getAxisX() {
		return axis(0);
	}

	public Vector3d getAxisY() {
		return axis(1);
	}

	public Vector3d getAxisZ() {
		return axis(2);
	}

	public Vector3d getDirection() {
		return axis(2);
	}

	private Vector3d axis(int i) {
		if (this.baseFrame == null) {
			return new Vector3d(i == 0 ? 1 : 0, i == 1 ? 1 : 0, i == 2 ? 1 : 0);
		}
		return this.baseFrame.getAxis_double(i);
	}

	public BoxShape getBoundingShape() {
		return this.boundingShape;
	}

	// state

	/** A snapshot of the item's state (its properties), which subclasses complete with their own. */
	public PropertyMap getState() {
		return new PropertyMap(this.properties);
	}

	public boolean getState(byte flag) {
		return (this.stateFlags & flag) != 0;
	}

	public boolean hasStatus(byte flag) {
		return (this.status & flag) != 0;
	}

	public boolean isPinned() {
		return this.pinned;
	}

	public void setPinned(boolean pinned, boolean notify) {
		this.pinned = pinned;
		if (notify) {
			setDirty(true);
		}
	}

	public boolean isDisabled() {
		return this.disabled;
	}

	public boolean isAvailable() {
		return !this.disabled && !isHidden();
	}

	public boolean isLinkable() {
		return this.linkable;
	}

	public boolean isOutdated() {
		return this.outdated;
	}

	public boolean isCreated() {
		return this.created;
	}

	public boolean isRenderable() {
		return this.renderable;
	}

	public boolean isComposite() {
		return false;
	}

	public boolean canDelete() {
		return !isLocked() && !isReadOnly();
	}

	public boolean isModified() {
		return this.modified;
	}

	public void setModified(Date when, boolean modified) {
		this.modifiedAt = when;
		this.modified = modified;
		setDirty(modified);
	}

	/** Marks the item to be worked out again. */
	public void invalidate() {
		this.outdated = true;
	}

	/** Keeps the edits made. */
	public void commit() {
		this.modified = false;
		this.outdated = false;
	}

	public void apply(boolean notify) {
		update();
		if (notify) {
			setDirty(true);
		}
	}

	public void activate() {
		this.active = true;
	}

	public void delete() {
		this.disabled = true;
		setDirty(true);
	}

	public void notifyChange(ChangeType type, boolean notify) {
		notifyChanged(type, notify);
	}

	public ApplicationState getWorkspace() {
		return this.settings;
	}

	/** Runs a named operation of the item; the base item knows none and answers "". */
	public Object invoke(String method, String... params) {
		return "";
	}

	/** The axes of the item (0 X, 1 Y, 2 Z) laid along the first and second axes of a frame it is given. */
	public int getPrimaryAxis() {
		return 0;
	}

	public int getSecondaryAxis() {
		return 1;
	}

	/** A frame from its X axis, its Y axis and its origin, each written "x y z"; null when one can't be read. */
	public AxisFrame createFrame(String axisX, String axisY, String origin) {
		double[] x = parseTriple(axisX);
		double[] y = parseTriple(axisY);
		double[] o = parseTriple(origin);
		if (x == null || y == null || o == null) {
			return null;
		}
		return new AxisFrame(new util.geom.RvCartesianSystem(new Point3d(o[0], o[1], o[2]), new Vector3d(x),
				new Vector3d(y), true, true));
	}

	private static double[] parseTriple(String text) {
		String[] parts = text == null ? new String[0] : text.trim().split("\\s+");
		if (parts.length != 3) {
			return null;
		}
		double[] v = new double[3];
		try {
			for (int i = 0; i < 3; i++) {
				v[i] = Double.parseDouble(parts[i]);
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return v;
	}

	/**
	 * Places the item in the frame: its primary axis along the frame's X axis, its secondary axis along the
	 * frame's Y axis, the third completing a right-handed frame at the frame's origin.
	 */
	public void applyFrame(AxisFrame frame, int primary, int secondary) {
		Vector3d[] axes = new Vector3d[3];
		axes[primary] = frame.getAxis_double(0);
		axes[secondary] = frame.getAxis_double(1);
		int third = 3 - primary - secondary;
		axes[third] = new Vector3d();
		axes[third].cross(axes[(third + 1) % 3], axes[(third + 2) % 3]);
		this.baseFrame = new AxisFrame(
				new util.geom.RvCartesianSystem(frame.getOrigin(), axes[0], axes[1], true, true));
	}

	// detection

	/** How the measured placement was made: 1 detected, 0 set by hand, -1 not yet. */
	protected int creationMode = -1;
	/** How the detected structure fits the points: 1 in part, 0 not at all, -1 not known. */
	protected int fitFlag = -1;

	public int getCreationMode() {
		return this.creationMode;
	}

	public int getFitFlag() {
		return this.fitFlag;
	}

	// measured placement: the points picked on the item, the frame fitted to them and the item's size

	/** The points picked on the item (in the project's data), to which its frame is fitted. */
	protected java.util.List<tuples.Points.Point3f> points;
	/** The frame fitted to the points; null until they are fitted. */
	protected AxisFrame fitFrame;
	protected AxisFrame activeFrame;
	protected AxisFrame defaultFrame;
	protected double width;
	protected double height;
	/** Whether the frame was fitted to the points. */
	protected boolean fitted;
	/** The settings the item was made with (its kind, title ...); none by default. */
	protected PropertyMap config;
	/** The surface fitted to the item, kept once computed. */
	protected FieldSource cachedSource;

	/** The item's property of the key as text; "" when it has none. */
	public String getProp(String key) {
		Object v = getProperty(key);
		return v == null ? "" : String.valueOf(v);
	}

	public int lookupCount(String key) {
		return getCountFor(key);
	}

	public int getCount() {
		return this.points == null ? 0 : this.points.size();
	}

	/** The colour the item is drawn in. */
	public java.awt.Color getDisplayScale() {
		return getDisplayColor();
	}

	public void markDirty(boolean dirty) {
		setDirty(dirty);
	}

	/** Keeps the measured state once the geometry changed: the item is marked modified. */
	public void syncState() {
		setModified(new Date(), true);
	}

	public void refreshView() {
		refresh();
	}

	public void notifyChanged() {
		notifyChanged(ChangeType.STRUCTURE_MODIFIED, true);
	}

	public String getIdentifier() {
		return getId();
	}

	public long getHashId() {
		return getNodeId();
	}

	/** The path of the item in its tree: the names from the top item down, joined by "/". */
	public String getPathString() {
		String up = this.parentItem instanceof SelectableObject p ? p.getPathString() + "/" : "";
		return up + getName();
	}

	public void applyTitle(String title, boolean notify) {
		setLabel(title);
		if (notify) {
			notifyChanged();
		}
	}

	public String styleKey(String viewStyle) {
		return viewStyle;
	}

	public boolean isInteractive() {
		return isSelectable() && !isLocked();
	}

	public boolean isEmphasized() {
		return isHighlighted();
	}

	public boolean isConstrained() {
		return isLocked();
	}

	public boolean isBlocked() {
		return isDisabled();
	}

	/** 1 when the item is selected, 2 when only highlighted, 0 otherwise. */
	public int getSelectionState(boolean orHighlighted) {
		return isSelectedFor(null, false, false) ? 1 : orHighlighted && isHighlighted() ? 2 : 0;
	}

	public AxisFrame computePlane() {
		return getFrame();
	}

	public AxisFrame getFallbackFrame() {
		return getFrame();
	}

	public double getExtentU() {
		return this.width;
	}

	public double getExtentV() {
		return this.height;
	}

	// hooks of the items of the plate views; the base item draws, fits and exports nothing

	public java.util.List<tuples.Points.Point3f> getOutlinePoints() {
		return new java.util.ArrayList<>();
	}

	public java.util.List<tuples.Points.Point3f> getControlPoints() {
		return new java.util.ArrayList<>();
	}

	public void applyHelp(HelpInfo help) {
	}

	public PropertyMap buildInfo() {
		return new PropertyMap();
	}

	public double computeHeight() {
		return 0;
	}

	public boolean canSelect(TransformController controller, EmbeddedPanel panel) {
		return isSelectable();
	}

	public boolean updateOnDrag(TransformController controller, EmbeddedPanel panel, AxisLimits limits, int x, int y,
			Point3d origin, boolean conjugate, BaseItem ref) {
		return false;
	}

	public boolean updateSelection(TransformController controller, AxisFrame axes, Point3d near, Point3d far) {
		return false;
	}

	public boolean updateSelection(TransformController controller, AxisFrame axes, Point3d near, Point3d far,
			boolean reversed) {
		return updateSelection(controller, axes, near, far);
	}

	public Registry3[] getFieldDefs(EmbeddedPanel panel) {
		return Checks.BASIC_FIELD_DEFS;
	}

	public ProjectItem getShape() {
		return null;
	}

	public void render(org.jogamp.java3d.BranchGroup root, EmbeddedPanel panel, SceneNodeInfo highlightNode) {
	}

	protected void drawExtras(org.jogamp.java3d.BranchGroup root, EmbeddedPanel panel) {
	}

	public void paintOverlay(EmbeddedPanel panel, java.awt.Graphics2D g) {
	}

	protected void drawBase(EmbeddedPanel panel, java.awt.Graphics2D g) {
	}

	protected void drawOverlay(EmbeddedPanel panel, java.awt.Graphics2D g) {
	}

	protected void afterGeometryUpdate() {
	}

	public java.util.List<String> serializeProperties() {
		return toLines();
	}

	public void applyState(java.util.List<String> lines, ConflictChecker checker) {
		parseLines(lines, checker);
	}

	public int getTypeCode() {
		return getTypeId();
	}

	public SceneBox buildSnapshot() {
		return getBounds();
	}

	public java.util.List<Point3d> snapPoints(Point3d query) {
		return new java.util.ArrayList<>();
	}

	public int resolveKind() {
		return 1;
	}

	public String getKindName() {
		return getKind();
	}

	public String resolveType() {
		return getType();
	}

	protected ItemKey remapKey(ItemKey key) {
		return key;
	}

	public String getCombinedName() {
		return getPrimaryText();
	}

	public String getCombinedDescription() {
		return getDescriptionText();
	}

	public String getCombinedNotes() {
		return getNotes();
	}

	public String getIconKey() {
		return getKind();
	}

	public PropertyMap fillProperties(String key, PropertyMap map) {
		return map != null ? map : new PropertyMap();
	}

	public boolean initFromAnchor() {
		return false;
	}

	public boolean traceOutline() {
		return false;
	}

	public int pickVertex(int x, int y, EmbeddedPanel panel, Point3d near, double maxOffset) {
		return -1;
	}

	public PropertyMap buildExport() {
		return new PropertyMap();
	}

	public boolean loadFromStream(java.io.DataInputStream in, String source, String type) {
		return readData(in, source, type);
	}

	public Map<Setting, String> getPropertyLabels() {
		return new java.util.LinkedHashMap<>();
	}

	public Map<Setting, String> getPropertyValues() {
		return new java.util.LinkedHashMap<>();
	}

	public Object readProperty(Setting setting) {
		return getValue(setting);
	}

	public boolean writeProperty(Setting setting, Object value, boolean update) {
		return setValue(setting, value, update);
	}

	public java.util.List<javafx.util.Pair<String, String>> buildPairs(String parameter) {
		return new java.util.ArrayList<>();
	}

	public int getSelectedIndex() {
		return getCurrentIndex();
	}

	/** The points as shown in the views (in the display system of the item's project). */
	public java.util.List<Point3d> toDisplayPoints(java.util.List<tuples.Points.Point3f> list) {
		java.util.List<Point3d> shown = new java.util.ArrayList<>();
		if (list != null) {
			for (tuples.Points.Point3f p : list) {
				shown.add(ProjectInfo2.toDisplay(p, getProject()));
			}
		}
		return shown;
	}

	/**
	 * Puts the placement of a flat item in the map: the centre and axes of its frame (the fitted frame when
	 * there is one) and its two side lengths, as its shape properties give them.
	 */
	protected void fillInfo(PropertyMap info, int index, String name, AxisFrame frame, double width, double height,
			AxisFrame fitted, String label) {
		AxisFrame f = fitted != null ? fitted : frame;
		if (f == null) {
			return;
		}
		Point3d c = f.getOrigin();
		info.put(ShapeParam.CENTER_X, c.x);
		info.put(ShapeParam.CENTER_Y, c.y);
		info.put(ShapeParam.CENTER_Z, c.z);
		info.put(ShapeParam.LENGTH_U, width);
		info.put(ShapeParam.LENGTH_V, height);
		tuples.Vectors.Vector3f x = f.getAxisX(), y = f.getAxisY(), z = f.getAxisZ();
		info.put(ShapeParam.DIR_X_X, x.x);
		info.put(ShapeParam.DIR_X_Y, x.y);
		info.put(ShapeParam.DIR_X_Z, x.z);
		info.put(ShapeParam.DIR_Y_X, y.x);
		info.put(ShapeParam.DIR_Y_Y, y.y);
		info.put(ShapeParam.DIR_Y_Z, y.z);
		info.put(ShapeParam.DIR_Z_X, z.x);
		info.put(ShapeParam.DIR_Z_Y, z.y);
		info.put(ShapeParam.DIR_Z_Z, z.z);
	}

	/** Applies a transform to the item's points; the base item has none to move. */
	public void applyTransform(ReadContext context, tuples.Matrices.Mat4d transform) {
	}

	/** Where the item's image lies on it; null when it has no image loaded. */
	public ImageBounds getImageBounds() {
		return null;
	}

	/** The link to the item's parent in its graph; null for none. */
	public NodeLink getParentLink() {
		return this.parentItem != null ? new NodeLink(this.parentItem) : null;
	}

	/** The mesh of the item for export; none for the base item. */
	public MeshData buildMesh(boolean legacy, boolean withBounds, double maximumSize, int renderType, double tolerance,
			boolean split, boolean outlined) {
		return null;
	}

	/** The bounding image of the item on the given side, where {@link #getImageBounds} lies; none for the base item. */
	public resource.ImageResource getTexture(int side) {
		return null;
	}

	// ---- plates: the placed frame and sizes, the fitted outline and its frame ----

	/** The frame the item was placed by (its expected position) and the frame of its fitted outline. */
	protected AxisFrame projection;
	protected AxisFrame localFrame;
	/** The expected sizes along the axes of the placed frame. */
	protected double sizeX;
	protected double sizeY;
	protected double sizeZ;
	/** The fitted outline; built once it stands (fitted, or placed by hand). */
	protected java.util.List<tuples.Points.Point3f> vertices = new java.util.ArrayList<>();
	protected boolean built;
	/** The clicks given so far, and the clicks needed to place the item. */
	protected int snapshot;
	protected int currentState = 3;
	/** The margin kept around the fitted outline. */
	protected float margin;
	/** The names of the views that see the item best, best first. */
	protected java.util.List<String> visibleNames;

	/** Reads the placed frame and sizes from the item's properties; the base item has none. */
	public void refreshLabel(HelpInfo helpInfo) {
	}

	/** Reads the fitted data from the item's attributes; the base item has none. */
	public void loadSourcePoints() {
	}

	/** Whether the item was fitted to the data. */
	public boolean hasSourceData() {
		return built;
	}

	/** How the outline was made: 0 by hand, 1 fitted, -1 not made. */
	public int getFillState() {
		return built ? 1 : -1;
	}

	public PropertyMap collectProperties() {
		return new PropertyMap();
	}

	/** Whether the fitted outline matches the expected one: 1 yes, 0 no, -1 unknown. */
	public int computeState() {
		return -1;
	}

	/** Places the fitted outline by the given frame and sizes; the base item has no outline. */
	public void fitFrame(AxisFrame frame, double scaleX, double scaleY) {
	}

	/** Fits the outline to the placed frame and sizes; false when nothing was fitted (the base item has no outline). */
	public boolean bake() {
		return false;
	}

	public AxisFrame getFrameBase() {
		return projection;
	}

	public AxisFrame getSourceFrame() {
		return projection;
	}

	/** The frame of the fitted outline (on the given side). */
	public AxisFrame getFrameAt(int side) {
		return localFrame;
	}

	public double getScaleX() {
		return sizeX;
	}

	public double getScaleY() {
		return sizeY;
	}

	public double getSpan() {
		return sizeZ;
	}

	/** The expected outline; the base item has none. */
	public java.util.List<tuples.Points.Point3f> getCorners() {
		return new java.util.ArrayList<>();
	}

	public java.util.List<tuples.Points.Point3f> getVertices() {
		return vertices;
	}

	public tuples.Points.Point3f pointAt(int index) {
		return vertices.get(index);
	}

	/** Rebuilds what is derived from the outline; the base item derives nothing. */
	public void rebuildGeometry() {
	}

	public void clearCache() {
		invalidate();
	}

	public boolean handleDrag(TransformController source, EmbeddedPanel panel, AxisLimits constraints, int startX,
			int startY, Point3d shift, boolean ignoreSize, BaseItem dragItem) {
		return false;
	}

	/** Moves the selected point of the outline by a drag in the given frame; the base item has none. */
	public boolean applyDrag(TransformController source, AxisFrame frame, Point3d from, Point3d to, boolean clip) {
		return false;
	}

	public void drawNodes(org.jogamp.java3d.BranchGroup baseNode, EmbeddedPanel panel, SceneNodeInfo nodeInfo) {
		render(baseNode, panel, nodeInfo);
	}

	protected void drawBody(org.jogamp.java3d.BranchGroup baseNode, EmbeddedPanel panel) {
		drawExtras(baseNode, panel);
	}

	protected void paintBase(EmbeddedPanel panel, java.awt.Graphics2D g) {
		drawBase(panel, g);
	}

	/** Whether the item is selected. */
	public boolean hasFixedX() {
		return getSelectionState(false) == 1;
	}

	/** Whether the item is hovered. */
	public boolean hasFixedY() {
		return isHighlighted();
	}

	/** The style key of the item in a view of the given tag. */
	public String formatTag(String tag) {
		return styleKey(tag);
	}

	public boolean getFillSpec() {
		return isRenderable();
	}

	/** The worst status of the item's checked values (see {@link #getPriority}). */
	public int getOutline(boolean all) {
		return getPriority();
	}

	public java.awt.Color getHandleScale() {
		return getDisplayScale();
	}

	public int getActiveIndex() {
		return getSelectedIndex();
	}

	public int getActiveHandle() {
		return getSelectedIndex();
	}

	public boolean isMultiSelect() {
		return false;
	}

	public int getHandleCount() {
		return vertices != null ? vertices.size() : 0;
	}

	public boolean hasAngleFlag() {
		return false;
	}

	/** Whether the outline stands, so that an image can be fitted to it. */
	public boolean hasImage() {
		return built;
	}

	/** The bounding image of the item; the base item has none. */
	public ImageProps getImageProps() {
		return getImageSource(0);
	}

	public ImageProps getImageSource(int side) {
		return null;
	}

	public boolean updateSurface() {
		return false;
	}

	public Project2 getDocument() {
		return getProject();
	}

	public double evaluate(double x, double y, double z) {
		return Double.POSITIVE_INFINITY;
	}

	public java.util.List<Point3d> samplePoints(Point3d center) {
		return snapPoints(center);
	}

	public Containment classify(SceneBox bounds) {
		return Containment.EXCLUDED;
	}

	public boolean overlaps(SceneBox region) {
		Containment containment = classify(region);
		return containment == Containment.INCLUDED || containment == Containment.PARTIALLY;
	}

	public int hitTest(int x, int y, EmbeddedPanel panel, Point3d shift, double maxPixels) {
		return -1;
	}

	public int hitTestEdge(int x, int y, EmbeddedPanel panel, Point3d shift, double maxPixels) {
		return -1;
	}

	/** The worst status of the item's checked values: 1 when all pass. */
	public int getPriority() {
		return 1;
	}

	/** The status of the value checked under a key (see {@link #getStatusOf}). */
	public int scoreOf(String key) {
		return getStatusOf(key);
	}

	/** The value text under a key, without unit. */
	public String formatLabel(String key) {
		return getValueOf(key);
	}

	/** The property under a key as text; null for none. */
	public String lookupValue(String key) {
		Object value = getProperty(key);
		return value != null ? value.toString() : null;
	}

	public String getEdge1() {
		return getMode();
	}

	public String getEdge2() {
		return getNotes();
	}

	public String getTooltip() {
		return getDisplayName();
	}

	public String getKindLabel() {
		return getKind();
	}

	public String getTitle() {
		return getKindLabel();
	}

	public java.util.List<String> describe() {
		return new java.util.ArrayList<>(serializeProperties());
	}

	public void load(ConfigSource data, tuples.Matrices.Mat4d offset) {
	}

	public void writeState(DataWriter writer) {
		writeData(writer);
	}

	public boolean readState(java.io.DataInputStream data, String version, String path) {
		return loadFromStream(data, version, path);
	}

	public Map<Setting, String> getLabels() {
		return getPropertyLabels();
	}

	public Map<Setting, String> getDimensionLabels() {
		return getPropertyValues();
	}

	public java.util.List<javafx.util.Pair<String, String>> getInfoPairs(String key) {
		return buildPairs(key);
	}

	public void setKey(String key, boolean notify) {
		applyTitle(key, notify);
	}

	/** The points (of the project's data) as shown. */
	public java.util.List<Point3d> getPointList(java.util.List<tuples.Points.Point3f> list) {
		return toDisplayPoints(list);
	}

	/** The point of the fitted outline at the index as shown; null for none. */
	public Point3d getHandle(int index) {
		if (vertices == null || index < 0 || index >= vertices.size()) {
			return null;
		}
		return ProjectInfo2.toDisplay(vertices.get(index), getProject());
	}

	/** The drawing style of the item's overlay in the given state; null for the default style. */
	public util.graphics.RvParamDraw2D colorFor(HandleMode mode) {
		return null;
	}

	/** Puts the placement of the item in the map (see {@link #fillInfo}). */
	protected void addBaseProperties(PropertyMap info, int index, String name, AxisFrame frame, double width,
			double height, AxisFrame fitted, Project2 project) {
		fillInfo(info, index, name, frame, width, height, fitted, null);
	}

	/**
	 * Draws the gap from a fitted point to the expected one (points of the project's data) as a dashed segment
	 * with its length, when they lie at least 100 pixels apart on screen.
	 */
	protected void drawProjectedSegment(tuples.Points.Point3f fitted, tuples.Points.Point3f expected, AxisFrame frame,
			EmbeddedPanel panel, java.awt.Graphics2D g, java.awt.Color color) {
		Point3d a = ProjectInfo2.toDisplay(fitted, getProject());
		Point3d b = ProjectInfo2.toDisplay(expected, getProject());
		if (panel.get3DTo2DPoint(a.x, a.y, a.z).distance(panel.get3DTo2DPoint(b.x, b.y, b.z)) < 100) {
			return;
		}
		util.graphics.RvUtilJava2D.drawSegment(b.x, b.y, b.z, a.x, a.y, a.z, false, true, 0.01, true, true,
				java.awt.Color.white, java.awt.Color.white, null, null, null, null, panel, g);
		TextFormatter.drawSegment(a, b, 0.0, color, panel, g);
	}

	// hooks of the earthing terminal items (TubeEdge; 001 RvElementGCItem)

	/** The surface element the ray hits first; null for an item with no surface. */
	public RecordFormat intersectRay(Point3d origin, Vector3d direction) {
		return null;
	}

	/** Drops the fitted data: the item goes back to its given frame and is rebuilt. */
	public void reset(boolean notify) {
		fitted = false;
		rebuildGeometry();
		if (notify) {
			setDirty(true);
		}
	}

	/** Clicks a new item needs to be placed, and clicks it has had (it is complete once they match). */
	protected int renderPriority = 3;
	protected int cachedPriority;

	/** Marks the shape out of date, to be rebuilt by rebuildGeometry. */
	public void recompute() {
		this.outdated = true;
	}

	/** Sets whether the item is completely created. */
	public void markChanged(boolean created) {
		this.created = created;
	}

	/** Width of the inner band of a door frame (left, top and right), from the expected data. */
	protected double inset;
}

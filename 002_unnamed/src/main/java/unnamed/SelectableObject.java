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
public abstract class SelectableObject extends Item3 {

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

	protected SelectableObject(Settings3 settings, Project2 project) {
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

	public void setStatusOf(String key, int status) {
		this.statuses.put(key, Integer.valueOf(status));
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

	public Settings3 getWorkspace() {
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
}

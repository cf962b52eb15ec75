package unnamed;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Points.Point3d;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A feature with its point, anchor and rendering entries.
 */
public class Feature
{
	public static final String STATE_LABEL, MODE_LABEL;

	public static final String NAME_LABEL;

	//<editor-fold desc="rendering">
	/** Radius of the point indicator */
	private static final int pointRadius = 9;

	/** Radius of the highlight ring */
	private static final int highlightRadius = 12;

	/** Default point color */
	private static final Color grayColor = Color.GRAY;

	private static final Color darkGreenColor = new Color(0, 180, 0);

	private static final Color greenColor = Color.GREEN;

	private static final Color yellowColor = Color.YELLOW;

	//</editor-fold>

	private static final String[] labels;

	// Decodes the label strings
	static
	{
		String[] parts = new String[13];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char partLength = '\u0004';
		int position = -1;
		int key = 71;
		boolean secondPass = false;
		while (true) {
			position++;
			char[] chars = packed.substring(position, position + partLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 80;
						break;
					case 1:
						mask = 121;
						break;
					case 2:
						mask = 108;
						break;
					case 3:
						mask = 38;
						break;
					case 4:
						mask = 55;
						break;
					case 5:
						mask = 110;
						break;
					default:
						mask = 47;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);
			parts[count++] = new String(chars).intern();
			position += partLength;
			if (position < packedLength) {
				partLength = packed.charAt(position);
				continue;
			}
			if (secondPass) {
				break;
			}
			packed = "";
			packedLength = "".length();
			partLength = '\u0004';
			position = -1;
			key = 62;
			secondPass = true;
		}
		labels = parts;
		MODE_LABEL = labels[4];
		STATE_LABEL = labels[1];
		NAME_LABEL = labels[0];
	}

	/** Rendering points */
	@NotNull private final List<PickResult> entries = new ArrayList<>();

	public boolean hasPoint()
	{
		if (point != null)
			return true;

		return false;
	}

	/** Anchor point; matching is skipped while it is null */
	public Point3d anchor = null;

	/** Matching tolerance */
	public double tolerance = 0;

	public EmbeddedPanel layer = null;

	/** Offset used when matching */
	public Point3d offset = null;

	public boolean snapEnabled = false;

	public boolean hidden = false;

	public String label = null;

	public Point3d extraPoint = null;

	private Point3d point = null;

	public void setPoint(Point3d point)
	{
		this.point = point != null ? new Point3d(point) : null;
	}

	public Point3d getPoint()
	{
		return point;
	}

	public Object payload = null;

	// region Feature - Nodes

	@Nullable private PickResult defaultItem = null;

	/** Takes precedence over the default item when set */
	private PickResult overrideItem = null;

	public Object userData = null;

	public Object extraData = null;

	@Nullable
	public void setPrimaryItem(PickResult item)
	{
		defaultItem = item;
	}

	public void setOverrideItem(PickResult item)
	{
		overrideItem = item;
	}

	/**
	 * Current item: the override item if set, else the default item
	 */
	@Nullable
	public PickResult getActiveItem()
	{
		return overrideItem != null ? overrideItem : defaultItem;
	}

	//</editor-fold>

	public Object getStateValue()
	{
		return state != null ? state.getValue() : null;
	}

	@Deprecated
	public Object legacyItem = null;

	@Deprecated
	public Object legacyPayload = null;

	@Deprecated
	public LockedItem lockedItem = null;

	public FeatureState state = new FeatureState();

	public Point3d startPoint = null;

	public Point3d endPoint = null;

	/** Not cleared by reset */
	public boolean retainedFlag = false;

	public boolean pointFlag = false;

	public Feature(EmbeddedPanel project)
	{
		layer = project;
	}

	/**
	 * Resets the feature items back to their default values
	 */
	public void reset()
	{
		anchor = null;
		tolerance = 0;
		layer = null;
		offset = null;
		snapEnabled = false;
		hidden = false;
		label = null;
		extraPoint = null;
		point = null;
		entries.clear();
		payload = null;
		userData = null;
		extraData = null;
		legacyItem = null;
		legacyPayload = null;
		lockedItem = null;
		startPoint = null;
		endPoint = null;
		state.reset();
		pointFlag = false;
	}

	/**
	 * Copies the feature items from one feature to another
	 */
	public void copyFrom(Feature other)
	{
		reset();
		if (other == null) {
			return;
		}

		anchor = other.anchor;
		tolerance = other.tolerance;
		layer = other.layer;
		offset = other.offset;
		snapEnabled = other.snapEnabled;
		hidden = other.hidden;
		label = other.label;
		extraPoint = other.extraPoint;
		point = other.point;
		payload = other.payload;
		entries.clear();
		entries.addAll(other.entries);
		userData = other.userData;
		extraData = other.extraData;
		legacyItem = other.legacyItem;
		legacyPayload = other.legacyPayload;
		lockedItem = other.lockedItem;
		state = other.state;
		startPoint = other.startPoint;
		endPoint = other.endPoint;
		retainedFlag = other.retainedFlag;
		pointFlag = other.pointFlag;
	}

	@Override
	public String toString()
	{
		String result = labels[6];
		if (point != null) {
			result += labels[2] + point + labels[12] + pointFlag + "";
		}
		if (legacyItem != null) {
			String nameStr = legacyItem instanceof ProjectItem ? ((ProjectItem) legacyItem).getName() : "";
			result += labels[9] + nameStr;
		}
		if (legacyPayload != null) {
			String nameStr = legacyPayload instanceof ProjectItem ? ((ProjectItem) legacyPayload).getName() : "";
			result += labels[7] + nameStr;
		}
		if (lockedItem != null) {
			String lockedStr = lockedItem.getOwner() != null ? lockedItem.getOwner().getTitle() : labels[5];
			result += labels[3] + lockedStr;
		}

		if (!CollectionUtil.isEmpty((Collection<?>) entries)) {
			for (PickResult entry : entries) {
				result += "\n" + entry.toString();
			}
		}

		return result;
	}

	public boolean hasAnyData()
	{
		if (point == null && legacyItem == null && legacyPayload == null && lockedItem == null) {
			return false;
		}

		return true;
	}

	/**
	 * Returns true if the feature matches the passed shape
	 */
	public boolean matchesPath(List<Point3d> shape, boolean vector)
	{
		// Empty
		if (CollectionUtil.isEmpty((Collection<?>) shape)) {
			return false;
		}

		// No anchor
		if (anchor == null) {
			return false;
		}

		return FeatureMatcher.isOnShape(anchor, shape, null, vector, layer, offset, tolerance, this);
	}

	/**
	 * Returns true if the feature point is at the passed point
	 */
	public boolean matchesPoint(Point3d point)
	{
		if (point == null) {
			return false;
		}

		// No anchor
		if (anchor == null) {
			return false;
		}

		return FeatureMatcher.isAtPoint(this.point, point, layer, tolerance, this);
	}

	/**
	 * Returns true if the feature is on the 3D line segment with passed endpoints
	 */
	public boolean matchesSegment(Point3d a, Point3d b)
	{
		if (a == null || b == null) {
			return false;
		}

		// No anchor
		if (anchor == null) {
			return false;
		}

		return FeatureMatcher.isOnSegment(point, a, b, null, true, layer, offset, tolerance, this);
	}

	/**
	 * Returns true if the feature contains the 3D line segment with passed endpoints
	 */
	public boolean containsSegment(Point3d a, Point3d b)
	{
		if (a == null || b == null) {
			return false;
		}

		// No anchor
		if (anchor == null) {
			return false;
		}

		return FeatureMatcher.containsSegment(point, a, b, null, true, layer, offset, tolerance, this);
	}

	/**
	 * Draws the point feature at the passed position in the style named by item
	 */
	public static void drawPoint(Point3d point, String item, EmbeddedPanel project, Graphics2D view)
	{
		if (point == null) {
			return;
		}
		if (project == null) {
			return;
		}

		double x = point.x, y = point.y, z = point.z;

		if (item.equals(labels[8])) {
			TextFormatter.drawMarker(x, y, z, pointRadius, project, view, darkGreenColor, null, true, false, null);
		}
		else if (item.equals(labels[11])) {
			TextFormatter.drawMarker(x, y, z, pointRadius, project, view, yellowColor, null, true, false, null);
		}
		else if (item.equals(labels[10])) {
			TextFormatter.drawMarker(x, y, z, highlightRadius, project, view, greenColor, null, true, false, null);
			TextFormatter.drawMarker(x, y, z, pointRadius, project, view, darkGreenColor, null, true, false, null);
		}
		else {
			TextFormatter.drawMarker(x, y, z, pointRadius, project, view, grayColor, null, true, false, null);
		}
	}

	/**
	 * Returns true if the feature has a point and a legacy or default item
	 */
	public boolean isSelectable()
	{
		if (!hasPoint()) {
			return false;
		}

		if (legacyItem != null || defaultItem != null) {
			return true;
		}

		return false;
	}

	public List<PickResult> getItems()
	{
		return entries;
	}

	/**
	 * Returns the distinct targets of the entries
	 */
	@NotNull
	public List<ConfigEvent> getTargets()
	{
		List<ConfigEvent> newList = new ArrayList<>();

		for (PickResult entry : entries) {
			Object target = entry.getTarget();
			if (target instanceof ConfigEvent) {
				ConfigEvent event = (ConfigEvent) target;
				if (!newList.contains(event)) {
					newList.add(event);
				}
			}
		}

		return newList;
	}

	/**
	 * Returns the owner of the first entry if it is a view panel
	 */
	public BaseViewPanel getGeometry()
	{
		List<PickResult> entries3 = getItems();
		if (!entries3.isEmpty()) {
			Object owner = entries3.get(0).owner;
			if (owner instanceof PovPanel || owner instanceof Selection) {
				return (BaseViewPanel) owner;
			}
		}

		return null;
	}
}

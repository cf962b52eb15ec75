package unnamed;

import rv3D.NotNull;

import tuples.Vectors.Vector3f;
import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vector3;
import tuples.Vectors.Vector3d;

import java.awt.Color;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jogamp.java3d.Group;

public class TransformController {

	private boolean		highlighted		= false;
	private boolean		dragging		= false;
	private boolean		constrained		= false;
	private ProjectItem		activeHandle	= null;
	private Object		userData		= null;

	private PropertyMap	overrideValues	= new PropertyMap();

	private boolean		xAxisLocked		= false;
	private boolean		yAxisLocked		= false;
	private boolean		zAxisLocked		= false;

	private boolean ignoreConstraints = false; // when set, the axis locks are ignored

	private tuples.Points.Point3d origin = null;

	private AxisLimits	axisLimits		= null;

	public int			selectedIndex	= 0;
	public int			hoverIndex		= 0;
	public boolean		visible			= false;
	public boolean		interactive		= false;
	public boolean		snapToGrid		= false;
	public boolean		mirrored		= false;
	public boolean showLabels = false;
	public boolean hideHandles = false; // when set, shapes draw no handles
	public boolean markersHidden = false; // when set, shapes draw no markers

	private boolean forced = false;

	private boolean labelVisible = false; // label currently visible
	private Overlay labelOverlay; // text label

	private List<ValueListener> listeners = new CopyOnWriteArrayList<>();

	public static final PropertyMap sharedValues = new PropertyMap();

	public Registry3			mode			= Registry3.DEFAULT;

	private static TransformController instance = null;

	private static final String[] strings;
	public static final String
	frontAxisKey,
	sideAxisKey,
	upAxisKey,
		planeKeyOne,
		planeKeyTwo,
		planeKeyThree
	;

	static {
		String[] decoded = new String[43];
		int count = 0;
		String blob = "";
		int blobLength = blob.length();
		int partLength = 5;
		int pos = -1;
		int key = 125;
		boolean secondBlob = false;
		while (true) {
			String part = blob.substring(++pos, pos + partLength);
			char[] chars = part.toCharArray();
			int index = 0;
			// each character is masked with the blob key and a rotating table value
			do {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 83;
					break;
				case 1:
					mask = 12;
					break;
				case 2:
					mask = 35;
					break;
				case 3:
					mask = 106;
					break;
				case 4:
					mask = 104;
					break;
				case 5:
					mask = 24;
					break;
				default:
					mask = 73;
					break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			if ((pos += partLength) < blobLength) {
				partLength = blob.charAt(pos);
			} else if (!secondBlob) {
				secondBlob = true;
				blob = "";
				blobLength = blob.length();
				partLength = 5;
				pos = -1;
				key = 80;
			} else {
				break;
			}
		}
		strings = decoded;
		planeKeyOne = strings[3];
		planeKeyThree = strings[28];
		sideAxisKey = strings[36];
		planeKeyTwo = strings[14];
		upAxisKey = strings[29];
		frontAxisKey = strings[8];
	}

	public tuples.Points.Point3d getOrigin() {
		return origin;
	}

	public void setOrigin(tuples.Points.Point3d origin) {
		this.origin = origin;
	}

	/**
	 * Sets the axis limits.
	 * 
	 * @param limits Vector3f limits instance
	 */
	public void setAxisLimits(@NotNull AxisLimits limits) {
		axisLimits = limits;
	}

	/**
	 * Gets the axis limits.
	 * 
	 * @return AxisLimits
	 */
	public AxisLimits getAxisLimits() {
		return axisLimits;
	}

	/**
	 * Adds a value changed listener.
	 * 
	 * @param listener Value changed listener
	 */
	public void addListener(ValueListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * Removes a value changed listener.
	 * 
	 * @param listener Value changed listener
	 */
	public void removeListener(ValueListener listener) {
		if (listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}

	/**
	 * Notifies listeners of value adjustment.
	 * 
	 * @param anchor Anchor where value was adjusted
	 */
	public void notifyListeners(@NotNull Anchor anchor) {
		ValueEvent evt = new ValueEvent(this, anchor);
		for (ValueListener listener : listeners) {
			listener.onValueChanged(evt);
		}
	}

	public boolean isLabelVisible() {
		return labelVisible;
	}

	/**
	 * Shows or hides the label overlay.
	 * 
	 * @param visible True to show label, false to hide
	 * @param anchor Second name shown in the label
	 * @param drawer2 First name shown in the label
	 */
	public void updateLabel(boolean visible, ProjectInfo2 anchor, ProjectInfo2 drawer2) {
		boolean updated = (labelVisible != visible);
		if (updated) {
			ApplicationState.instance().removeOverlay(labelOverlay);
		}
		labelVisible = visible;
		if (labelVisible && (labelOverlay == null || ApplicationState.instance().getOverlay() != labelOverlay)) {
			String label = LocalizedMessage.format(strings[42], drawer2.getDisplayName(), anchor.getDisplayName());
			TextLabel textLabel = new TextLabel(label, 100, 15);
			textLabel.setColor(Color.red.darker());
			labelOverlay = textLabel;
			ApplicationState.instance().addOverlay(labelOverlay);
		}
	}

	public boolean isTransforming() {
		if (mode == null) return false;
		switch (mode) {
		case ROTATE:
		case TRANSLATE:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Gets whether to ignore user axis constraints.
	 * 
	 * @return True to ignore axis constraints, false to use current settings
	 */
	public boolean isIgnoreConstraints() {
		return ignoreConstraints;
	}

	/**
	 * Sets whether to ignore user axis constraints.
	 * 
	 * @param i True to ignore axis constraints, false to use current settings
	 */
	public void setIgnoreConstraints(boolean i) {
		ignoreConstraints = i;
	}

	/**
	 * Whether hit detection passes filter for object selection.
	 * 
	 * @param vwpnl BaseViewPanel source
	 * @return True to allow selection, false to disallow
	 */
	public boolean canSelect(@NotNull BaseViewPanel vwpnl) {
		ConfigEvent currentNode = currentNode();
		boolean canSelectAt = (currentNode != null) ? (interactive && canSelectAt(currentNode, vwpnl)) : false;
		return (isHighlighted() || canSelectAt);
	}

	/**
	 * Whether hit detection passes filter for object selection at the specified node.
	 * 
	 * @param curr Node to check can be selected at
	 * @param vwpnl BaseViewPanel source
	 * @return True to allow selection, false to disallow
	 */
	public boolean canSelectAt(ConfigEvent curr, @NotNull BaseViewPanel vwpnl) {
		view.gen.RvPanelStateManager objRef = vwpnl.getStateManager();
		if (curr == null || objRef == null || !objRef.allowItemEdition)
			return false;
		else if (!curr.isVisibleIn(vwpnl, true, true))
			return false;
		else if (!objRef.mouseWasOnSelectedItemWhenMouseWasPressed)
			return false;
		else if (!(axisLimits != null && (axisLimits.isEnabled() && !axisLimits.isSuspended() && !axisLimits.isBlocked())))
			return false;

		boolean landmarkFilter = false;
		if (Checks.isLandmarkMode(getMode())) {
			landmarkFilter = curr.isLandmark();
		} else {
			landmarkFilter = curr.isVisibleIn(vwpnl, true, true);
		}
		if (landmarkFilter) {
			// visibility filter
			if (curr instanceof ProjectItem && ((ProjectItem) curr).isPickable()) {
				if (getMode() == Registry3.DEFAULT) return true;
			} else {
				if (curr.isShown()) return true;
			}
			// interactive filter
			if (getMode() != Registry3.DEFAULT || isConstrained()) {
				return true;
			}
		}
		return false;
	}

	public boolean isForced() {
		return forced;
	}

	public void setForced(boolean b) {
		forced = b;
	}

	public boolean isHighlighted() {
		return highlighted;
	}

	public boolean isDragging() {
		return dragging;
	}

	public boolean isConstrained() {
		return constrained;
	}

	public boolean isXAxisLocked() {
		return xAxisLocked;
	}

	public boolean isYAxisLocked() {
		return yAxisLocked;
	}

	public boolean isZAxisLocked() {
		return zAxisLocked;
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	public void setDragging(boolean dragging) {
		this.dragging = dragging;
	}

	public void setConstrained(boolean constrained) {
		this.constrained = constrained;
	}

	/** Turns the axis constraints on (or off: they are then ignored). */
	public void setConstraintsEnabled(boolean enabled) {
		setIgnoreConstraints(!enabled);
	}

	/** Marks the drag as constrained (see {@link #setConstrained}). */
	public void setConstraintsActive(boolean active) {
		setConstrained(active);
	}

	/**
	 * Getter for all axis constraint locks.
	 * 
	 * @return Array containing X, Y Z axis locking values. True indicates locked.
	 */
	public boolean[] getAxisLocks() {
		boolean[] axisLocks = new boolean[] {
				isXAxisLocked(), isYAxisLocked(), isZAxisLocked() };

		if (axisLocks[0] && axisLocks[1] && axisLocks[2]) {
			axisLocks[0] = axisLocks[1] = axisLocks[2] = false;
		}
		return axisLocks;
	}

	public void setXAxisLocked(boolean xAxisLocked) {
		this.xAxisLocked = xAxisLocked;
		notifyListeners(Anchor.SUPER_CONSTRAINT_ON_AXIS_MODIFIED);
	}

	public void setYAxisLocked(boolean yAxisLocked) {
		this.yAxisLocked = yAxisLocked;
		notifyListeners(Anchor.SUPER_CONSTRAINT_ON_AXIS_MODIFIED);
	}

	public void setZAxisLocked(boolean zAxisLocked) {
		this.zAxisLocked = zAxisLocked;
		notifyListeners(Anchor.SUPER_CONSTRAINT_ON_AXIS_MODIFIED);
	}

	public ProjectItem getActiveHandle() {
		return activeHandle;
	}

	public void setActiveHandle(ProjectItem activeHandle) {
		this.activeHandle = activeHandle;
	}

	public Object getUserData() {
		return userData;
	}

	public void setUserData(Object userData) {
		this.userData = userData;
	}

	public PropertyMap getOverrideValues() {
		return overrideValues;
	}

	/** The values the handles set while a shape is dragged (the override values). */
	public PropertyMap getProperties() {
		return overrideValues;
	}

	public boolean isInteractive() {
		return interactive;
	}

	public ConfigEvent currentNode() {
		return SessionContext.getCurrentNode();
	}

	public Registry3 getMode() {
		return CollectionUtil.getOrDefault(this, controller -> controller.mode, Registry3.DEFAULT);
	}

	@NotNull
	public static TransformController getInstance() {
		if (instance == null) {
			instance = new TransformController();
		}
		return instance;
	}

	public static Registry3 getCurrentMode() {
		return getInstance().mode;
	}

	public TransformController() {
		Log.logger.debug(strings[12]);
	}

	/**
	 * Resets the controller to default
	 */
	public void reset() {
		highlighted = false;
		dragging = false;
		constrained = false;
		activeHandle = null;
		userData = null;

		overrideValues.clear();

		updateLabel(false, null, null);
	}

	/**
	 * For highlighting an endpoint (first or last point) of a segment.
	 * 
	 * @param node Segment to test endpoint
	 * @param endPoint Point index; only the first or last point is drawn
	 * @param projected Whether node is projected; nothing is drawn if so
	 * @param group Branch group target
	 * @param color Not used
	 * @param vwpnl Source
	 */
	public void drawEndpoints(VertexTable node, int endPoint, boolean projected, Group group, Color color, EmbeddedPanel vwpnl) {
		List<Point3f> localPoints = node.getPoints(TransformController.strings[15], (Mat4f) null);
		if (!projected && endPoint >= 0 && endPoint < localPoints.size() && (endPoint == 0 || endPoint == localPoints.size() - 1)) {
			Point3f localPoint = localPoints.get(endPoint);
			int num = (endPoint == 0) ? endPoint : Math.max(0, localPoints.size() - 2);
			Vector3f axis = node.getDirection(TransformController.strings[22], num, null);
			drawSegment(group, localPoint, axis, AppearanceDefaults.whiteColor, strings[38], vwpnl, "");
		}
	}

	/**
	 * Draws the constraint guides recorded in the shared values.
	 * 
	 * @param transformGroup BranchGroup target
	 * @param color Highlight color
	 * @param rotation Rotation transform
	 * @param drawObj Drawing object supplying the axis frame
	 * @param vwpnl BaseViewPanel source
	 */
	public static void drawAllNodes(Group transformGroup, EmbeddedPanel vwpnl, boolean isPlane, boolean perpMode, String seenLbl, Color color, Mat4f rotation, ProjectInfo2 drawObj) {
		String nodeKey = null;
		Point3f nodePoint = null;

		Point3f[] nodeNodes = null;

		if (sharedValues != null && sharedValues.size() != 0) {
			AxisFrame frame = SessionContext.getAxisFrame(drawObj);
			Vector3f axisFront = frame.getForward();
			Vector3f axisRight = frame.getRight();
			Vector3f axisUp = frame.getUp();
			if (rotation != null) {
				axisFront = new Vector3f(axisFront);
				rotation.transform(axisFront);
				axisRight = new Vector3f(axisRight);
				rotation.transform(axisRight);
				axisUp = new Vector3f(axisUp);
				rotation.transform(axisUp);
			}

			StringBuilder message = new StringBuilder(strings[34]);
			for (int proj = 0; proj < sharedValues.size(); proj++) {
				nodeKey = (String) sharedValues.keyAt(proj);
				message.append(nodeKey).append(strings[16]);

				if (frontAxisKey.equals(nodeKey) || sideAxisKey.equals(nodeKey) || upAxisKey.equals(nodeKey)) {
					nodePoint = (Point3f) sharedValues.get(nodeKey);

					if (nodePoint != null) {
						String pointColor = strings[39];

						if (frontAxisKey.equals(nodeKey)) {
							pointColor = strings[2];
						} else if (sideAxisKey.equals(nodeKey)) {
							pointColor = strings[39];
						} else if (upAxisKey.equals(nodeKey)) {
							pointColor = strings[0];
						}
						Vector3f ax1 = frontAxisKey.equals(nodeKey) ? axisFront : (sideAxisKey.equals(nodeKey) ? axisRight : axisUp);
						if (rotation != null) {
							nodePoint = new Point3f(nodePoint);
							rotation.transform(nodePoint);
						}
						drawSegment(transformGroup, nodePoint, ax1, color, pointColor, vwpnl, seenLbl);
					}
				} else if (planeKeyOne.equals(nodeKey) || planeKeyTwo.equals(nodeKey) || planeKeyThree.equals(nodeKey)) {
					nodeNodes = (Point3f[]) sharedValues.get(nodeKey);
					if (nodeNodes != null) {
						String pointColor1 = strings[39];
						String pointColor2 = strings[41];

						if (planeKeyTwo.equals(nodeKey)) {
							pointColor1 = strings[23];
						} else if (planeKeyOne.equals(nodeKey)) {
							pointColor1 = strings[23];
						} else if (planeKeyThree.equals(nodeKey)) {
							pointColor1 = strings[39];
						}

						if (planeKeyTwo.equals(nodeKey)) {
							pointColor2 = strings[41];
						} else if (planeKeyOne.equals(nodeKey)) {
							pointColor2 = strings[39];
						} else if (planeKeyThree.equals(nodeKey)) {
							pointColor2 = strings[41];
						}

						Vector3f ax1 = planeKeyTwo.equals(nodeKey) ? axisFront : (planeKeyOne.equals(nodeKey) ? axisFront : axisRight);
						Vector3f ax2 = planeKeyTwo.equals(nodeKey) ? axisUp : (planeKeyOne.equals(nodeKey) ? axisRight : axisUp);

						Point3f origin = nodeNodes[0];
						Point3f endpoint = nodeNodes[1];

						if (rotation != null) {
							origin = new Point3f(nodeNodes[0]);
							rotation.transform(origin);
							endpoint = new Point3f(nodeNodes[1]);
							rotation.transform(endpoint);
						}

						drawAngleArc(transformGroup, origin.x, origin.y, origin.z, endpoint.x, endpoint.y, endpoint.z, ax1.x, ax1.y, ax1.z, ax2.x, ax2.y, ax2.z, color, pointColor1, pointColor2,
								vwpnl, seenLbl);
					}
				}
			}
		}
	}

	/**
	 * Draws a line through the point along the supplied vector.
	 * 
	 * @param transformGroup Group target
	 * @param start Point the line passes through
	 * @param direction Direction vector
	 * @param color Draw color
	 * @param drawObj Not used
	 * @param vwpnl BaseViewPanel source
	 */
	public static void drawRay(Group transformGroup, Point3d start, Vector3d direction, Color color, String seenLbl, ViewType drawObj, EmbeddedPanel vwpnl, String drawStatus) {
		if (start != null && direction != null) {
			drawSegment(transformGroup, start.x, start.y, start.z, direction.x, direction.y, direction.z, color, seenLbl, vwpnl, drawStatus);
		}
	}

	/**
	 * Draws a long segment through the supplied point along the specified direction.
	 * 
	 * @param transformGroup BranchGroup target
	 * @param anchorPoint Point the segment passes through
	 * @param direction Direction of segment
	 * @param color Drawing color
	 * @param vwpnl BaseViewPanel source
	 */
	public static void drawSegment(Group transformGroup, Point3f anchorPoint, Vector3f direction, Color color, String seenLbl, EmbeddedPanel vwpnl, String drawStatus) {
		if (anchorPoint != null && direction != null) {
			drawSegment(transformGroup, anchorPoint.x, anchorPoint.y, anchorPoint.z, direction.x, direction.y, direction.z, color, seenLbl, vwpnl, drawStatus);
		}
	}

	/**
	 * Draws a long segment through the supplied point along the specified direction.
	 * 
	 * @param transformGroup BranchGroup target
	 * @param anchorPoint Point the segment passes through
	 * @param direction Direction of segment
	 * @param color Drawing color
	 * @param vwpnl BaseViewPanel source
	 */
	public static void drawSegment(Group transformGroup, Point3d anchorPoint, Vector3f direction, Color color, String seenLbl, EmbeddedPanel vwpnl, String drawStatus) {
		if (anchorPoint != null && direction != null) {
			drawSegment(transformGroup, anchorPoint.x, anchorPoint.y, anchorPoint.z, direction.x, direction.y, direction.z, color, seenLbl, vwpnl, drawStatus);
		}
	}

	/**
	 * Draws a long segment through the supplied point along the specified direction.
	 * 
	 * @param transformGroup BranchGroup
	 * @param anchorPoint point the segment passes through
	 * @param direction direction of segment
	 * @param color drawing color
	 * @param vwpnl BaseViewPanel source
	 */
	public static void drawSegment(Group transformGroup, Point3f anchorPoint, Vector3d direction, Color color, String seenLbl, EmbeddedPanel vwpnl, String drawStatus) {
		if (anchorPoint != null && direction != null) {
			drawSegment(transformGroup, anchorPoint.x, anchorPoint.y, anchorPoint.z, direction.x, direction.y, direction.z, color, seenLbl, vwpnl, drawStatus);
		}
	}

	/**
	 * Draws a long segment through the supplied point along the specified direction.
	 * 
	 * @param transformGroup BranchGroup target
	 * @param ax x-origin
	 * @param ay y-origin
	 * @param az z-origin
	 * @param bx x-direction
	 * @param by y-direction
	 * @param bz z-direction
	 * @param color Drawing color
	 * @param vwpnl BaseViewPanel source
	 */
	public static void drawSegment(Group transformGroup, double ax, double ay, double az, double bx, double by, double bz, Color color, String seenLbl, EmbeddedPanel vwpnl, String drawStatus) {
		final double range = 1000.0;
		Drawing.drawLine(transformGroup, ax - range * bx, ay - range * by, az - range * bz, ax + range * bx, ay + range * by, az + range * bz, color, seenLbl, false, 0.0f, false, vwpnl, false, false, false,
				drawStatus);
	}

	/**
	 * Draws a 'star' shaped angle representation from the centre.
	 * 
	 * @param transformGroup BranchGroup target
	 * @param centre Angle vertex
	 * @param ax Point projected onto both angle lines
	 * @param anchorLine Anchor angle end line
	 * @param targetLine Target angle end line
	 * @param color Draw color
	 * @param vwpnl BaseViewPanel source
	 */
	public static void drawAngle(Group transformGroup, Point3f centre, Point3f ax, Vector3f anchorLine, Vector3f targetLine, Color color, String labelOne, String labelTwo, EmbeddedPanel vwpnl,
			String drawFeedback) {
		if (centre != null && ax != null && anchorLine != null && targetLine != null) {
			drawSegment(transformGroup, centre, anchorLine, color, labelOne, vwpnl, drawFeedback);
			drawSegment(transformGroup, centre, targetLine, color, labelTwo, vwpnl, drawFeedback);

			Vector3f end = GeometryUtil.vectorBetween(centre, ax);
			float t1 = (float) GeometryUtil.dot((Vector3) end, (Vector3) anchorLine);
			float t2 = (float) GeometryUtil.dot((Vector3) end, (Vector3) targetLine);
			Point3f lineAx = new Point3f(centre.x + t1 * anchorLine.x, centre.y + t1 * anchorLine.y, centre.z + t1 * anchorLine.z);
			Point3f lineBx = new Point3f(centre.x + t2 * targetLine.x, centre.y + t2 * targetLine.y, centre.z + t2 * targetLine.z);

			Drawing.drawLine(transformGroup, ax.x, ax.y, ax.z, lineAx.x, lineAx.y, lineAx.z, color, strings[9], false, 0.0f, false, vwpnl, false, false, false, drawFeedback);
			Drawing.drawLine(transformGroup, ax.x, ax.y, ax.z, lineBx.x, lineBx.y, lineBx.z, color, strings[17], false, 0.0f, false, vwpnl, false, false, false, drawFeedback);

			List<Point3f> points = new ArrayList<>();
			points.add(new Point3f(centre));
			points.add(lineAx);
			points.add(ax);
			points.add(lineBx);
			Drawing.drawPolyline(transformGroup, points, color, strings[19], false, true, vwpnl, false, false, false, drawFeedback);
		}
	}

	public static void drawAngleArc(Group transformGroup, double centrex, double centrey, double centrez, double anchorx, double anchory, double anchorz, double anchorVectorx, double anchorVectory,
			double anchorVectorz, double targetVectorx, double targetVectory, double targetVectorz, Color color, String labelOne, String labelTwo, EmbeddedPanel vwpnl, String drawFeedback) {
		drawSegment(transformGroup, centrex, centrey, centrez, anchorVectorx, anchorVectory, anchorVectorz, color, labelOne, vwpnl, drawFeedback);
		drawSegment(transformGroup, centrex, centrey, centrez, targetVectorx, targetVectory, targetVectorz, color, labelTwo, vwpnl, drawFeedback);

		double mag = Math.sqrt(anchorVectorx * anchorVectorx + anchorVectory * anchorVectory + anchorVectorz * anchorVectorz);
		double magb = Math.sqrt(targetVectorx * targetVectorx + targetVectory * targetVectory + targetVectorz * targetVectorz);

		anchorVectorx /= mag; // normalised
		anchorVectory /= mag;
		anchorVectorz /= mag;
		targetVectorx /= magb; // normalised
		targetVectory /= magb;
		targetVectorz /= magb;

		// limit line from anchorVector
		double tAnchor = GeometryUtil.dot(anchorx - centrex, anchory - centrey, anchorz - centrez, anchorVectorx, anchorVectory, anchorVectorz);
		// limit line from targetVector
		double tTarget = GeometryUtil.dot(anchorx - centrex, anchory - centrey, anchorz - centrez, targetVectorx, targetVectory, targetVectorz);

		double anchorLimitx = centrex + tAnchor * anchorVectorx;
		double anchorLimity = centrey + tAnchor * anchorVectory;
		double anchorLimitz = centrez + tAnchor * anchorVectorz;
		double targetLimitx = centrex + tTarget * targetVectorx;
		double targetLimity = centrey + tTarget * targetVectory;
		double targetLimitz = centrez + tTarget * targetVectorz;

		Drawing.drawLine(transformGroup, anchorx, anchory, anchorz, anchorLimitx, anchorLimity, anchorLimitz, color, strings[17], false, 0.0f, false, vwpnl, false, false, false, drawFeedback);
		Drawing.drawLine(transformGroup, anchorx, anchory, anchorz, targetLimitx, targetLimity, targetLimitz, color, strings[17], false, 0.0f, false, vwpnl, false, false, false, drawFeedback);

		List<Point3f> points = new ArrayList<>();
		points.add(new Point3f((float) centrex, (float) centrey, (float) centrez));
		points.add(new Point3f((float) anchorLimitx, (float) anchorLimity, (float) anchorLimitz));
		points.add(new Point3f((float) anchorx, (float) anchory, (float) anchorz));
		points.add(new Point3f((float) targetLimitx, (float) targetLimity, (float) targetLimitz));
		Drawing.drawPolyline(transformGroup, points, color, strings[27], false, false, vwpnl, false, false, false, drawFeedback);
	}

	/**
	 * Computes the end points of the segment from the base point to the current point after it is moved.
	 * 
	 * @param basePoini start of the segment
	 * @param currentPoint end of the segment
	 * @param cosibGimbal point projected onto the segment line, or null to use the target plane
	 * @param planeNormal normal of the target plane
	 * @param gimbalPoi point on the target plane
	 * @param projection projection supplying the axis frame
	 * @param onGimbalLock true to intersect with the plane through poiGimbal first
	 * @param poiGimbal point on the auxiliary plane
	 * @return end point and start point of the moved segment
	 */
	public Point3d[] computeEndpoints(Point3f basePoini, Point3f currentPoint, Point3d cosibGimbal, Vector3d planeNormal, Point3d gimbalPoi, ProjectInfo2 projection, boolean onGimbalLock, Point3d poiGimbal) {
		Point3d[] nodes = new Point3d[2];
		Vector3d direction = new Vector3d(currentPoint.x - basePoini.x, currentPoint.y - basePoini.y, currentPoint.z - basePoini.z);
		Vector3d nodea = new Vector3d(direction);

		if (direction.lengthSquared() != 0.0) {
			nodea.normalize();
		} else {
			nodea = new Vector3d(1.0, 0.0, 0.0);
		}
		Point3d ha = null, hb = null;

		AxisFrame frame = SessionContext.getAxisFrame(projection);
		Vector3f axisFront = frame.getForward();
		Vector3f axisRight = frame.getRight();
		Vector3f axisUp = frame.getUp();

		if (cosibGimbal != null) {
			ha = GeometryUtil.closestPointOnLine(cosibGimbal, basePoini, nodea, false);
			if (GeometryUtil.offset(basePoini, ha) != null) {
				boolean noConstraints = isIgnoreConstraints();
				boolean constrainX = noConstraints ? false : isXAxisLocked();
				boolean constrainY = noConstraints ? false : isYAxisLocked();
				boolean constrainZ = noConstraints ? false : isZAxisLocked();
				if (constrainX) {
					ha = GeometryUtil.intersectLinePlane(ha, axisFront, basePoini, axisFront);
					sharedValues.put(strings[4], new Point3f(basePoini));
				} else if (constrainY) {
					ha = GeometryUtil.intersectLinePlane(ha, axisRight, basePoini, axisRight);
					sharedValues.put(strings[33], new Point3f(basePoini));
				} else if (constrainZ) {
					ha = GeometryUtil.intersectLinePlane(ha, axisUp, basePoini, axisUp);
					sharedValues.put(strings[10], new Point3f(basePoini));
				}
			}
			hb = new Point3d(ha.x + direction.x, ha.y + direction.y, ha.z + direction.z);
		} else {
			if (onGimbalLock) {
				hb = GeometryUtil.intersectLinePlane(currentPoint, nodea, GeometryUtil.intersectLinePlane(currentPoint, planeNormal, poiGimbal, planeNormal), nodea);
			} else {
				hb = GeometryUtil.intersectLinePlane(currentPoint, nodea, gimbalPoi, planeNormal);
			}
			ha = GeometryUtil.addScaled(hb, direction, -1.0);
		}

		nodes[0] = hb;
		nodes[1] = ha;

		return nodes;
	}

	/**
	 * To compute closest point to inception, constrained or not.
	 * 
	 * @param base Inception point
	 * @param point Candidate point
	 * @param drawer Projection supplying the axis frame
	 * @return Constrained point
	 */
	@Deprecated
	public Point3d computeDragPoint(Point3f base, Point3f point, ProjectInfo2 drawer) {
		return TransformController.computeClosestPoint(base, point, SessionContext.getAxisFrame(drawer), isXAxisLocked(), isYAxisLocked(), isZAxisLocked(), isIgnoreConstraints());
	}

	/**
	 * To compute closest point to inception, constrained or not.
	 * 
	 * @param base Inception point
	 * @param point Candidate point
	 * @param aj AxisFrame frame in effect, or null for the default axes
	 * @param xAxisLocked true if xConstraint set
	 * @param yAxisLocked true if yConstraint set
	 * @param zAxisLocked true if zConstraint set
	 * @param ignoreConstraints true to ignore all axis locks
	 * @return Constrained point
	 */
	public static Point3d computeClosestPoint(Point3f base, Point3f point, AxisFrame aj, boolean xAxisLocked, boolean yAxisLocked, boolean zAxisLocked, boolean ignoreConstraints) {
		Point3f closest = null;

		double cosineTolerance = 0.1;

		closest = base;
		Vector3f axisFront = (aj != null) ? aj.getForward() : GeometryUtil.defaultFront();
		Vector3f axisRight = (aj != null) ? aj.getRight() : GeometryUtil.defaultRight();
		Vector3f axisUp = (aj != null) ? aj.getUp() : GeometryUtil.defaultUp();

		Vector3d angle = GeometryUtil.directionBetween(point.x, point.y, point.z, base.x, base.y, base.z);

		sharedValues.clear();

		if (angle != null) {
			boolean constrainX = (ignoreConstraints) ? false : xAxisLocked;
			boolean constrainY = (ignoreConstraints) ? false : yAxisLocked;
			boolean constrainZ = (ignoreConstraints) ? false : zAxisLocked;
			boolean constrainXY = false;
			boolean constrainXZ = false;
			boolean constrainYZ = false;

			if (constrainX && constrainY) {
				constrainX = constrainY = constrainZ = false;
				constrainXY = true;
			}
			if (constrainX && constrainZ) {
				constrainX = constrainY = constrainZ = false;
				constrainXZ = true;
			}
			if (constrainY && constrainZ) {
				constrainX = constrainY = constrainZ = false;
				constrainYZ = true;
			}

			// test axis cosines with angle
			double cosineX = GeometryUtil.cosine(base.x, base.y, base.z, point.x, point.y, point.z,
					axisFront.x, axisFront.y, axisFront.z);
			double cosineY = GeometryUtil.cosine(base.x, base.y, base.z, point.x, point.y, point.z,
					axisRight.x, axisRight.y, axisRight.z);
			double cosineZ = GeometryUtil.cosine(base.x, base.y, base.z, point.x, point.y, point.z,
					axisUp.x, axisUp.y, axisUp.z);

			if (constrainX) {
				// constrain to x axis
				Point3d pointTarget = GeometryUtil.intersectLinePlane(base, axisFront, point, axisFront);
				closest = (pointTarget != null) ? new Point3f(pointTarget) : null;
				sharedValues.put(frontAxisKey, point);
			} else if (constrainY) {
				// constrain to y axis
				Point3d pointTarget = GeometryUtil.intersectLinePlane(base, axisRight, point, axisRight);
				closest = (pointTarget != null) ? new Point3f(pointTarget) : null;
				sharedValues.put(sideAxisKey, point);
			} else if (constrainZ) {
				// constrain to z axis
				Point3d pointTarget = GeometryUtil.intersectLinePlane(base, axisUp, point, axisUp);
				closest = (pointTarget != null) ? new Point3f(pointTarget) : null;
				sharedValues.put(upAxisKey, point);
			} else if (constrainXY) {
				if (cosineY < cosineTolerance) {
					// constrain to y axis
					Point3d pointTarget = GeometryUtil.intersectLinePlane(base, axisRight, point, axisRight);
					closest = (pointTarget != null) ? new Point3f(pointTarget) : null;
					sharedValues.put(sideAxisKey, point);
				} else if (cosineX < cosineTolerance) {
					// constrain to x axis
					Point3d pointTarget = GeometryUtil.intersectLinePlane(base, axisFront, point, axisFront);
					closest = (pointTarget != null) ? new Point3f(pointTarget) : null;
					sharedValues.put(frontAxisKey, point);
				} else {
					closest = GeometryUtil.projectOntoPlane(base, point, axisUp, false);
					sharedValues.put(strings[35], new Point3f[]{ point, new Point3f(closest) });
				}
			} else if (constrainXZ) {
				if (cosineX < cosineTolerance) {
					// constrain to x axis
					Point3d pointTarget = GeometryUtil.intersectLinePlane(base, axisFront, point, axisFront);
					closest = (pointTarget != null) ? new Point3f(pointTarget) : null;
					sharedValues.put(frontAxisKey, point);
				} else if (cosineZ < cosineTolerance) {
					// constrain to z axis
					Point3d pointTarget = GeometryUtil.intersectLinePlane(base, axisUp, point, axisUp);
					closest = (pointTarget != null) ? new Point3f(pointTarget) : null;
					sharedValues.put(upAxisKey, point);
				} else {
					closest = GeometryUtil.projectOntoPlane(base, point, axisRight, false);
					sharedValues.put(strings[20], new Point3f[]{ point, new Point3f(closest) });
				}
			} else if (constrainYZ) {
				if (cosineY < cosineTolerance) {
					// constrain to y axis
					Point3d pointTarget = GeometryUtil.intersectLinePlane(base, axisRight, point, axisRight);
					closest = (pointTarget != null) ? new Point3f(pointTarget) : null;
					sharedValues.put(sideAxisKey, point);
				} else if (cosineZ < cosineTolerance) {
					// constrain to z axis
					Point3d pointTarget = GeometryUtil.intersectLinePlane(base, axisUp, point, axisUp);
					closest = (pointTarget != null) ? new Point3f(pointTarget) : null;
					sharedValues.put(upAxisKey, point);
				} else {
					closest = GeometryUtil.projectOntoPlane(base, point, axisFront, false);
					sharedValues.put(strings[1], new Point3f[]{ point, new Point3f(closest) });
				}
			}
		}

		return new Point3d(closest);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		Field[] fields = TransformController.class.getDeclaredFields();
		for (Field field : fields) {
			String prop = describeField(field.getName());
			if (prop != null) {
				sb.append("\n").append(field.getName())
				.append(strings[26]).append(prop);
			}
		}
		return sb.toString();
	}

	private String describeField(String name) {
		if (name == null) {
			return null;
		}
		if (strings[25].equals(name))
			return Boolean.toString(highlighted);
		if (strings[21].equals(name))
			return Boolean.toString(dragging);
		if (strings[24].equals(name))
			return Boolean.toString(constrained);
		if (strings[11].equals(name))
			return (activeHandle != null) ? activeHandle.toString() : strings[5];
		if (strings[40].equals(name))
			return Integer.toString(selectedIndex);
		if (strings[18].equals(name))
			return Integer.toString(hoverIndex);
		if (strings[13].equals(name))
			return Boolean.toString(visible);
		if (strings[7].equals(name))
			return Boolean.toString(interactive);
		if (strings[32].equals(name))
			return (axisLimits != null) ? axisLimits.toString() : strings[6];
		if (strings[37].equals(name))
			return Boolean.toString(snapToGrid);
		if (strings[31].equals(name))
			return Boolean.toString(mirrored);
		if (strings[30].equals(name))
			return Boolean.toString(showLabels);
		return null;
	}

}

package unnamed;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

/**
 * Base of the SphereItem items: an item of a project's data, shown in the views.
 * It gives the hooks of shapes placed and edited in the views, which do nothing here (no metrics,
 * no handles, no fit), and places the shape by its position.
 */
public abstract class BaseShape extends ProjectItem {

	/** How the shape is being picked: 2 once it is placed and its handles are dragged. */
	protected int pickMode;
	/** The key of the item in the site structure it was loaded from. */
	protected long itemId = -1;

	protected BaseShape() {
	}

	protected BaseShape(ApplicationState appState, Project2 project) {
		super(appState, project);
	}

	// metrics

	public Stream<AttributeKey> getMetricTypes() {
		return Stream.empty();
	}

	public Map<AttributeKey, String> getMetricLabels() {
		return new LinkedHashMap<>();
	}

	public Map<AttributeKey, String> getMetricUnits() {
		return new LinkedHashMap<>();
	}

	/** Puts the unit of each key in the map. */
	protected void storeUnits(Map<AttributeKey, String> map, AttributeKey[] keys) {
		for (AttributeKey key : keys) {
			unitsFor(key, map);
		}
	}

	/** Puts the unit of the key in the map: metres, square metres for areas, cubic metres for volumes. */
	protected void unitsFor(AttributeKey key, Map<AttributeKey, String> map) {
		String name = String.valueOf(key);
		map.put(key, name.equals("AREA") ? "m\u00b2" : name.equals("VOLUME") ? "m\u00b3" : "m");
	}

	/** Whether the item is selected in the view of the panel (or highlighted, when told). */
	public boolean isSelectedIn(EmbeddedPanel viewer, boolean ownViewOnly, boolean orHighlighted) {
		return isSelectedFor(viewer != null ? viewer.getName() : null, ownViewOnly, orHighlighted);
	}

	public EditMode getAttributeFlags(AttributeKey key, Object value) {
		return isReadOnly() ? EditMode.READ_ONLY : EditMode.ENABLED;
	}

	public Object getAttributeValue(AttributeKey key) {
		return this.attributes.get(String.valueOf(key));
	}

	/** Sets a measured attribute; the base shape has none it can set. */
	public boolean setAttributeValue(AttributeKey key, Object value, boolean interactive) {
		return false;
	}

	public void setValue(AttributeKey key, Object value) {
		this.attributes.put(String.valueOf(key), value);
	}

	/** Records that an attribute changed from its old value. */
	protected void storeAttribute(AttributeKey key, Object oldValue, boolean notify, boolean interactive, boolean save) {
		setDirty(true);
		if (notify) {
			notifyChange(ChangeType.APPEARANCE_MODIFIED, interactive);
		}
	}

	// sizes

	public int getMaxVertexCount() {
		return Integer.MAX_VALUE;
	}

	public int getMaxFaceCount() {
		return Integer.MAX_VALUE;
	}

	public int getMaxPreviewVertexCount() {
		return getMaxVertexCount();
	}

	public int getMaxPreviewFaceCount() {
		return getMaxFaceCount();
	}

	public int getDimensionCount() {
		return 3;
	}

	public double computeVolume() {
		return 0;
	}

	/** Sets the radius of a round shape (its subclass keeps it), then updates its bounds. */
	public void setRadius(double r, boolean reset) {
		updateBounds();
		setDirty(true);
	}

	public void resize(double r, boolean reset) {
		setRadius(r, reset);
	}

	public float getScaledRadius() {
		return getBoundRadius();
	}

	public SceneBox getRadiusBounds() {
		return getBounds();
	}

	protected void setExtents(SceneBox bounds) {
	}

	protected void refreshLayout() {
		refresh();
	}

	// placement

	public int getStage() {
		return 0;
	}

	public boolean applyProperties(String name) {
		return true;
	}

	public void setPosition(float x, float y, float z) {
		Mat4f m = getTransform() != null ? new Mat4f(getTransform()) : new Mat4f();
		if (getTransform() == null) {
			m.setIdentity();
		}
		m.setTranslation(new org.jogamp.vecmath.Vector3f(x, y, z));
		setTransform(m);
	}

	public void setCenter(Point3d p) {
		setPosition((float) p.x, (float) p.y, (float) p.z);
	}

	public void placeCenter(Point3f p) {
		setPosition(p.x, p.y, p.z);
	}

	public Point3d getCenterPoint() {
		return new Point3d(getCenter());
	}

	/** Tells the transform controller that the anchor moved from where it was. */
	public void moveAnchor(Anchor anchor, Point3f oldPosition) {
		setDirty(true);
		TransformController.getInstance().notifyListeners(anchor);
	}

	/** The rotation of the shape: its transform without the translation. */
	public Mat4f getRotation() {
		Mat4f m = getTransform() != null ? new Mat4f(getTransform()) : new Mat4f();
		if (getTransform() == null) {
			m.setIdentity();
		}
		m.setTranslation(new org.jogamp.vecmath.Vector3f());
		return m;
	}

	public Mat4f getRotationMatrix() {
		return getRotation();
	}

	/** The inverse of the shape's transform: from the scene to the shape. */
	public Mat4f getInverseRotation() {
		Mat4f m = getTransform() != null ? new Mat4f(getTransform()) : new Mat4f();
		if (getTransform() == null) {
			m.setIdentity();
		}
		m.invert();
		return m;
	}

	public void onPlace(TransformController controller, EmbeddedPanel panel, Point3d point, Vector3d direction, BaseItem item, boolean undoRedo) {
	}

	public void onStepPlace(TransformController controller, EmbeddedPanel panel, Point3d point, int stepIndex, BaseItem item, boolean undoRedo) {
	}

	public void onDetach(Object parent, ConflictChecker map) {
	}

	public boolean onDetachCheck() {
		return true;
	}

	// state

	public void notifyChange(ChangeType type, boolean notify) {
		notifyChanged(type, notify);
	}

	public float getLineWidth() {
		return lineWidth;
	}

	public boolean isVisibleFlag() {
		return isVisible();
	}

	public boolean isPickableFlag() {
		return isPickable();
	}

	public boolean isSolid() {
		return false;
	}

	public boolean isSolidFlag() {
		return isSolid();
	}

	public boolean isSelectableFlag() {
		return isSelectable();
	}

	public boolean isPickingEnabled() {
		return isPickable();
	}

	public boolean isPrimitive() {
		return false;
	}

	public boolean isMovable() {
		return true;
	}

	public boolean isCompound() {
		return false;
	}

	public boolean isSelected() {
		return isSelectedFor(null, false, false);
	}

	public int getSelectedIndex() {
		return getCurrentIndex();
	}

	public Color getColor() {
		return getDisplayColor();
	}

	public String getComment() {
		return getDescription(false);
	}

	public ProjectItem getLinkedItem() {
		return linkedItem;
	}

	public ProjectDocument getDocument() {
		return parent instanceof ProjectDocument ? (ProjectDocument) parent : null;
	}

	public void putProperty(String key, Object value, boolean notify) {
		setProperty(key, value, notify);
	}

	public void removeProperty(String key, boolean notify) {
		resetProperty(key, notify);
	}

	public Object copyState() {
		return new ArrayList<>();
	}

	public void createItem() {
	}

	public void loadFromStrings(List<String> lines, ConflictChecker map) {
		parseLines(lines, map);
	}

	public List<String> serializeProperties() {
		return toLines();
	}

	/** The point as the report writes it, in the frame of the given matrix. */
	public String getPoint(Point3f p, Mat4d matrix, String prefix) {
		return ReportWriter.formatPoint(p, getProjectInfo(), matrix, prefix);
	}

	public List<String> getDescriptionLines(Mat4d matrix, String prefix, String name) {
		return new ArrayList<>();
	}

	@Override
	public Collection<MenuItem> getItems(PointerContext context) {
		return new ArrayList<>();
	}

	// views

	public org.jogamp.java3d.Appearance getAppearance(EmbeddedPanel panel) {
		return new org.jogamp.java3d.Appearance();
	}

	public Point3f getHandle(int index, boolean nonLocal) {
		return null;
	}

	public int getHandleAtPoint(int x, int y, EmbeddedPanel panel, Point3d mouse, double tolerance) {
		return -1;
	}

	public void paintHandles(EmbeddedPanel panel, Graphics2D g) {
	}

	protected void drawOutline(EmbeddedPanel panel, Graphics2D g) {
	}

	protected void drawHandles(EmbeddedPanel panel, Graphics2D g) {
	}

	public boolean canSelect(TransformController controller, EmbeddedPanel panel) {
		return isSelectable();
	}

	public boolean updatePropertyTable(String layoutId, TransformController controller, EmbeddedPanel panel, AxisLimits limits, int x, int y, Point3d mouse, boolean shiftDown, BaseItem item) {
		return false;
	}

	public boolean onMousePressed(TransformController controller, EmbeddedPanel panel, AxisLimits limits, int x, int y, Point3d mouse, boolean shiftDown, BaseItem item) {
		return false;
	}

	public boolean onMouseDragged(TransformController controller, EmbeddedPanel panel, AxisLimits limits, int x, int y, Point3d mouse, boolean shiftDown, BaseItem item) {
		return false;
	}

	public boolean onHandleDragged(TransformController controller, EmbeddedPanel panel, AxisLimits limits, int x, int y, Point3d mouse, boolean shiftDown, BaseItem item) {
		return false;
	}

	// geometry

	public RecordFormat intersectRay(Point3d origin, Vector3d direction) {
		return null;
	}

	public Containment containment(SceneBox bounds) {
		return intersects(bounds) ? Containment.PARTIALLY : Containment.EXCLUDED;
	}

	public Mesh toMesh() {
		return getMesh();
	}

	public Mesh buildMesh(boolean volumetric, boolean augmented, double targetEdge, int maxIterations, double tolerance, boolean simplify, boolean alignToAxes) {
		return toMesh();
	}

	public AbstractModel fit(AbstractStore store, List<Constraint> constraints, boolean allowFractional, int waitTime) {
		return null;
	}

	public void sampleSurface(PointSampler sampler, CancellationRef progress, double share) {
	}
}

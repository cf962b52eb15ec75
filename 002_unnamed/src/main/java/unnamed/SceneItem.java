package unnamed;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point3f;

/**
 * Base of the volume items placed by their transform (TaperedBlock; 001 RvDEItem): control points,
 * bounds, layers, the export text and the GPU parameters, with plain defaults the shapes override.
 */
public abstract class SceneItem extends ProjectItem {

	/** Group bits of the item inside its project. */
	protected long groupId;
	/** Whether the item is drawn. */
	protected boolean visible = true;
	/** The layers the item belongs to. */
	protected final List<String> layers = new ArrayList<>();

	protected SceneItem() {
	}

	protected SceneItem(ApplicationState settings, Project2 project) {
		super(settings, project);
	}

	public void setId(long groupId, boolean notify) {
		this.groupId = groupId;
		if (notify) {
			setDirty(true);
		}
	}

	/** Sets the item's own fields once settings and project are known; nothing by default. */
	public void initDefaults() {
	}

	/** Ends the creation: the bounds are brought up to date. */
	public void regenerate() {
		updateBounds();
	}

	/** Redraws the item; with structure, its geometry is rebuilt first. */
	public void refresh(boolean structure) {
		if (structure) {
			rebuild();
		}
		refresh();
	}

	public void markDirty() {
		setDirty(true);
	}

	/** Marks the change of the given kind; notify also tells the item's listeners. */
	public void requestUpdate(ChangeKind kind, boolean notify) {
		notifyChanged(kind == ChangeKind.RECALCULATE_SHAPE ? ChangeType.RECALCULATE_SHAPE : ChangeType.STRUCTURE_MODIFIED, notify);
	}

	public void fireChanged(boolean notify) {
		notifyChanged(ChangeType.STRUCTURE_MODIFIED, notify);
	}

	/** Brings the world box up to date once the local one changed. */
	public void onBoundsChanged() {
		recomputeBounds();
	}

	public Mat4f getInverseTransform() {
		Mat4f m = new Mat4f(getTransform());
		m.invert();
		return m;
	}

	public int getControlPointCount() {
		return 0;
	}

	public Point3f getControlPoint(int index, boolean local) {
		return null;
	}

	/** The geometries of the item (a list); none by default. */
	public Object createGeometry() {
		return new ArrayList<Object>();
	}

	/** Leaves a temporary display mode; nothing by default. */
	public void cleanUp() {
	}

	/** Whether the edit needs a point of the cloud; false by default. */
	public boolean canApply(Edit edit, Filter filter) {
		return false;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public int getCornerCount() {
		return 0;
	}

	public int getEdgeCount() {
		return 0;
	}

	public int getVertexCount() {
		return 0;
	}

	public int getTriangleCount() {
		return 0;
	}

	/** Headers of the item's settings for the export table; subclasses add theirs. */
	public Map<Setting, String> getSettingLabels() {
		return new java.util.LinkedHashMap<>();
	}

	/** Values of the item's settings for the export table; subclasses add theirs. */
	public Map<Setting, String> getSettingGroups() {
		return new java.util.LinkedHashMap<>();
	}

	/** Puts the centre of the item, in the axes of the current frame, in the values. */
	protected void addCommonSettings(Map<Setting, String> values) {
		Point3f c = getCenter();
		if (c == null) {
			return;
		}
		tuples.Points.Point3d p = ProjectInfo2.convert(c.toPoint3d(), getProject(), SessionContext.current().getDefaultItem());
		ReportWriter.putFormattedValue(Anchor.CENTER_X, p.x, values);
		ReportWriter.putFormattedValue(Anchor.CENTER_Y, p.y, values);
		ReportWriter.putFormattedValue(Anchor.CENTER_Z, p.z, values);
	}

	/** Puts the value of the setting in the values. */
	protected void addSetting(Setting setting, Map<Setting, String> values) {
		ReportWriter.putFormattedValue(setting, getValue(setting), values);
	}

	/** Kind code of the shape in the plant export; 0 when none. */
	public int getExportVersion() {
		return 0;
	}

	public List<String> getExportParameters() {
		return new ArrayList<>();
	}

	/** Turns the local axes into those of the plant export; null when they agree. */
	protected Mat4f createDefaultTransform() {
		return null;
	}

	/** The lines of the item in the plant script; none by default. */
	public List<String> toScript(Mat4d transformation, String materialName, String id) {
		return new ArrayList<>();
	}

	public List<String> getLayers() {
		return layers;
	}

	protected static String formatLayers(List<String> layers) {
		return String.join(" ", layers);
	}

	/** The point as the plant script writes it, in the frame of the matrix. */
	protected String formatMaterial(Point3f p, Mat4d transformation, String prefix) {
		return ReportWriter.formatPoint(p, SessionContext.getProjectInfo(), transformation, prefix);
	}

	/** The orientation of the item as the plant script writes it, in the frame of the matrix. */
	protected String formatMatrix(Mat4d transformation) {
		Mat4f inner = createDefaultTransform();
		Mat4f m = inner == null ? new Mat4f(getTransform()) : MatUtil.multiply(getTransform(), inner);
		return ReportWriter.formatVector(m, transformation, SessionContext.getProjectInfo());
	}

	public Mesh buildMesh(boolean volumetric, boolean augmented, double targetEdge, int maxIterations, double tolerance,
			boolean simplify, boolean alignToAxes) {
		return null;
	}

	public boolean isSolid() {
		return false;
	}

	public float getBoundingRadius() {
		return getBoundRadius();
	}

	/** Number of floats writeParameters puts. */
	public int getParameterCount() {
		return 0;
	}

	/** Writes the shape's local fields to the buffer; false when the item has none. */
	public boolean writeParameters(ByteBuffer buffer) {
		return false;
	}

	/** Whether the GPU side groups the item with others; false by default. */
	public boolean isGroup() {
		return false;
	}

	/** No menu entries of its own. */
	public java.util.Collection<MenuItem> getItems(PointerContext context) {
		return new ArrayList<>();
	}
}

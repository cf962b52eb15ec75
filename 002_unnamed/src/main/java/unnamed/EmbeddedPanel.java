package unnamed;

import java.awt.Color;
import java.awt.GraphicsConfiguration;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Transform3D;

import app.appstate.RvAppState;
import io.project.IRvProject;
import tuples.Col3f;
import tuples.Point3;
import tuples.Matrices.Mat4d;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;
import util.orga.RvConfigurationManager;
import view.gen.RvCanvas3D;
import view.gen.RvPanel;

/**
 * The 3D canvas embedded in the program's views, with the colours and appearances of items drawn in it
 * for their selection state (a handle mode).
 */
public class EmbeddedPanel extends RvCanvas3D {
	private static final long serialVersionUID = 1L;

	public EmbeddedPanel(GraphicsConfiguration config, boolean offScreen, RvConfigurationManager params, RvPanel panel) {
		super(config, offScreen, params, panel);
	}

	private static RvAppState.ElementStatus status(Enum<?> mode) {
		return mode == null ? RvAppState.ElementStatus.UNSELECTED : RvAppState.ElementStatus.valueOf(mode.name());
	}

	/** The appearance of an item in the state, for the draw style key and behaviour type. */
	public static Appearance createAppearance(HandleMode mode, String key, String behaviour, boolean assemblyPart,
			String textureKey, Color color, EmbeddedPanel canvas, boolean semiTransparent) {
		return getAppearanceInstance(status(mode), key, behaviour, assemblyPart, textureKey, color, canvas, semiTransparent);
	}

	public static Appearance resolveStyle(HandleMode mode, String key, String behaviour, boolean assemblyPart,
			String textureKey, Color color, EmbeddedPanel canvas, boolean semiTransparent) {
		return createAppearance(mode, key, behaviour, assemblyPart, textureKey, color, canvas, semiTransparent);
	}

	/** As createAppearance; the colour is used when one is given. */
	public static Appearance pickAppearance(HandleMode mode, String key, String behaviour, boolean assemblyPart,
			String textureKey, Object color, EmbeddedPanel canvas, boolean semiTransparent) {
		return createAppearance(mode, key, behaviour, assemblyPart, textureKey, color instanceof Color ? (Color) color : null,
				canvas, semiTransparent);
	}

	/** The material colour of an item in the state. */
	public static Col3f pickVector(HandleMode mode, boolean assemblyPart, String key, Color color, EmbeddedPanel canvas) {
		return getMaterialColor(status(mode), assemblyPart, key, color, canvas);
	}

	public static Col3f styleColor(HandleMode mode, boolean assemblyPart, String key, Color color, EmbeddedPanel canvas) {
		return pickVector(mode, assemblyPart, key, color, canvas);
	}

	/** The colour of an item's points (as drawn in 2D) in the state. */
	public static Color colorFor(HandleMode mode, String key, Color color, Appearance appearance, EmbeddedPanel canvas) {
		return getPointColor2D(status(mode), key, color, appearance, canvas);
	}

	public static Color pickColor(HandleMode mode, String key, Object color, Appearance appearance, EmbeddedPanel canvas) {
		return colorFor(mode, key, color instanceof Color ? (Color) color : null, appearance, canvas);
	}

	public static Color resolveColor(Enum<?> role, String key, Color color, Appearance appearance, EmbeddedPanel canvas) {
		return getPointColor2D(status(role), key, color, appearance, canvas);
	}

	public static Color resolveAccent(HandleMode mode, String key, Color color, Appearance appearance, EmbeddedPanel canvas) {
		return colorFor(mode, key, color, appearance, canvas);
	}

	/** The panel the canvas is shown in. */
	public RvPanel getContent() {
		return panel();
	}

	public int getId() {
		return id();
	}

	/** The key under which items record their selection in this view. */
	public String getViewKey() {
		return Integer.toString(id());
	}

	public String getTitle() {
		return panel() != null ? panel().getName() : getName();
	}

	public String getTag() {
		return getName();
	}

	public ProjectionMode getViewMode() {
		return projectionMode();
	}

	/** The name of the projection, as the key of the styles drawn for it. */
	public String getViewStyle() {
		return projectionMode().name();
	}

	public boolean isHighlightable() {
		return allowsSelectionColor();
	}

	/** Lays the canvas out again after its size changed. */
	public void relayout() {
		revalidate();
	}

	/** The camera position in the data system of the project (when one is given). */
	public Point3d pointFor(Object project) {
		return getCameraCoordinates(project instanceof IRvProject ? (IRvProject) project : null);
	}

	public Point3d getEyePoint(IRvProject project) {
		return getCameraCoordinates(project);
	}

	public Point2d toScreen(Point3 point) {
		return get3DTo2DPoint(point);
	}

	public Point3d screenToWorld(int x, int y) {
		return get2DTo3DPoint(x, y);
	}

	/** The direction of the ray through the pixel, in the project's data system. */
	public Vector3d directionAt(int x, int y, IRvProject project) {
		return getClickedDirection(x, y, project);
	}

	public Vector3d directionAt(double x, double y, IRvProject project) {
		return getClickedDirection((int) Math.round(x), (int) Math.round(y), project);
	}

	/** Pixels per metre at the position. */
	public double pixelScale(Point3d at, IRvProject project) {
		return getNbPixelsPerMeter(at, project);
	}

	public double getNearClip() {
		return frontClipDistance();
	}

	public double getFarClip() {
		return backClipDistance();
	}

	public Transform3D getTransform() {
		return getLookAt();
	}

	public double getScale() {
		return getParallelProjectionScreenScale();
	}

	/** Looks through the matrix, given in the system of the document's project. */
	public void setTransform(Mat4d lookAt, LayerDocument document, boolean fireEvent) {
		setLookAt(lookAt, document != null ? document.getProject() : null, fireEvent);
	}

	/** The camera frame (camera to data coordinates of the project, common ones without a project). */
	public AxisFrame getCameraMatrix(IRvProject project) {
		Vector3d direction = new Vector3d();
		Point3d eye = new Point3d();
		Vector3d up = new Vector3d();
		getLookAtParameters(direction, eye, up, project);
		return new AxisFrame(algo.primitives.RvFrustum.createFrustumMatrix(eye, up, direction));
	}

	/** The view frustum in the data system of the project; null while the canvas has no size. */
	public PerspectiveFrustum getFrustum(IRvProject project) {
		if (getWidth() == 0 || getHeight() == 0) return null;
		Vector3d direction = new Vector3d();
		Point3d eye = new Point3d();
		Vector3d up = new Vector3d();
		getLookAtParameters(direction, eye, up, project);
		double halfThetaX = .5d * fieldOfView();
		double halfThetaY = Math.atan(Math.tan(halfThetaX) * getHeight() / getWidth());
		return new PerspectiveFrustum(eye, direction, up, halfThetaX, halfThetaY, frontClipDistance(), backClipDistance());
	}

	// Tiles found touching this view's probes, to be loaded (see TileNode.collectVisible)
	private final java.util.Set<TileNode> nodes = java.util.concurrent.ConcurrentHashMap.newKeySet();

	public java.util.Set<TileNode> getNodes() {
		return nodes;
	}

	/** The view the panel shows (the panel itself, which knows the mouse and the projection). */
	public EmbeddedPanel getViewer() {
		return this;
	}

	/** Where the mouse is over the panel; null when it is outside. */
	public java.awt.geom.Point2D getMousePoint() {
		return getMousePosition();
	}

	/** What projects the pixels of the panel into the project's data: the panel itself. */
	public EmbeddedPanel getProjector(IRvProject project) {
		return this;
	}

	/**
	 * The ray through the pixel (x + dx, y + dy) in the project's data: the eye point in eye, the point shown at
	 * the pixel in point, the unit direction in direction and again in along.
	 */
	public void unproject(int x, int y, int dx, int dy, IRvProject project, Point3d eye, Point3d point,
			Vector3d direction, Vector3d along) {
		Point3d e = getEyePoint(project);
		if (e != null) {
			eye.set(e);
		}
		Point3d p = screenToWorld(x + dx, y + dy);
		if (p != null) {
			point.set(p);
		}
		Vector3d d = directionAt(x + dx, y + dy, project);
		if (d != null) {
			d.normalize();
			direction.set(d);
			along.set(d);
		}
	}

	/**
	 * The plane facing the eye: its normal (the direction of the view, through the middle of the panel) in
	 * normal, the eye point in origin and the panel's horizontal direction in right.
	 */
	public void getViewPlane(Vector3d normal, Point3d origin, Vector3d right, IRvProject project) {
		int w = getWidth(), h = getHeight();
		Vector3d n = directionAt(w / 2, h / 2, project);
		if (n != null) {
			n.normalize();
			normal.set(n);
		}
		Point3d e = getEyePoint(project);
		if (e != null) {
			origin.set(e);
		}
		Vector3d r = directionAt(w, h / 2, project);
		if (r != null && n != null) {
			r.sub(n);
			if (r.length() > 0) {
				r.normalize();
			}
			right.set(r);
		}
	}

	/** Whether the canvas shows a perspective or a parallel (orthographic) projection. */
	public ProjectionType getProjectionType() {
		return projectionMode() == ProjectionMode.PERSPECTIVE ? ProjectionType.PERSPECTIVE : ProjectionType.ORTHOGRAPHIC;
	}
}

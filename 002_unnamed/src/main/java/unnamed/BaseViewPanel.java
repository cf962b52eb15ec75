package unnamed;

import java.awt.Cursor;
import java.util.Optional;

import app.appstate.RvAppState;
import io.project.IRvProject;
import pov.StationType;
import tuples.Points;
import tuples.Vectors;
import rv3D.Nullable;
import view.gen.RvPanel;
import view.gen.RvPanelEvent;
import view.gen.RvCanvas3D;

/**
 * Base of the 3D, panoramic and top views: the view panel of view.gen.RvPanel.
 */
public abstract class BaseViewPanel extends RvPanel {

	/** Traces of the view code. */
	public static boolean debug = false;

	/** Whether rendering waits for the screen refresh. */
	public static boolean vsync = true;

	private static final Logger2[] LOGGERS = new Logger2[0];

	protected BaseViewPanel(@Nullable RvAppState appState, boolean withKeyPlan, boolean plugToApplication,
			RvAppState.FrameType frameType) {
		super(appState, withKeyPlan, plugToApplication, frameType);
		this.projectPath = canvas();
		this.lastCustomText = Workspace.current();
	}

	/** A view of the given kind for the settings (the workspace) of the program, in the current app state. */
	protected BaseViewPanel(@Nullable ApplicationState settings, boolean withOverview, boolean plugToApplication, ViewType type) {
		super(RvAppState.getCurrent(), withOverview, plugToApplication, RvAppState.FrameType.valueOf(type.name()));
		this.projectPath = canvas();
		this.lastCustomText = settings instanceof Workspace ? (Workspace) settings : Workspace.current();
	}

	/** The canvas the view draws into, with its scene (as {@link #getCanvas}). */
	protected RvCanvas3D projectPath;

	/** The workspace the view belongs to. */
	protected Workspace lastCustomText;

	/** The kind of image the view shows (planar, spherical ...). */
	protected ItemPath currentView;

	/** The loggers listening to the views; none by default. */
	public static Logger2[] getLoggers() {
		return LOGGERS;
	}

	/** The component the view draws into. */
	public RvCanvas3D cx() {
		return canvas();
	}

	/** The camera of a view, read from its canvas; positions in the frame of a project (null: the common frame). */
	public static class Camera {
		private final RvCanvas3D canvas;

		public Camera(RvCanvas3D canvas) {
			this.canvas = canvas;
		}

		/** Where the eye stands. */
		public Points.Point3d getPosition(IRvProject project) {
			return canvas.getCameraCoordinates(project);
		}

		/** Fills the viewing direction, the eye position and the up vector (each may be null). */
		public void computeFrame(Vectors.Vector3d direction, Points.Point3d eye, Vectors.Vector3d up, IRvProject project) {
			canvas.getLookAtParameters(direction, eye, up, project);
		}

		/** The point one step along the viewing direction from the eye. */
		public Points.Point3d getTarget(IRvProject project) {
			Vectors.Vector3d direction = new Vectors.Vector3d();
			Points.Point3d eye = new Points.Point3d();
			canvas.getLookAtParameters(direction, eye, null, project);
			return new Points.Point3d(eye.x + direction.x, eye.y + direction.y, eye.z + direction.z);
		}

		/** Looks at the whole of what the canvas shows (unless its position is locked). */
		public void reset() {
			canvas.useSuggestedLookAtIfAllowed(true);
		}

		/** The projection of the view, as picks and ratings use it, in the frame of the project. */
		public ViewProjection projectionFor(ProjectInfo2 project) {
			if (canvas instanceof EmbeddedPanel panel) return new ViewProjection(panel, project);
			int w = canvas.getWidth(), h = canvas.getHeight();
			PerspectiveFrustum frustum = null;
			if (w > 0 && h > 0) {
				Vectors.Vector3d direction = new Vectors.Vector3d();
				Points.Point3d eye = new Points.Point3d();
				Vectors.Vector3d up = new Vectors.Vector3d();
				canvas.getLookAtParameters(direction, eye, up, project);
				double halfX = .5d * canvas.fieldOfView();
				frustum = new PerspectiveFrustum(eye, direction, up, halfX, Math.atan(Math.tan(halfX) * h / w),
						canvas.frontClipDistance(), canvas.backClipDistance());
			}
			return new ViewProjection(project, canvas.frontClipDistance(), canvas.backClipDistance(), w, frustum);
		}
	}

	/** The camera of this view, null while it has no canvas. */
	public Camera getCamera() {
		RvCanvas3D canvas = canvas();
		return canvas == null ? null : new Camera(canvas);
	}

	/** The canvas of the view as the 3D panel of this part; null when it is another canvas. */
	public EmbeddedPanel getEmbeddedPanel() {
		RvCanvas3D canvas = canvas();
		return canvas instanceof EmbeddedPanel ? (EmbeddedPanel) canvas : null;
	}

	/** The kind of the view, that of its frame type; null for a frame type that is no view. */
	public ViewType getViewType() {
		RvAppState.FrameType type = frameType();
		for (ViewType v : ViewType.values()) {
			if (type != null && v.name().equals(type.name())) {
				return v;
			}
		}
		return null;
	}

	/** The name the view is shown under: its custom name when it has one, else its name. */
	public String getDisplayName() {
		String custom = customName();
		return custom != null && !custom.isEmpty() ? custom : name();
	}

	/** Draws the view again. */
	public void repaintView() {
		forcePanelToRedraw();
	}

	/** The 3D panel the view draws into, as {@link #getEmbeddedPanel}. */
	public EmbeddedPanel getViewComponent() {
		return getEmbeddedPanel();
	}

	/** The projection of the view's canvas; null while it has none. */
	public ProjectionType getProjection() {
		RvCanvas3D canvas = canvas();
		return canvas == null ? null : ProjectionType.valueOf(canvas.projectionMode().name());
	}

	public void setProjection(ProjectionType type) {
		RvCanvas3D canvas = canvas();
		if (canvas != null && type != null) {
			canvas.setProjectionMode(RvCanvas3D.ProjectionMode.valueOf(type.name()));
		}
	}

	/** Runs the view's work anew: it is drawn again. */
	public void execute() {
		forcePanelToRedraw();
	}

	public void setShown(boolean shown) {
		super.setShown(shown);
	}

	/** The title of the view: its name (the custom name given to it). */
	public String getTitle() {
		return name();
	}

	/** The name the view is listed under (its component name). */
	public String getPanelName() {
		return getName();
	}

	/** Whether the mouse is over the view. */
	public boolean hovered;

	/** The cursors of the views by name. */
	public final CursorMap cursorMap = new CursorMap();

	/** The named cursors, read from the cursor registry of the current workspace. */
	public static class CursorMap {
		/** The cursor named {@code name} (the default one when unknown); empty while no workspace has a registry. */
		public Optional<Cursor> lookup(String name) {
			Workspace workspace = Workspace.current();
			CursorRegistry registry = workspace == null ? null : workspace.getCursorRegistry();
			return registry == null ? Optional.empty() : Optional.ofNullable(registry.findCursor(name).getCursor());
		}
	}

	/** Tells {@code listener} of the events of this view (those of RvPanel.addListener), as bindings of the same type. */
	public void addSelectionListener(SelectionListener listener) {
		addListener(e -> listener.onSelection(new Binding(this, ViewEventType.valueOf(e.getType().name()), e.oldValue, e.newValue)));
	}

	/** The display level named by {@code text} (its name or its index); DEFAULT when none is. */
	public static DetailLevel parseDetailLevel(String text) {
		if (text == null) {
			return DetailLevel.DEFAULT;
		}
		for (DetailLevel level : DetailLevel.values()) {
			if (level.name().equalsIgnoreCase(text.trim()) || String.valueOf(level.getIndex()).equals(text.trim())) {
				return level;
			}
		}
		return DetailLevel.DEFAULT;
	}

	/** The canvas the view draws into. */
	public RvCanvas3D getCanvas() {
		return canvas();
	}

	/** The kind of image the view shows. */
	public ItemPath getView() {
		return currentView;
	}

	/** Whether the view is shown (only a shown view renders). */
	public boolean isOpen() {
		return isShown();
	}

	/** Whether the user may act on the view (its controls are enabled). */
	public boolean isSynchronized() {
		return getAllowUserControls();
	}

	public void setReady(boolean ready) {
		setAllowUserControls(ready);
	}

	/** Allows or forbids picking the scanned points of the view (once its image and depth are loaded in full). */
	public void setComplete(boolean complete) {
		setAllowScannedPointPicking(complete);
	}

	/** Tells the listeners of the view of an event of the type. */
	public void fireEvent(ViewEventType type) {
		dispatchEventWith(RvPanelEvent.EventType.valueOf(type.name()));
	}

	/** Shows or hides the stations of the quality in the view (those of the station type of the same name). */
	public void setQualityAvailable(Quality quality, boolean shown, boolean updateView) {
		setShowPointsOfView(StationType.valueOf(quality.name()), shown, updateView);
	}

	/** What the view shows, per project. */
	private final ViewLayers layers = new ViewLayers(this::repaintView);

	public ViewLayers getLayers() {
		return layers;
	}

	/** Shows the items of the project (as RvPanel.setItemsToDisplayManual), added to those shown or in their place. */
	public void displayObjects(java.util.Set<ProjectItem> items, ProjectInfo2 info, boolean add) {
		getLayers().forSpace(info).setItems(items, add);
		repaintView();
	}

	/** The document the view shows (as a view capture takes it), set by whoever opens it in the view. */
	protected ViewedDocument document;

	public ViewedDocument getDocument() {
		return document;
	}

	public void setDocument(ViewedDocument document) {
		this.document = document;
	}

	/** The items of the context menu of the view where the user points (as RvPanel.getContextualMenuItems); none here. */
	public java.util.List<MenuItem> getPickMenuItems(PointerContext context) {
		return new java.util.ArrayList<>();
	}

	/** What the mouse acts on in the views: the active item of the program's settings (ApplicationState.getActive). */
	public static class DragTracker {
		public ConfigEvent getActive() {
			ApplicationState settings = ApplicationState.getInstance();
			return settings == null ? null : settings.getActive();
		}
	}

	protected final DragTracker dragTracker = new DragTracker();

	/** The end of a mouse action: tells {@link #onRelease} where the mouse was let go. */
	@Override
	protected void resumeMouseReleased() {
		super.resumeMouseReleased();
		AxisLimits limits = new AxisLimits();
		java.awt.geom.Point2D p = mousePosition();
		if (p != null) {
			limits.x = p.getX();
			limits.y = p.getY();
		}
		onRelease(limits);
	}

	/** The mouse was let go at {@code limits} (x, y): the view is drawn again. */
	protected void onRelease(AxisLimits limits) {
		repaintView();
	}

	/** Shows the orientation helper of the mode (as RvCanvas3D.setOrientationHelperType). */
	public void setViewMode(ViewMode mode) {
		canvas().setOrientationHelperType(RvCanvas3D.OrientationHelperType.valueOf(mode.name()));
	}

	/**
	 * Places the shape in this view: its anchor {@code origin} moved to the view's origin and its unit scaled by
	 * {@code scale}, then, when {@code absolute}, put in the common system (as Layer.getBounds); the view is drawn
	 * again. ProjectDocument carries no fill or stroke style, so {@code filled} and {@code stroked} change nothing here.
	 */
	public ProjectDocument render(ProjectDocument shape, boolean absolute, double scale, Points.Point3d origin, boolean filled,
			boolean stroked) {
		tuples.Matrices.Mat4d placement = MatUtil.newMatrix();
		placement.setScale(scale);
		placement.setTranslation(new org.jogamp.vecmath.Vector3d(-scale * origin.x, -scale * origin.y, -scale * origin.z));
		if (absolute) {
			placement = MatUtil.multiply(Filters.getTransform(), placement);
		}
		shape.setTransformMatrix(new tuples.Matrices.Mat4f(placement));
		repaintView();
		return shape;
	}

	/**
	 * Draws an item of the canvas again (only if it is shown there, with onlyIfShown) and moves the camera as the
	 * mode says (001 RvCanvas3D.processSingleModification); for an item the canvas doesn't hold, the camera
	 * alone is moved so.
	 */
	public void focusOn(Object item, app.deitem.RvDEItemEvent.Type change, boolean onlyIfShown, CameraFocusMode mode) {
		settings.RvGraphicalSettings.RedrawMethod method = settings.RvGraphicalSettings.RedrawMethod.valueOf(mode.name());
		if (item instanceof app.deitem.RvDEItem) {
			canvas().processSingleModification((app.deitem.RvDEItem) item, change, onlyIfShown, method);
		} else {
			method.accept(this);
		}
	}

	/** The overview map of this view (as 001 RvPanel.keyplan()), null while it has none. */
	private MapZoomPanel zoomPanel;

	public MapZoomPanel getZoomPanel() {
		return zoomPanel;
	}

	/** Gives this view its overview map, whose view then belongs to this one. */
	public void setZoomPanel(MapZoomPanel zoomPanel) {
		this.zoomPanel = zoomPanel;
		if (zoomPanel != null) {
			zoomPanel.setModel(this);
		}
	}
}

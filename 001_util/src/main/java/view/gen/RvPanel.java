package view.gen;

import algo.IRvElement4D;

import app.appstate.RvAppState;
import app.appstate.RvAppStateAdapter;
import app.appstate.RvSelectionManager;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemListener;
import app.deitem.RvPivot;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructureNode;

import event.RvContextMenuEvent;

import io.project.IRvProject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.geom.Point2D;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JPanel;

import notifications.IRvNotification;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.utils.universe.SimpleUniverse;

import pov.LocImageType;
import pov.PovRepresentation;
import pov.RvLocator;
import pov.StationType;

import properties.IProperty;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import ui.immediate.BasicToolbar;
import ui.immediate.ImmediateModeComponent;

import util.components.popup.IRvMenuItem;
import util.gen.RvBoundingBox;
import util.orga.RvConfigurationManager;
import util.picking.IRvPointQualityFilter;
import util.picking.RvPickPointInfo;

import view.keyplan.RvPanelKeyPlan;
import view.pov.RvPovHistoryPoint;
import view.threed.RvCanvas3DRenderListener;

import tasks.RvPanelFade;

import ui.immediate.InteractionContext;

/**
 * Base of the panels that show the scene on a 3D canvas (3D view, ortho, point of view). It owns the
 * canvas, forwards the mouse to the camera manipulator and the selection, keeps the display
 * options of the panel and tells its listeners of its changes. As a 4D element its matrix is the
 * camera placement.
 */
public abstract class RvPanel extends JPanel implements IRvActionnablePanel, IRvCanvasProvider, IRvElement4D,
	RvDEItemListener, RvAppStateAdapter, InteractionContext, ComponentListener, MouseListener, MouseMotionListener, MouseWheelListener
{
	/** traces of the mouse handling */
	public static boolean mousedebug = false;
	/** mouse actions are queued and merged before being handled */
	public static boolean optimizeMouseActions = true;

	/** How the items of the site are chosen for display */
	public enum DisplayCriteria
	{
		DEFAULT, DISPLAY_NEAREST_LEVELS_WITH_PLANAR_DISTANCE_THRESHOLD, DISPLAY_ATTACHED_SITE_LOCAL_AREAS, DISPLAY_NEAREST_SITE_LOCAL_AREAS;

		public int getIndex()
		{
			return ordinal();
		}
	}

	/** What the mouse wheel changes */
	public enum MouseWheelMove
	{
		CHANGE_CAMERA_POSITION, CHANGE_CAMERA_FIELD_OF_VIEW, CHANGE_SCREEN_SCALE
	}

	/** State of the loading of a station in the panel */
	public static class StationLoadManager
	{
		public volatile boolean bIsBusyLoadingStation;
		public volatile boolean povBranchGroupReady;
		public volatile boolean destinationDepthBufferProcessed;
		public volatile boolean destinationDepthBufferZProcessed;
		public boolean wasLiveEPC;

		/** a new station starts loading in the given representation */
		public synchronized void startLoading(@Nullable PovRepresentation previous)
		{
			bIsBusyLoadingStation = true;
			povBranchGroupReady = false;
			destinationDepthBufferProcessed = false;
			destinationDepthBufferZProcessed = false;
		}
	}

	private static int s_panelCounter = 0;

	protected RvAppState m_appState;
	protected RvCanvas3D m_canvas;
	protected RvAppState.PanelContentMode m_contentMode = RvAppState.PanelContentMode.AUTOMATIC;
	protected final RvAppState.FrameType m_frameType;
	protected RvPanelStateManager m_stateManager = new RvPanelStateManager();
	protected StationLoadManager m_stationLoadMgr = new StationLoadManager();
	protected LocImageType m_imageType = LocImageType.HIGH_RES_COLOR;
	protected String m_acquisitionKey = "";
	protected int m_id;
	protected boolean m_bHasMouse = false;
	protected boolean m_bEnableDisplayPointCloudOctree = true;
	protected MouseWheelMove m_mouseWheelMoveMode = MouseWheelMove.CHANGE_CAMERA_POSITION;
	/** speed and direction of the wheel zoom, negative when inverted */
	public int m_mouseDirectionSpeedZoom = RvPanelActionHelper.MouseDirectionSpeedZoom;
	/** top left corner of the key plan in the panel */
	protected Point keyplanAnchor = new Point(10, 10);
	public DisplayCriteria displayDetailedCriteria = DisplayCriteria.DEFAULT;

	private final boolean m_bPlugToApplication;
	private RvPanelKeyPlan m_keyplan;
	private boolean m_bShowKeyPlan;
	private boolean m_bKeyPlanIconified;
	private RvPanel m_parentPanel;
	private RvPanelLoadInfoImage m_loadInfoPane;
	private ImmediateModeComponent m_imToolBar;
	private NavigationToolbar m_navToolbar;
	private CameraManipulator m_manipulator;
	private CameraManipulator.ManipTypes m_movementType = CameraManipulator.ManipTypes.NONE;
	private final List<RvPanelListener> m_listeners = new CopyOnWriteArrayList<>();
	private final Map<StationType, Boolean> m_showPointsOfView = new EnumMap<>(StationType.class);
	private final RvConfigurationManager m_metadata = new RvConfigurationManager();
	protected final RvCursorManager m_cursorMgr;
	private ExecutorService m_optimizingExecutor;

	private String m_customName;
	private String m_customKey;
	private Color m_customColor;
	private int m_customId = -1;
	private boolean m_bShown = false;
	private boolean m_bBusy = false;
	private boolean m_bShowPointsOfView = true;
	private boolean m_bEnableDisplayPointsOfView = true;
	private boolean m_bAllowItemSelection = false;
	private boolean m_bAllowItemSelectionChange = true;
	private boolean m_bAllowItemEdition = false;
	private boolean m_bAllowScannedPointPicking = false;
	private boolean m_bAdjustCursorOnMouseMove = false;
	private boolean m_bShowCursor3D = false;
	private boolean m_bAutoManageCursor = true;
	private boolean m_bMouseZoomIsInvert = false;
	private boolean m_bHookPOVs = false;
	private boolean m_bAllowUserControls = true;
	private boolean m_bChildPanelFocused = false;
	private volatile boolean m_bMouseButtonDown = false;
	private RvSiteStructureNode m_hookedNode;
	/** goes up to the parent node of the hooked site node, hidden by default */
	protected final JButton m_backButton = new JButton("<");
	private Point m_mousePosition;

	/**
	 * @param appState the application, may be null for a panel outside of it
	 * @param bWithKeyPlan true to show a key plan in the panel
	 * @param bPlugToApplication true when the canvas follows the application changes
	 * @param frameType the kind of panel
	 */
	protected RvPanel(@Nullable RvAppState appState, boolean bWithKeyPlan, boolean bPlugToApplication, RvAppState.FrameType frameType)
	{
		m_appState = appState;
		m_frameType = frameType;
		m_bPlugToApplication = bPlugToApplication;
		m_id = ++s_panelCounter;
		m_customName = frameType + " " + m_id;
		m_customKey = frameType + "_" + m_id;
		setName(m_customName);
		m_cursorMgr = appState != null ? appState.getStandardCursors() : null;
		for (StationType type : getStationTypesToDisplay(true, true, true))
			m_showPointsOfView.put(type, Boolean.TRUE);
		// the configured wheel speed is that of the panels other than the 3D views
		if (appState != null && frameType != RvAppState.FrameType.VIEW3D)
		{
			RvConfigurationManager man = appState.configurationManager();
			if (man != null)
				m_mouseDirectionSpeedZoom = man.getInt("MOUSE ZOOM DIRECTION AND SPEED IN PANEL", m_mouseDirectionSpeedZoom);
		}

		// the canvas registers itself here through setCanvas_DUM
		new RvCanvas3D(appState != null ? appState.getUniverseConfig() : SimpleUniverse.getPreferredConfiguration(), false,
			appState != null ? appState.configurationManager() : null, this);
		// a panel plugged to the application hears its events (stations, cursor 3D...)
		if (bPlugToApplication && appState != null)
			appState.addListener(this);

		m_canvas.addMouseListener(this);
		m_canvas.addMouseMotionListener(this);
		m_canvas.addMouseWheelListener(this);
		m_canvas.addComponentListener(this);
		m_canvas.addRenderListener(this::onRenderPhase);
		new DropTarget(m_canvas, new DropTargetAdapter() {
			@Override
			public void drop(DropTargetDropEvent e)
			{
				processDropInternal(e);
			}
		});

		m_backButton.setVisible(false);
		m_backButton.addActionListener(e -> applyParentSiteLevel());
		add(m_backButton);

		if (bWithKeyPlan && appState != null)
		{
			m_keyplan = new RvPanelKeyPlan(appState, null, this);
			m_keyplan.setParentPanel(this);
			m_bShowKeyPlan = true;
			setKeyPlanDimension(200, 200);
			add(m_keyplan);
		}
	}

	// ---- identity

	@Override
	public RvCanvas3D canvas()
	{
		return m_canvas;
	}

	/** called by the canvas when it is built for this panel */
	public void setCanvas_DUM(RvCanvas3D canvas)
	{
		m_canvas = canvas;
	}

	public RvAppState getAppState()
	{
		return m_appState;
	}

	@Override
	public RvAppState.FrameType frameType()
	{
		return m_frameType;
	}

	public RvAppState.PanelContentMode contentMode()
	{
		return m_contentMode;
	}

	public String customName()
	{
		return m_customName;
	}

	public void setCustomName(String name)
	{
		m_customName = name;
		setName(name);
		if (m_canvas != null)
			m_canvas.applyCustomName();
	}

	public String customKey()
	{
		return m_customKey;
	}

	public void setCustomKey(String key)
	{
		m_customKey = key;
	}

	@Override
	public Color customColor()
	{
		return m_customColor;
	}

	public void setCustomColor(Color color)
	{
		m_customColor = color;
		forcePanelToRedraw();
	}

	public int customId()
	{
		return m_customId;
	}

	public void setCustomId(int id)
	{
		m_customId = id;
	}

	public String acquisitionKey()
	{
		return m_acquisitionKey;
	}

	/** Sets the acquisition key of the displayed point cloud, and redraws it if asked */
	public void setAcquisitionKey(String key, boolean bUpdate)
	{
		m_acquisitionKey = key;
		if (bUpdate)
			updateOctreeItemAndPointCloudDisplayed(false);
	}

	// ---- IRvEntry

	@Override
	public String name()
	{
		return customName();
	}

	@Override
	public long id()
	{
		return m_id;
	}

	@Override
	public String type()
	{
		return String.valueOf(m_frameType);
	}

	@Override
	public Object getMetadata(String name)
	{
		return m_metadata.getConfigurationItem(name);
	}

	@Override
	public void addMetadata(String key, Object data, boolean bOverwrite)
	{
		if (bOverwrite || !m_metadata.containsConfigurationItem(key))
			m_metadata.setConfigurationItem(key, data);
	}

	@Override
	public void removeMetadata(String key, boolean bInformWorld)
	{
		m_metadata.removeConfigurationItem(key);
	}

	@Override
	public void calculateInnerFields()
	{
		forcePanelToRedraw();
	}

	@Override
	public @NotNull Stream<IProperty> getAllPropertiesStream()
	{
		return Stream.empty();
	}

	@Override
	public String contextDependentType()
	{
		return type();
	}

	// ---- camera as a transformable

	/** camera placement (camera to data system) */
	@Override
	public Matrices.Mat4f getTransformationMatrix()
	{
		return new Matrices.Mat4f(m_canvas.getLookAtInCommonSystem());
	}

	@Override
	public void setTransformationMatrix_DUM(Matrices.Mat4f mtx)
	{
		m_canvas.setLookAt(new Matrices.Mat4d(mtx), null, true, true);
	}

	@Override
	public Matrices.Mat4f applyRelativeTransform(Matrices.Mat4d mtx, RvConfigurationManager referenceProperty, boolean isInnerSystem,
		boolean bFireEvent, boolean bLightOperation)
	{
		Matrices.Mat4f newMtx = algo.IRvTransformable.getRelativeTransformForAnimation(mtx, referenceProperty, isInnerSystem);
		if (newMtx != null)
			m_canvas.setLookAt(new Matrices.Mat4d(newMtx), null, !bLightOperation, bFireEvent);
		return getTransformationMatrix();
	}

	@Override
	public Matrices.Mat4f applyAbsoluteTransform(Matrices.Mat4d mtx, RvConfigurationManager referenceProperty, boolean bFireEvent,
		boolean bLightOperation)
	{
		Matrices.Mat4f newMtx = algo.IRvTransformable.getAbsoluteTransformForAnimation(mtx, referenceProperty);
		if (newMtx != null)
			m_canvas.setLookAt(new Matrices.Mat4d(newMtx), null, !bLightOperation, bFireEvent);
		return getTransformationMatrix();
	}

	@Override
	public boolean setCenter_raw(float x, float y, float z, boolean bInformWorld)
	{
		m_canvas.moveTo(new Points.Point3f(x, y, z), null, bInformWorld);
		return true;
	}

	/** center of the camera rotations */
	@Override
	public Points.Point3f getCenter()
	{
		Points.Point3d pivot = m_canvas.getRotationPivot(null);
		return pivot != null ? new Points.Point3f(pivot) : new Points.Point3f(getEyePosition());
	}

	/** position of the camera in the common system */
	public Points.Point3d getEyePosition()
	{
		Points.Point3d eye = new Points.Point3d();
		m_canvas.getLookAtParameters(null, eye, null, null);
		return eye;
	}

	@Override
	public RvPivot getStructurePivot(int i)
	{
		return null;
	}

	@Override
	public RvPivot getUserDefinedPivot(int i)
	{
		return null;
	}

	@Override
	public int nbStructurePivots()
	{
		return 0;
	}

	@Override
	public int nbUserDefinedPivots()
	{
		return 0;
	}

	@Override
	public boolean hasPivots()
	{
		return false;
	}

	@Override
	public void updatePivotWith(int i, @NotNull RvPivot thisPivot)
	{
	}

	@Override
	public boolean setSelectedPivotIndex(int s)
	{
		return false;
	}

	@Override
	public int selectedPivotIndex()
	{
		return -1;
	}

	/** distance from the eye */
	@Override
	public double distanceToSigned_raw(double x, double y, double z)
	{
		Points.Point3d eye = getEyePosition();
		return eye.distance(new Points.Point3d(x, y, z));
	}

	@Override
	public double distanceToApprox_raw(double x, double y, double z)
	{
		return distanceToSigned_raw(x, y, z);
	}

	@Override
	public boolean intersects_raw(RvBoundingBox bb)
	{
		return false;
	}

	@Override
	public RvBoundingBox getBoundingBox()
	{
		return null;
	}

	@Override
	public RvBoundingBox getLocalBoundingBox()
	{
		return null;
	}

	@Override
	public List<Points.Point3d> getUtilSurface(Points.Point3d eye)
	{
		return new ArrayList<>();
	}

	// ---- representation in other panels

	/** true when this panel draws itself (its field of view) in the given panel */
	public boolean shouldBeDisplayedIn(@Nullable RvPanel inThisPanel)
	{
		return inThisPanel != null && inThisPanel != this && isShown();
	}

	/** the representation of this panel in the given panel, null for none */
	public BranchGroup getRepresentation(@Nullable RvPanel p, BranchGroup prevBG)
	{
		return null;
	}

	/** wires the given panel to this one: this canvas draws its representation */
	public void rigEvents(RvPanel p)
	{
		m_canvas.getSceneGraphManager().rigEvents(p);
	}

	public void unRigEvents(RvPanel p)
	{
		m_canvas.getSceneGraphManager().unRigEvents(p);
	}

	public void doScenegraphAction(Consumer<RvScenegraphManagerLight> action)
	{
		action.accept(m_canvas.getSceneGraphManager());
	}

	// ---- listeners

	public void addListener(RvPanelListener listener)
	{
		if (listener != null && !m_listeners.contains(listener))
			m_listeners.add(listener);
	}

	public void removeListener(RvPanelListener listener)
	{
		m_listeners.remove(listener);
	}

	public void dispatchEventWith(RvPanelEvent.EventType type)
	{
		dispatchEvent(new RvPanelEvent(this, type));
	}

	protected void dispatchEvent(RvPanelEvent e)
	{
		for (RvPanelListener l : m_listeners)
			l.panelEventHappened(e);
	}

	/** an item changed: the panel is drawn again */
	@Override
	public void onEventItem(RvDEItemEvent ev)
	{
		forcePanelToRedraw();
	}

	// ---- display state

	public boolean isShown()
	{
		return m_bShown;
	}

	/** Shows or hides the panel: only a shown panel renders */
	public void setShown(boolean value)
	{
		if (m_bShown == value)
			return;
		m_bShown = value;
		m_canvas.setShown(value);
		dispatchEventWith(value ? RvPanelEvent.EventType.EVT_TYPE_OPEN : RvPanelEvent.EventType.EVT_TYPE_CLOSE);
	}

	public boolean isBusy()
	{
		return m_bBusy || m_stateManager.bIsBusy;
	}

	public void setBusy(boolean bBusy)
	{
		m_bBusy = bBusy;
		updateCursor();
	}

	public boolean getAllowUserControls()
	{
		return m_bAllowUserControls;
	}

	public void setAllowUserControls(boolean val)
	{
		m_bAllowUserControls = val;
	}

	public void forcePanelToRedraw()
	{
		m_canvas.repaint();
	}

	/**
	 * Shows the immediate mode toolbar of this panel, created on first use, or hides it when shown.
	 */
	public void toggleIMToolBar()
	{
		if (m_imToolBar == null)
			m_imToolBar = BasicToolbar.create(this);
		m_imToolBar.setVisible(!m_imToolBar.isVisible());
		forcePanelToRedraw();
	}

	public void setVisibleLoadInfoPane(boolean visible)
	{
		if (m_loadInfoPane == null)
		{
			if (!visible)
				return;
			m_loadInfoPane = new RvPanelLoadInfoImage(null);
			add(m_loadInfoPane);
		}
		m_loadInfoPane.setVisible(visible);
	}

	public void setWithDisplayedItemsInfo(boolean val)
	{
		m_canvas.setWithDisplayedItemsInfo(val);
	}

	/** lines shown over the canvas about the panel */
	public List<String> getOverlayInfo(boolean bShort)
	{
		List<String> infos = new ArrayList<>();
		infos.add(customName());
		if (!bShort)
		{
			infos.add(m_canvas.nbDisplayedItems() + " items");
			infos.add(m_canvas.nbDisplayedPoints3D() + " points");
		}
		return infos;
	}

	public boolean drawMouseDistanceInfo()
	{
		return m_bShowCursor3D && isValidMousePosition();
	}

	public boolean getShowPointIntensity()
	{
		return false;
	}

	/** true when this panel lets its items change the given appearance attribute */
	public boolean allowAppearanceAttribute(String attribName)
	{
		return true;
	}

	/** the vertical of the scene, Y as for the canvas without a panel */
	public Vectors.Vector3d defaultVerticalAxis()
	{
		return new Vectors.Vector3d(0.0, 1.0, 0.0);
	}

	/** called by the canvas before and after each frame: true to keep rendering */
	protected boolean onRenderPhase(RvCanvas3DRenderListener.Phases phase)
	{
		return false;
	}

	public ExecutorService getOptimizingExecutor()
	{
		if (m_optimizingExecutor == null)
			m_optimizingExecutor = Executors.newSingleThreadExecutor(r -> {
				Thread t = new Thread(r, "optimizing " + customName());
				t.setDaemon(true);
				return t;
			});
		return m_optimizingExecutor;
	}

	public void pauseRenderingOptimization()
	{
	}

	/** the view stops moving: the display is refined */
	public void optimizeRendering()
	{
		updatePointCloudDisplayed();
	}

	public void acknowledgeSettingsChange(boolean andReload)
	{
		if (andReload)
			updateOctreeItemAndPointCloudDisplayed(false);
		forcePanelToRedraw();
	}

	public void acknowledgeItemSelectionChange()
	{
		forcePanelToRedraw();
	}

	/** the panel is closed: its tasks stop */
	public void processClosureOperations()
	{
		setShown(false);
		if (m_bPlugToApplication && m_appState != null)
			m_appState.removeListener(this);
		if (m_manipulator != null)
			m_manipulator.stop();
		if (m_optimizingExecutor != null)
			m_optimizingExecutor.shutdownNow();
		m_listeners.clear();
	}

	// ---- key plan

	public RvPanelKeyPlan keyplan()
	{
		return m_keyplan;
	}

	public void setShowKeyPlan(boolean val)
	{
		m_bShowKeyPlan = val;
		if (m_keyplan != null)
			m_keyplan.setVisible(val && !m_bKeyPlanIconified);
	}

	public void setKeyPlanIconified(boolean val)
	{
		m_bKeyPlanIconified = val;
		setShowKeyPlan(m_bShowKeyPlan);
	}

	public void setKeyPlanDimension(int width, int height)
	{
		if (m_keyplan != null)
			m_keyplan.setBounds(keyplanAnchor.x, keyplanAnchor.y, width, height);
	}

	/** the panel this one is embedded in (key plan), or null */
	public RvPanel parentPanel()
	{
		return m_parentPanel;
	}

	public void setParentPanel(RvPanel panel)
	{
		m_parentPanel = panel;
	}

	public RvSiteStructureNode getHookedNode()
	{
		return m_hookedNode;
	}

	public void hookToNode_DUM(RvSiteStructureNode node)
	{
		m_hookedNode = node;
	}

	private void applyParentSiteLevel()
	{
		if (m_appState == null || m_hookedNode == null || !(m_hookedNode.getParent() instanceof RvSiteStructureNode parent))
			return;
		RvConfigurationManager mgr = new RvConfigurationManager();
		mgr.setConfigurationItem("PANEL", this);
		mgr.setConfigurationItem("NODE", parent);
		m_appState.processChangeInApplication(RvAppState.OperationType.APPLY_NODE_IN_SITE_LEVEL_COMPONENT, mgr);
	}

	public boolean isHookPOVs()
	{
		return m_bHookPOVs;
	}

	// ---- navigation

	/** items of the navigation toolbar of this kind of panel */
	protected List<NavigationToolbar.NavigationItem> defaultNavigationToolbarItems()
	{
		return new ArrayList<>();
	}

	public void initializeNavigationToolbar(NavigationToolbar.VerticalPosition vertPos)
	{
		if (m_navToolbar != null)
			m_navToolbar.setVisible(false);
		m_navToolbar = NavigationToolbar.create(this, defaultNavigationToolbarItems(), vertPos);
		m_navToolbar.setVisible(true);
	}

	public void setMovementType(CameraManipulator.ManipTypes type)
	{
		if (m_manipulator != null)
			m_manipulator.stop();
		m_movementType = type;
		m_manipulator = CameraManipulator.initialize(this, type);
	}

	public void setMoveType(CameraManipulator.ManipTypes type)
	{
		setMovementType(type);
	}

	public void setMouseWheelMoveMode(MouseWheelMove mode)
	{
		m_mouseWheelMoveMode = mode;
	}

	public void setMouseZoomIsInvert(boolean invert)
	{
		m_bMouseZoomIsInvert = invert;
	}

	@Override
	public RvCanvas3D.ProjectionMode projectionMode()
	{
		return m_canvas.projectionMode();
	}

	@Override
	public void setProjectionMode(RvCanvas3D.ProjectionMode projectionmode)
	{
		m_canvas.setProjectionMode(projectionmode);
		dispatchEventWith(RvPanelEvent.EventType.EVT_TYPE_FOV_CHANGE);
	}

	@Override
	public void resetCameraPosition()
	{
		m_canvas.autoAdjustLookAt();
	}

	/** looks at the displayed content from the given direction */
	public void resetView(CanvasMovements move)
	{
		Matrices.Mat4d current = m_canvas.getLookAtInCommonSystem();
		if (move.isRelative())
		{
			// turn around the vertical axis of the panel, about the rotation center
			Matrices.Mat4d rot = util.geom.RvMatrixTransformation.createIdentityMatrix();
			rot.set(new org.jogamp.vecmath.AxisAngle4d(defaultVerticalAxis(), Math.toRadians(move.getAngle())));
			Points.Point3d center = new Points.Point3d(getCenter());
			Matrices.Mat4d mtx = util.geom.RvMatrixTransformation.createIdentityMatrix();
			mtx.setTranslation(center.toVector3d());
			mtx.mul(rot);
			Matrices.Mat4d back = util.geom.RvMatrixTransformation.createIdentityMatrix();
			back.setTranslation(new Vectors.Vector3d(-center.x, -center.y, -center.z));
			mtx.mul(back);
			mtx.mul(current);
			m_canvas.setLookAt(mtx, null, true, true);
			return;
		}
		RvBoundingBox bb = m_canvas.getSceneGraphManager().getCurrentDisplayedItemsBB(true, true);
		if (bb == null || !bb.isValid())
			return;
		Matrices.Mat4d mtx = new Matrices.Mat4d(move.getMatrix(current));
		Points.Point3d eye = move.getEyePosition(bb, mtx);
		if (eye == null)
			return;
		mtx.setTranslation(eye.toVector3d());
		m_canvas.setLookAt(mtx, null, true, true);
	}

	/** the camera matrix after the given move, null if this panel cannot move or its position is locked */
	public Matrices.Mat4d move(CameraManipulator.MoveActionType moveType)
	{
		if (!canCurrentlyMoveByMouse() || m_canvas.lockPosition())
			return null;
		Matrices.Mat4d mtx = m_canvas.getLookAtInCommonSystem();
		double step = m_canvas.distVisee() * 0.05;
		Vectors.Vector3d v;
		switch (moveType)
		{
			case MOVE_RIGHT: v = new Vectors.Vector3d(step, 0, 0); break;
			case MOVE_LEFT: v = new Vectors.Vector3d(-step, 0, 0); break;
			case MOVE_UP: v = new Vectors.Vector3d(0, step, 0); break;
			case MOVE_DOWN: v = new Vectors.Vector3d(0, -step, 0); break;
			case MOVE_FORWARD: v = new Vectors.Vector3d(0, 0, -step); break;
			default: v = new Vectors.Vector3d(0, 0, step); break;
		}
		mtx.transform(v);
		Vectors.Vector3d t = new Vectors.Vector3d();
		mtx.get(t);
		t.add(v);
		mtx.setTranslation(t);
		return mtx;
	}

	public void lookNorth()
	{
		resetView(CanvasMovements.FRONT);
	}

	/** turns the camera toward the point, closer to it if asked */
	protected void rotateToLookAt(Points.Point3d pointInSight, @Nullable RvDEElement elementToFocus, boolean doZoom)
	{
		if (pointInSight == null)
			return;
		Points.Point3d eye = getEyePosition();
		if (doZoom)
		{
			Points.Point3d closer = new Points.Point3d();
			closer.interpolate(eye, pointInSight, 0.5);
			eye = closer;
		}
		m_canvas.setLookAt(eye, null, pointInSight, null, true, true);
		dispatchEventWith(RvPanelEvent.EventType.EVT_TYPE_ORIENT_CHANGE);
	}

	/** brings the element into the view */
	public void focusItemOrPoint(RvDEElement element)
	{
		if (element != null)
			m_canvas.tryToFitInFOV(element);
	}

	public double fovIncrementScaleFactor()
	{
		return 1.0 + Math.abs(m_mouseDirectionSpeedZoom) / 50.0;
	}

	/** ratio of the screen scale for one zoom step */
	public double computeScaleZoomValue(double zoomStep)
	{
		return Math.pow(fovIncrementScaleFactor(), zoomStep);
	}

	public boolean canCurrentlyMoveByMouse()
	{
		return m_bAllowUserControls;
	}

	// ---- mouse

	@Override
	public void setCursor(String name)
	{
		if (m_cursorMgr != null)
			m_canvas.setCursor(name, m_cursorMgr);
	}

	@Override
	public void setCursor(Cursor cursor)
	{
		super.setCursor(cursor);
		if (m_canvas != null)
			m_canvas.setCursor(cursor);
	}

	public RvCursorManager getCursorMgr()
	{
		return m_cursorMgr;
	}

	public void setAutoManageCursor(boolean val)
	{
		m_bAutoManageCursor = val;
	}

	/** puts back the cursor of the current situation */
	public void updateCursor()
	{
		if (!m_bAutoManageCursor)
			return;
		setCursor(isBusy() ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : Cursor.getDefaultCursor());
	}

	public void setAdjustCursorOnMouseMove(boolean val)
	{
		m_bAdjustCursorOnMouseMove = val;
	}

	public void setShowCursor3D(boolean val)
	{
		m_bShowCursor3D = val;
		m_canvas.setDrawCustomCursor(val);
	}

	public RvPanelStateManager getStateManager()
	{
		return m_stateManager;
	}

	@Override
	public Point2D mousePosition()
	{
		Point p = m_mousePosition;
		return p != null ? new Point2D.Double(p.x, p.y) : null;
	}

	@Override
	public boolean isMouseDown()
	{
		return m_stateManager.mousePositionWhenDragBegan != null;
	}

	public boolean isValidMousePosition()
	{
		return m_bHasMouse && m_mousePosition != null;
	}

	/**
	 * flags of what the canvas draws for the mouse: 1 the picking rings under a cursor that follows
	 * the picked points, 16 the rotation pivot while dragging in a 3D view
	 */
	public long getActionsToPerformFlag()
	{
		long flag = 0;
		if (m_bAdjustCursorOnMouseMove)
			flag |= 1L;
		if (m_frameType == RvAppState.FrameType.VIEW3D)
			flag |= 16L;
		return flag;
	}

	/** true once the mouse has moved far enough from where it was pressed to start a drag */
	public boolean isThresholdedForDrag(RvPanelActionHelper.RvPanelMouseEvent me, double x, double y)
	{
		double dx = me.mouseX - x, dy = me.mouseY - y;
		return dx * dx + dy * dy > 9;
	}

	public CameraManipulator.NavAction getMouseDraggedMoveMode()
	{
		return CameraManipulator.NavAction.ROTATE;
	}

	protected CameraManipulator.NavAction getMouseDraggedMoveMode(RvPanelActionHelper.RvPanelMouseEvent me)
	{
		if (me == null)
			return null;
		return me.isRMBInvolved() || me.isShiftDown ? CameraManipulator.NavAction.TRANSLATE : getMouseDraggedMoveMode();
	}

	public void setAllowItemSelection(boolean val)
	{
		m_bAllowItemSelection = val;
	}

	public void setAllowItemSelectionChange(boolean val)
	{
		m_bAllowItemSelectionChange = val;
	}

	public void setAllowItemEdition(boolean val)
	{
		m_bAllowItemEdition = val;
		m_stateManager.allowItemEdition = val;
	}

	public boolean allowScannedPointPicking()
	{
		return m_bAllowScannedPointPicking;
	}

	public void setAllowScannedPointPicking(boolean val)
	{
		m_bAllowScannedPointPicking = val;
	}

	/** the point of the cloud under the given pixel */
	public RvPickPointInfo getHoveredPointOfTheCloud(int pixelPosX, int pixelPosY, IRvPointQualityFilter filterpointquality,
		boolean bReallyNeedAPoint, boolean bFilteredWithMask, int mask, boolean bOnlyLoadedNode)
	{
		Points.Point2d mouse = new Points.Point2d(pixelPosX, pixelPosY);
		// a cone of picking in perspective, a cylinder in parallel projection
		int shape = projectionMode() == RvCanvas3D.ProjectionMode.ORTHOGRAPHIC ? util.picking.RvUtilPicking.pointCloudPickingShapeCylinder
			: util.picking.RvUtilPicking.pointCloudPickingShapeCone;
		return m_canvas.getHoveredPointOfTheCloud(new RvPickRayParam(m_canvas, mouse, mouse, null), shape, bFilteredWithMask, mask, bOnlyLoadedNode);
	}

	@Override
	public void handleRvMouseEvent(RvPanelActionHelper.RvPanelMouseEvent me)
	{
		// a release is acknowledged first, then goes to consumeDown as every event, which ends the drag
		if (me.eventType == RvPanelActionHelper.RvPanelMouseEvent.Type.MOUSE_RELEASED)
		{
			if (m_manipulator != null)
				m_manipulator.acknowledgeUp(me);
		}
		if (m_manipulator != null && m_manipulator.consumeDown(me))
			return;

		switch (me.eventType)
		{
			case MOUSE_PRESSED:
				m_stateManager.mousePositionWhenDragBegan = new int[] { me.mouseX, me.mouseY };
				m_stateManager.selectedItemBeforeMousePressed = RvSelectionManager.getSelectedItem();
				dispatchEventWith(RvPanelEvent.EventType.EVT_TYPE_MOUSE_PRESSED);
				break;
			case MOUSE_MOVED:
				if (m_bAdjustCursorOnMouseMove && !isBusy())
				{
					util.picking.RvPickingManager pick = RvPanelActionHelper.getPickedStructurePoint(me.mouseX, me.mouseY,
						RvSelectionManager.getSelectedItem(), m_appState, m_canvas, m_bAllowScannedPointPicking, false,
						m_canvas.pickTolerance(RvCanvas3D.PickToleranceType.PICK_PRECISE), false);
					if (pick != null)
						RvPanelActionHelper.manageHoverBehavior(me.mouseX, me.mouseY, m_appState, m_canvas, m_stateManager,
							isEnabledShowPointsOfView(), true, pick);
				}
				dispatchEventWith(RvPanelEvent.EventType.EVT_TYPE_MOUSEPOS_CHANGE);
				break;
			case MOUSE_WHEEL_MOVED:
				handleWheel(me.mouseWheelUnitsToScroll);
				break;
			case MOUSE_CLICKED:
				if (me.mouseEvent != null && me.isRMBInvolved())
					handleRightButtonClicked(me);
				else if (m_stateManager.highlightedPovItem != null && isEnabledShowPointsOfView())
					moveToHighlightedLocator(me.isControlDown);
				else if (m_bAllowItemSelection && m_bAllowItemSelectionChange)
					RvPanelActionHelper.selectItemHoveredElement(m_appState, me.mouseX, me.mouseY, m_canvas, m_stateManager);
				break;
			case MOUSE_DOUBLE_CLICKED:
				break;
			case MOUSE_RELEASED:
				resumeMouseReleased();
				dispatchEventWith(RvPanelEvent.EventType.EVT_TYPE_MOUSE_RELEASED);
				break;
			default:
				break;
		}
	}

	private void handleWheel(int units)
	{
		if (units == 0 || !canCurrentlyMoveByMouse())
			return;
		int sign = (m_bMouseZoomIsInvert ? -1 : 1) * (m_mouseDirectionSpeedZoom < 0 ? -1 : 1);
		double steps = units * sign;
		switch (m_mouseWheelMoveMode)
		{
			case CHANGE_CAMERA_FIELD_OF_VIEW:
			{
				double fov = m_canvas.fieldOfView() * Math.pow(fovIncrementScaleFactor(), steps);
				fov = Math.max(m_canvas.fieldOfViewMin(), Math.min(m_canvas.fieldOfViewMax(), fov));
				m_canvas.setFieldOfView(fov);
				break;
			}
			case CHANGE_SCREEN_SCALE:
			{
				double factor = computeScaleZoomValue(Math.abs(steps));
				double scale = m_canvas.getParallelProjectionScreenScale();
				m_canvas.setParallelProjectionScreenScale(steps > 0 ? scale / factor : scale * factor);
				break;
			}
			default:
			{
				// the camera goes along its direction, backward for positive steps
				Vectors.Vector3d dir = new Vectors.Vector3d();
				Points.Point3d eye = new Points.Point3d();
				m_canvas.getLookAtParameters(dir, eye, null, null);
				dir.normalize();
				Vectors.Vector3d step = new Vectors.Vector3d(dir);
				step.scale(-steps * m_canvas.distVisee() * 0.1);
				eye.add(step);
				Points.Point3d sight = new Points.Point3d(eye);
				sight.add(dir);
				m_canvas.setLookAt(eye, null, sight, null, true, true);
				break;
			}
		}
		forcePanelToRedraw();
	}

	/** the context menu of the panel at the mouse position */
	protected void handleRightButtonClicked(RvPanelActionHelper.RvPanelMouseEvent me)
	{
		new RvContextMenuEvent(m_canvas, this, me.mouseX, me.mouseY).showPopupMenu();
	}

	/** end of a mouse action in the panel */
	protected void resumeMouseReleased()
	{
		m_stateManager.mousePositionWhenDragBegan = null;
		updateCursor();
	}

	/** @return whether a mouse button is down in the view, as its last event on the event thread tells */
	public boolean isMouseButtonDown()
	{
		return m_bMouseButtonDown;
	}

	private void push(MouseEvent e, RvPanelActionHelper.RvPanelMouseEvent.Type type)
	{
		m_bMouseButtonDown = (e.getModifiersEx() & (InputEvent.BUTTON1_DOWN_MASK | InputEvent.BUTTON2_DOWN_MASK | InputEvent.BUTTON3_DOWN_MASK)) != 0;
		RvPanelActionHelper.RvPanelMouseEvent me = new RvPanelActionHelper.RvPanelMouseEvent(e);
		me.eventType = type;
		me.sourcePanel = this;
		me.state = m_stateManager;
		if (e instanceof MouseWheelEvent we)
		{
			me.mouseWheelScrollType = we.getScrollType();
			me.mouseWheelUnitsToScroll = we.getWheelRotation();
		}
		if (optimizeMouseActions)
			RvPanelActionHelper.pushEvent(me, e);
		else
			handleRvMouseEvent(me);
	}

	@Override
	public void mouseClicked(MouseEvent e)
	{
		push(e, e.getClickCount() == 2 ? RvPanelActionHelper.RvPanelMouseEvent.Type.MOUSE_DOUBLE_CLICKED
			: RvPanelActionHelper.RvPanelMouseEvent.Type.MOUSE_CLICKED);
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
		push(e, RvPanelActionHelper.RvPanelMouseEvent.Type.MOUSE_PRESSED);
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		push(e, RvPanelActionHelper.RvPanelMouseEvent.Type.MOUSE_RELEASED);
	}

	@Override
	public void mouseEntered(MouseEvent e)
	{
		m_bHasMouse = true;
		m_mousePosition = e.getPoint();
		dispatchEventWith(RvPanelEvent.EventType.EVT_TYPE_MOUSE_ENTER);
	}

	@Override
	public void mouseExited(MouseEvent e)
	{
		m_bHasMouse = false;
		m_mousePosition = null;
		dispatchEventWith(RvPanelEvent.EventType.EVT_TYPE_MOUSE_LEAVE);
	}

	@Override
	public void mouseDragged(MouseEvent e)
	{
		m_mousePosition = e.getPoint();
		push(e, RvPanelActionHelper.RvPanelMouseEvent.Type.MOUSE_DRAGGED);
	}

	@Override
	public void mouseMoved(MouseEvent e)
	{
		m_mousePosition = e.getPoint();
		push(e, RvPanelActionHelper.RvPanelMouseEvent.Type.MOUSE_MOVED);
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e)
	{
		push(e, RvPanelActionHelper.RvPanelMouseEvent.Type.MOUSE_WHEEL_MOVED);
	}

	@Override
	public void addNotify()
	{
		super.addNotify();
		// AWT stacks each new heavyweight over those made before it, unless a heavyweight sibling is
		// ordered above it: the key plan's map (a canvas in the lightweight key plan) is added again,
		// after the panel's canvas is made, so that it shows over it
		if (m_keyplan != null)
			m_keyplan.add(m_keyplan.siteLevelPanel(), BorderLayout.CENTER);
	}

	@Override
	public void componentResized(ComponentEvent e)
	{
		// the key plan shows once the panel is laid out at 500 pixels or more each way
		if (m_keyplan != null)
			m_keyplan.setVisible(m_bShowKeyPlan && !m_bKeyPlanIconified && getWidth() >= 500 && getHeight() >= 500);
		// the view's frustum follows the canvas size (none at 0x0, as a view restored at the start
		// is shown before the main window is laid out): what is displayed is chosen again
		updateOctreeItemAndPointCloudDisplayed(false);
		forcePanelToRedraw();
	}

	@Override
	public void componentMoved(ComponentEvent e)
	{
	}

	@Override
	public void componentShown(ComponentEvent e)
	{
	}

	@Override
	public void componentHidden(ComponentEvent e)
	{
	}

	/** hides the tooltip shown at this screen position, true if one was hidden */
	public static boolean hideTipPopUp(float x, float y)
	{
		if (!Popups.Tooltip.isShowing())
			return false;
		Point origin = Popups.Tooltip.getLocationOnScreen();
		if (Popups.Tooltip.contains(Math.round(x - origin.x), Math.round(y - origin.y)))
			return false;
		Popups.Tooltip.setVisible(false);
		return true;
	}

	// ---- drop

	/** files or items dropped on the canvas */
	protected boolean processDropInternal(DropTargetDropEvent e)
	{
		e.rejectDrop();
		return false;
	}

	protected boolean processDroppedFiles(DropTargetDropEvent e, List<File> vFiles, @NotNull IRvNotification notif)
	{
		return false;
	}

	// ---- contextual menu

	@Override
	public Collection<IRvMenuItem> getContextualMenuItems(@NotNull RvContextMenuEvent e)
	{
		return new ArrayList<>();
	}

	// ---- content

	public boolean isCurrentlyDisplayed(RvDEElement element)
	{
		return m_canvas.isCurrentlyDisplayed(element);
	}

	public void setItemsToDisplayManual(@NotNull java.util.Set<RvDEItem> items, IRvProject project, boolean bAddToCurrentlyDisplayedItems)
	{
		m_canvas.setItemsToDisplayManual(items, project, bAddToCurrentlyDisplayedItems);
	}

	/**
	 * Copies the template group into the default group, scaled to meters, with its pivot on the
	 * scene point under the mouse. A model whose vertical is not Y (the scene's) is turned as the
	 * real coordinates are to the scene ones: (x, y, z) to (-x, z, y).
	 * @return the copy, null without a point under the mouse or when the copy fails
	 */
	public app.deitem.RvDEItemGroup cloneAndTranslateAtMousePosition(app.deitem.RvDEItemGroup templateGroup, boolean bVerticalY,
		double scaleToMeters, Points.Point3d groupPivot, boolean bAllowTexture, boolean bAssemble)
	{
		Point mouse = m_mousePosition;
		app.deitem.RvDEItemGroup dest = RvSelectionManager.getDefaultGroup();
		if (templateGroup == null || dest == null || mouse == null)
			return null;
		Points.Point3d target = m_canvas.getMousePointAt(mouse.x, mouse.y, getProjectRelatedToCurrentDisplay());
		if (target == null)
			return null;
		io.rv3d.RvIoBinaryRV3D.DrawParams drawParams = new io.rv3d.RvIoBinaryRV3D.DrawParams();
		drawParams.fireEvents = false;
		byte[] bytes = io.rv3d.RvIoBinaryRV3D.getBufferBinaryRV3D(templateGroup, true, true, true);
		app.deitem.RvDEItemGroup copy = io.rv3d.RvIoBinaryRV3D.addToDEBufferBinaryRV3D(bytes, dest, templateGroup.color(), bAllowTexture,
			null, null, false, drawParams, templateGroup.name(), null);
		if (copy == null)
			return null;
		// pivot to the origin, scale, vertical to Y, then onto the target
		Matrices.Mat4d move = util.geom.RvMatrixTransformation.createIdentityMatrix();
		move.setTranslation(new Vectors.Vector3d(target.x, target.y, target.z));
		if (!bVerticalY)
			move.mul(new Matrices.Mat4d(new double[] { -1, 0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 1 }));
		Matrices.Mat4d scale = util.geom.RvMatrixTransformation.createIdentityMatrix();
		scale.setScale(scaleToMeters);
		move.mul(scale);
		Matrices.Mat4d toOrigin = util.geom.RvMatrixTransformation.createIdentityMatrix();
		Points.Point3d pivot = groupPivot != null ? groupPivot : new Points.Point3d();
		toOrigin.setTranslation(new Vectors.Vector3d(-pivot.x, -pivot.y, -pivot.z));
		move.mul(toOrigin);
		copy.applyRelativeTransform(move, null, false, true, false);
		copy.assemble(bAssemble, true);
		return copy;
	}

	/** the project of the displayed content */
	protected RvProject getProjectRelatedToCurrentDisplay()
	{
		return RvSelectionManager.getActiveProject();
	}

	public void loadGroupStructure(@Nullable RvProject project)
	{
		forProjects(project, p -> m_canvas.getSceneGraphManager().addOrUpdateProject(p, true, false, getStationTypesToDisplay()));
	}

	public void unloadGroupStructure(@Nullable RvProject project)
	{
		forProjects(project, p -> m_canvas.getSceneGraphManager().removeGroupStructure(p));
	}

	/** (re)loads the stations of the project, or of all projects for null */
	public void loadStations(@Nullable RvProject project)
	{
		List<StationType> types = getStationTypesToDisplay();
		forProjects(project, p -> {
			m_canvas.unloadStations(p, List.of(StationType.values()));
			if (!types.isEmpty())
				m_canvas.loadStations(p, types);
		});
	}

	public void unloadStations(@Nullable RvProject project)
	{
		forProjects(project, p -> m_canvas.unloadStations(p, List.of(StationType.values())));
	}

	public void updateStationDisplay()
	{
		m_canvas.updateStationDisplay(getStationTypesToDisplay());
	}

	private void forProjects(@Nullable RvProject project, Consumer<RvProject> action)
	{
		if (project != null)
		{
			action.accept(project);
			return;
		}
		if (RvProjectManager.getCurrent() == null)
			return;
		for (IRvProject p : RvProjectManager.getCurrent().getProjects())
			if (p instanceof RvProject rp)
				action.accept(rp);
	}

	public boolean isEnabledShowPointsOfView()
	{
		return m_bShowPointsOfView;
	}

	public void setShowPointsOfViewEnabled(boolean value, boolean bUpdatePanel)
	{
		m_bShowPointsOfView = value;
		if (bUpdatePanel)
			loadStations(null);
	}

	public boolean displayPointsOfViewIsEnabled()
	{
		return m_bEnableDisplayPointsOfView;
	}

	public void setEnableDisplayPointsOfView(boolean val)
	{
		m_bEnableDisplayPointsOfView = val;
	}

	public void setShowPointsOfView(StationType type, boolean val, boolean bUpdatePanel)
	{
		m_showPointsOfView.put(type, val);
		if (bUpdatePanel)
			updateStationDisplay();
	}

	/** the station types shown in this panel, none when the stations are hidden */
	public List<StationType> getStationTypesToDisplay()
	{
		List<StationType> types = new ArrayList<>();
		if (!m_bShowPointsOfView || !m_bEnableDisplayPointsOfView)
			return types;
		m_showPointsOfView.forEach((type, shown) -> {
			if (shown)
				types.add(type);
		});
		return types;
	}

	/** the station types to show for the given switches: all stations, scans, UHD panoramas */
	public static List<StationType> getStationTypesToDisplay(boolean bShowStations, boolean bShowScan, boolean bShowUHD)
	{
		List<StationType> types = new ArrayList<>();
		if (!bShowStations)
			return types;
		types.add(StationType.PANO);
		if (bShowScan)
			types.add(StationType.SCAN);
		if (bShowUHD)
			types.add(StationType.UHD);
		if (bShowScan || bShowUHD)
			types.add(StationType.SCANUHD);
		return types;
	}

	public static DisplayCriteria getDisplayCriteria(String s)
	{
		if (s == null)
			return DisplayCriteria.DEFAULT;
		for (DisplayCriteria c : DisplayCriteria.values())
			if (c.name().equalsIgnoreCase(s.trim()) || String.valueOf(c.getIndex()).equals(s.trim()))
				return c;
		return DisplayCriteria.DEFAULT;
	}

	// ---- point clouds

	public boolean enableDisplayPointCloudOctree()
	{
		return m_bEnableDisplayPointCloudOctree;
	}

	public void setEnableDisplayPointCloudOctree(boolean val)
	{
		m_bEnableDisplayPointCloudOctree = val;
		updateOctreeItemAndPointCloudDisplayed(false);
	}

	public void doDisplayMainCampaignPointClouds(List<IRvProject> projects, boolean bDisplay)
	{
		if (projects == null)
			return;
		for (IRvProject p : projects)
			m_canvas.getSceneGraphManager().doDisplayMainCampaignPointCloud(p, bDisplay);
		forcePanelToRedraw();
	}

	public void doDisplayMainCampaignPointClouds(Boolean bDisplay)
	{
		if (RvProjectManager.getCurrent() != null)
			doDisplayMainCampaignPointClouds(RvProjectManager.getCurrent().getProjects(), bDisplay);
	}

	public boolean isSomeMainCampaignPointCloudsDisplayed()
	{
		return m_canvas.getSceneGraphManager().isSomeMainCampaignPointCloudsDisplayed();
	}

	public boolean isMainCampaignPointCloudDisplayedIfExists(IRvProject project)
	{
		return m_canvas.getSceneGraphManager().isMainCampaignPointCloudDisplayedIfExists(project);
	}

	public void onOctreeContextsChanged()
	{
		m_canvas.getSceneGraphManager().onOctreeContextsChanged();
	}

	public void plugToPointCloudOctree(octree.RvPointCloudOctree octree)
	{
		m_canvas.getSceneGraphManager().plugToPointCloudOctree(octree);
	}

	/** deepest octree level walked for the display of the point clouds */
	public void setOctreeLimitDepth(int depth)
	{
		octree.OctreeTask task = m_canvas.getSceneGraphManager().getOctreeTask();
		if (task != null)
			task.setLimitDepth(depth);
	}

	public void setNbPointsMaxAllowed(int nbPointsMaxAllowed)
	{
		m_canvas.getSceneGraphManager().acknowledgeNbPointsMaxAllowedForOctrees(nbPointsMaxAllowed);
	}

	public void onNbTrianglesMaxAllowedModified()
	{
		m_canvas.onNbTrianglesMaxAllowedModified();
	}

	public void onItemDisplayPixelThresholdModified()
	{
		m_canvas.onItemDisplayPixelThresholdModified();
	}

	public void updateOctreeItemAndPointCloudDisplayed(boolean bAdjustLookAt)
	{
		m_canvas.getSceneGraphManager().updateItemsAndOctreeNodesDisplayed(bAdjustLookAt);
	}

	public boolean updatePointCloudDisplayed()
	{
		return m_canvas.updatePointCloudDisplayed();
	}

	public void ensureApplyQualityOnDisplayedPointCloud(boolean bAskForQuality, boolean bFireEvent)
	{
		updateOctreeItemAndPointCloudDisplayed(false);
		if (bFireEvent)
			dispatchEventWith(RvPanelEvent.EventType.EVT_TYPE_CALC_OK);
	}

	// ---- stations and images (point of view)

	public RvLocator locator()
	{
		return m_canvas.getPointOfView() != null ? m_canvas.getPointOfView().usedLocator() : null;
	}

	public LocImageType imageType()
	{
		return m_imageType;
	}

	protected void setImageType(LocImageType photoType, boolean bForce, boolean bLight)
	{
		m_imageType = photoType;
	}

	public void setImageType(LocImageType photoType)
	{
		setImageType(photoType, false, false);
	}

	public void refreshImageType(boolean bForce, boolean bLight)
	{
		setImageType(m_imageType, bForce, bLight);
	}

	/** true when the image shown is the UHD one (multi-resolution tiles) */
	public boolean isHighReso()
	{
		return m_imageType != null && m_imageType.getCanvasDim() == util.picking.CanvasDimensions.MIPMAP_MULTI;
	}

	public boolean getMipMappingMode()
	{
		return false;
	}

	public StationLoadManager getStationLoadManager()
	{
		return m_stationLoadMgr;
	}

	public void depthBufferAttached(boolean exists)
	{
		dispatchEventWith(RvPanelEvent.EventType.EVT_TYPE_DEPTH_OK);
	}

	public void depthBufferZAttached(@NotNull PovRepresentation bg)
	{
		m_stationLoadMgr.destinationDepthBufferZProcessed = true;
	}

	public boolean doFinishLoadingStation()
	{
		m_stationLoadMgr.bIsBusyLoadingStation = false;
		dispatchEventWith(RvPanelEvent.EventType.EVT_TYPE_FINISHED);
		return true;
	}

	/** shows the station: the camera goes to it (a point-of-view panel loads it) */
	public void showLocator(@Nullable RvLocator locator)
	{
		if (locator != null)
			moveTo(locator, null, null);
	}

	public void actuallySwitchLocators(RvPovHistoryPoint newHistoryPoint, LocImageType imageType, PovRepresentation theRepresentation,
		@Nullable RvPanelFade optionalFadeOut)
	{
	}

	public void moveTo(RvLocator locator, @Nullable Points.Point3d pointInSight, @Nullable Double fov)
	{
		if (locator == null)
			return;
		m_canvas.moveTo(new Points.Point3d(locator.position()), locator.getRelatedProject(), true);
		if (pointInSight != null)
			m_canvas.setLookAt(getEyePosition(), null, pointInSight, null, true, true);
		if (fov != null)
			m_canvas.setFieldOfView(fov);
	}

	public void setHighlightedPovItem(@Nullable object.misc.RvPovItem item)
	{
		m_stateManager.highlightedPovItem = item;
		forcePanelToRedraw();
	}

	/**
	 * shows the station under the mouse in a point-of-view panel: this one when it is one, unless the
	 * application may choose the panel
	 */
	protected boolean moveToHighlightedLocator(boolean allowUserToChoosePanel)
	{
		object.misc.RvPovItem item = m_stateManager.highlightedPovItem;
		if (item == null || item.locator() == null || m_appState == null)
			return false;
		RvConfigurationManager mgr = new RvConfigurationManager();
		mgr.setConfigurationItem("LOCATOR", item.locator());
		if (m_frameType == RvAppState.FrameType.POV && !allowUserToChoosePanel)
			mgr.setConfigurationItem("COMPONENT", this);
		return m_appState.setPovPanel(mgr) != null;
	}

	public void moveInHistory(int moveBy)
	{
	}

	public void backInHistory()
	{
		moveInHistory(-1);
	}

	public void forwardInHistory()
	{
		moveInHistory(1);
	}

	public String[] getBackHistory()
	{
		return new String[0];
	}

	public String[] getForwardHistory()
	{
		return new String[0];
	}

	/** true while the mouse is over a panel inside this one (key plan) */
	public boolean isChildPanelFocused()
	{
		return m_bChildPanelFocused;
	}

	public void setChildPanelFocused(boolean val)
	{
		m_bChildPanelFocused = val;
	}

	/** true when a point of the scan can be picked under the mouse now */
	public boolean canPickRightNow()
	{
		return m_bAllowScannedPointPicking && !isBusy() && !m_bChildPanelFocused;
	}

	/**
	 * a view item at the camera of the panel (eye, point in sight, field of view, station), added to
	 * the active group; null without an active project
	 */
	public object.misc.RvSnapshotItem createSnapShotFromCurrentCameraSettings()
	{
		RvProject project = RvSelectionManager.getActiveProject();
		app.deitem.RvDEItemGroup group = RvSelectionManager.getActiveGroup(true);
		if (project == null || group == null)
			return null;
		Vectors.Vector3d dir = new Vectors.Vector3d();
		Points.Point3d eye = new Points.Point3d();
		m_canvas.getLookAtParameters(dir, eye, null, project);
		dir.normalize();
		dir.scale(m_canvas.distVisee());
		Points.Point3d sight = new Points.Point3d(eye);
		sight.add(dir);
		RvLocator loc = locator();
		object.misc.RvSnapshotItem snapshot = new object.misc.RvSnapshotItem(m_appState, project);
		snapshot.set_DUM(eye, sight, m_canvas.fieldOfView(), loc != null ? loc.name() : null);
		snapshot.setFullyCreated(true);
		project.getDE().processAddItem(snapshot, group.getGroupStructureNode());
		return snapshot;
	}
}

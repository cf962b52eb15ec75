/*
 * Shows a site-structure node from straight above in an orthographic canvas, with the node's
 * enabled georeferenced map images laid out in a dedicated scene subgraph. Hooking a node through
 * applySiteLevel drops the old maps and structure vectors, starts asynchronous map loading, and
 * then fits or centres the camera once the canvas can project. Centre and zoom requests that
 * cannot run yet are kept as the runnables m_pendingCenter and m_pendingZoom; centerZoomASAP runs
 * them after waitUntilReady polls for a ready projection. Per-node display parameters (scale,
 * centre, altitudes) live in the related project and are refreshed after each centring, zoom or
 * mouse release. Image files dropped onto the view become new stations when the static
 * drag-and-drop flag is on.
 */
package view.ortho;

import app.RvEvent;
import app.RvGenericEvent;
import app.RvPovChangedEvent;
import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItemEvent;
import app.model.RvModelStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.BranchGroupMap;
import app.site.RvSiteMap;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;
import app.site.RvSiteStructurePov;

import event.RvContextMenuEvent;

import io.project.IRvProject;
import io.vector.RvStructureVector;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import javax.swing.filechooser.FileNameExtensionFilter;

import notifications.IRvNotification;

import object.misc.RvPovItem;

import org.apache.commons.math3.exception.ZeroException;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Screen3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;

import pov.RvLocator;
import pov.StationType;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.RvUtilFile;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTableUserObject;
import util.cursor.RvCursor3D;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.georef.RvMapGeoRef;
import util.graphics.RvDisplayManagerTopView2D;
import util.images.RvUtilImage;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import util.orga.RvMethodHandler;
import util.picking.IRvPointQualityFilter;
import util.picking.RvPickPointInfo;
import util.picking.RvPickingManager;
import util.units.UnitOfLength;

import view.gen.CameraManipulator;
import view.gen.NavigationToolbar;
import view.gen.RvCanvas3D;
import view.gen.RvPanel;
import view.gen.RvPanelActionHelper;
import view.gen.RvScenegraphHelper;

public class RvPanelOrtho extends RvPanel implements ActionListener
{
	/**
	 * Clip range of the orthographic view; the camera sits at altitude 5000 and map images are
	 * built at -4000, 9000 apart, which falls inside the 10000 back clip distance.
	 */
	private static final double frontClipDistance = 0.01;
	private static final double backClipDistance = 10000.0;
	private static final Color backgroundColor = new Color(255, 255, 255);

	/**
	 * Default position and size, read from the configuration in the constructor;
	 * getScreenScaleThatFits also compares the canvas size with these to tell whether the canvas
	 * is laid out yet.
	 */
	private int[] m_screenPosDefault = new int[2];
	private int m_widthDefault = 500;
	private int m_heightDefault = 500;
	/**
	 * Screen scale used when there is no hooked node or no main site map, and the canvas's initial
	 * scale.
	 */
	public static final double defaultScreenScale = 0.5;
	public static final double ALTITUDE_STATION_FOV = 100.0;
	public static final double ALTITUDE_STATION_EYE = 110.0;
	public static final double ALTITUDE_CAMERA = 5000.0;
	/**
	 * Altitude handed to each site map when its image shape is built into m_bgMap.
	 */
	public static final double planeImageAltitude = -4000.0;

	/**
	 * Only used to build customName.
	 */
	private RvPanel m_parentPanel = null;

	/**
	 * Every enabled map of the hooked node; the main map is the one whose geo-ref is the node's
	 * main geo-ref, and while it is null hasSiteMap is false and size lookups fall back to 512 or
	 * 0.
	 */
	private List<RvSiteMap> m_siteMaps = null;
	private RvSiteMap m_mainSiteMap = null;

	/**
	 * Holds the structure vectors taken from the app state, keyed by name, so that
	 * createVectorStructures() can give each one back before a new node is applied.
	 */
	private RvConfigurationManager m_structureVectorsMgr = null;
	/**
	 * When false, setCenterPos still stores display parameters but does not move the camera.
	 */
	private boolean m_bAllowTranslate = true;

	private BranchGroup m_siteMapsBranchGroup;
	private TransformGroup m_siteMapsTransformGroupRoot;
	private boolean m_bWithBackButton = false;

	/**
	 * At most one pending centre and one pending zoom are kept: scheduling replaces the previous
	 * runnable, and a direct setCenterPos or setZoom call clears it because the request is then
	 * done.
	 */
	@Nullable
	protected Runnable m_pendingCenter = null;
	protected Runnable m_pendingZoom = null;

	/**
	 * Group that receives the map image shapes; it is built again on every recalculateSiteMaps and
	 * hangs under m_siteMapsBranchGroup.
	 */
	private BranchGroupMap m_bgMap;

	/**
	 * Static, so the drag-and-drop setting is shared by every ortho panel.
	 */
	protected static boolean s_bAllowDND = false;


	public RvPanel parentPanel()
	{
		return m_parentPanel;
	}


	public RvSiteMap getMainSiteMap()
	{
		return m_mainSiteMap;
	}


	public boolean hasSiteMap()
	{
		if (m_mainSiteMap != null)
		{
			return true;
		}
		return false;
	}


	/**
	 * Returns null when no node is hooked.
	 */
	public RvDisplayManagerTopView2D getDisplayManager()
	{
		RvSiteStructureNode hookedNode = getHookedNode();
		if (hookedNode == null)
			return null;
		return hookedNode.displayManagerTopView2D();
	}


	/**
	 * Width in image pixels of the main map when it has an image, 512 when a node is hooked but no
	 * image is available, and 0 otherwise; getMainSiteMapHeight follows the same rule.
	 */
	private int getMainSiteMapWidth()
	{
		RvSiteMap siteMap = getMainSiteMap();
		if (siteMap != null && siteMap.hasImage())
			return siteMap.width();
		else if (getHookedNode() != null)
		{
			return 512;
		}
		return 0;
	}


	private int getMainSiteMapHeight()
	{
		RvSiteMap siteMap = getMainSiteMap();
		if (siteMap != null && siteMap.hasImage())
			return siteMap.height();
		else if (getHookedNode() != null)
		{
			return 512;
		}
		return 0;
	}


	/**
	 * Reciprocal of the map's pixel density, e.g. 4 pixels per metre gives 0.25 m per pixel; 2.0
	 * is returned when there is no main map.
	 */
	public double pixelSizeInMeters()
	{
		if (hasSiteMap())
		{
			return 1.0d / getMainSiteMap().getPixelsPerMeter();
		}
		return 2.0d;
	}


	/**
	 * Creates the parameters on the first request for a node and stores them in the project, so
	 * later calls return the stored object; the hooked node must have a related RvProject.
	 */
	public RvConfigurationManager getCurrentDisplayParameters()
	{
		RvSiteStructureNode hookedNode = getHookedNode();
		if (hookedNode == null)
			return null;

		RvProject project = RvProjectManager.getRelatedProject(hookedNode, RvProject.class);
		RvConfigurationManager nodeDisplayParams = project.getSSNodeDisplayParameters(hookedNode);
		if (nodeDisplayParams == null)
		{
			nodeDisplayParams = new RvConfigurationManager();
			// compute the screen scale showing the whole map and init the config table
			double screenScale = getScreenScaleWholeMap();
			nodeDisplayParams.setConfigurationItem("SCREEN_SCALE", screenScale);

			// Falls back to the origin when there is no map; otherwise uses the map's central
			// pixel at camera altitude.
			Point3d centerCommon = new Point3d();
			if (hasSiteMap())
				centerCommon = getMainSiteMap().getCoordinates(getMainSiteMapWidth() / 2.0, getMainSiteMapHeight() / 2.0, ALTITUDE_CAMERA);
			nodeDisplayParams.setConfigurationItem("CENTER", centerCommon);

			// Default and current altitudes are taken from the node in its data system at creation
			// time.
			nodeDisplayParams.setConfigurationItem("DEFAULT_ALTITUDE", hookedNode.getDefaultAltitudeInDataSystem());
			nodeDisplayParams.setConfigurationItem("CURRENT_ALTITUDE", hookedNode.getCurrentAltitudeInDataSystem());
			project.setSSNodeDisplayParameters(hookedNode, nodeDisplayParams);
		}
		return nodeDisplayParams;
	}


	/**
	 * @return the scaling factor to show the whole map
	 */
	public double getScreenScaleWholeMap()
	{
		// The fit needs a main map, since its size in metres comes from pixels times metres per
		// pixel.
		RvSiteStructureNode hookedNode = getHookedNode();
		if (hookedNode == null)
			return defaultScreenScale;
		if (!hasSiteMap())
			return defaultScreenScale;

		// e.g. 0.5 pixels per metre gives 2 m per pixel, so a 1000 x 800 pixel image is fitted as
		// 2000 x 1600 m.
		final float scale = (float) (1.0d / getMainSiteMap().getPixelsPerMeter());
		final float wInPixels = getMainSiteMapWidth();
		final float hInPixels = getMainSiteMapHeight();
		final float wInMeters = wInPixels * scale;
		final float hInMeters = hInPixels * scale;

		return getScreenScaleThatFits(wInMeters, hInMeters);
	}


	/**
	 * Hands the canvas to the project so the stored parameters of the hooked node follow the
	 * current view; nothing happens when no node is hooked.
	 */
	public void updateCurrentNodeDisplayParameters()
	{
		RvSiteStructureNode hookedNode = getHookedNode();
		if (hookedNode == null)
			return;

		RvProject project = RvProjectManager.getRelatedProject(hookedNode, RvProject.class);
		project.updateSSNodeDisplayParameters(hookedNode, m_canvas);
	}


	/**
	 * Detaches the image shapes from the scene before each map is deallocated; a failure while
	 * detaching is logged and the maps are released anyway, and the branch group itself stays in
	 * place for the next load.
	 */
	public void unuseSiteMaps()
	{
		if (m_siteMapsBranchGroup != null)
		{
			try
			{
				m_siteMapsBranchGroup.removeAllChildren();
			}
			catch (Exception e)
			{
				Rvlog.logger.warn("An error occured while removing unused sitemaps : " + Rvlog.toString(e));
			}
		}

		if (m_siteMaps != null)
		{
			for (RvSiteMap siteMap : m_siteMaps)
			{
				siteMap.deallocate();
			}
		}
		m_siteMaps = null;
		m_mainSiteMap = null;
		m_bgMap = null;
	}


	/**
	 * Sets up the canvas options, builds the scene graph and layout through initialize, then
	 * places the panel and selects bird's-eye movement.
	 */
	public RvPanelOrtho(RvAppState appState, RvAppState.PanelContentMode contentMode, String acquisitionKey)
	{
		super(appState, false, true, RvAppState.FrameType.TOP_VIEW);

		setVisibleLoadInfoPane(false);
		this.m_contentMode = contentMode;
		setCustomName("ORTHO");

		RvConfigurationManager man = getAppState().configurationManager();
		// The configured array must hold at least two values, since indices 0 and 1 are used by
		// setBounds below.
		m_screenPosDefault = man.get("3DVIEW SCREEN POS DEFAULT", int[].class); // it's an array...
		m_widthDefault = man.getInt("3DVIEW WIDTH DEFAULT", 500);
		m_heightDefault = man.getInt("3DVIEW HEIGHT DEFAULT", 500);

		canvas().setLockPosition(false);
		setAllowItemSelection(true);
		setAllowItemEdition(true);
		setAdjustCursorOnMouseMove(true);
		canvas().setWithDirectionalLights(true);
		canvas().setLightIntensity(0.7f);
		canvas().setWithDirectionalLights(true);
		canvas().setLightIntensity(0.7f);
		setShowCursor3D(true);
		setMouseWheelMoveMode(MouseWheelMove.CHANGE_SCREEN_SCALE);

		// initialize needs the canvas options above already set and must run before setBounds so
		// that the layout holds the canvas.
		initialize();
		setBounds(m_screenPosDefault[0], m_screenPosDefault[1], m_widthDefault, m_heightDefault);
		setMovementType(CameraManipulator.ManipTypes.BIRDS_EYE);
	}


	/**
	 * Builds the chain miscGroupTG, then the sitemaps transform group, then m_siteMapsBranchGroup,
	 * into which recalculateSiteMaps later adds m_bgMap, and configures an orthographic canvas
	 * with a white background.
	 */
	private void initialize()
	{
		TransformGroup miscGroupTG = m_canvas.miscGroupTG();

		// NOTE how bg and tg are structured for site-maps:
		// 1] parent: miscGroupTG
		// 2] child of TG: m_siteMapsTransformGroupRoot;
		// 3] child of BG: m_siteMapsBranchGroup;
		// 4] child of BG: m_bgMap;

		m_siteMapsTransformGroupRoot = RvScenegraphHelper.createTG("SITEMAPS TRANSFORMGROUP", true);
		// Transform writes are needed because recalculateSiteMaps sets the data-to-common
		// transform on this group after the scene is live.
		m_siteMapsTransformGroupRoot.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		miscGroupTG.addChild(m_siteMapsTransformGroupRoot);

		m_siteMapsBranchGroup = new BranchGroup();
		m_siteMapsBranchGroup.setPickable(true);
		// Detach and child-write capabilities let unuseSiteMaps remove children and
		// recalculateSiteMaps add m_bgMap while the graph is live.
		m_siteMapsBranchGroup.setCapability(BranchGroup.ALLOW_DETACH);
		m_siteMapsBranchGroup.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		m_siteMapsBranchGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		m_siteMapsTransformGroupRoot.addChild(m_siteMapsBranchGroup);

		m_canvas.setFrontClipDistance(frontClipDistance);
		m_canvas.setBackClipDistance(backClipDistance);
		m_canvas.setBackgroundColors(backgroundColor, backgroundColor);
		m_canvas.setProjectionMode(RvCanvas3D.ProjectionMode.ORTHOGRAPHIC);
		m_canvas.getView().setScreenScale(defaultScreenScale);

		// The root is added only after the site-map groups are attached.
		canvas().addRootToUniverse(false);
		canvas().setPickCanvas();

		BorderLayout borderLayout = new BorderLayout();
		setLayout(borderLayout);
		add("Center", canvas());

		if (keyplan() != null)
			keyplan().setVisible(false);

		// Eye at the origin looking toward -y with z as up, i.e. straight down the altitude axis,
		// which the camera keeps at y = ALTITUDE_CAMERA.
		Point3d eye = new Point3d(0.0d, 0.0d, 0.0d);
		Point3d point = new Point3d(0.0d, -1.0d, 0.0d);
		Vector3d up = new Vector3d(0.0d, 0.0d, 1.0d);
		m_canvas.setLookAt(eye, /* center */null, point, /* look at point y */null, up, /* up z */null, true, true);
	}


	@Override
	protected List<NavigationToolbar.NavigationItem> defaultNavigationToolbarItems()
	{
		List<NavigationToolbar.NavigationItem> defaultNavItems = new ArrayList<NavigationToolbar.NavigationItem>();
		defaultNavItems.add(NavigationToolbar.NavigationItem.ZOOM);
		defaultNavItems.add(NavigationToolbar.NavigationItem.RESET_VIEW);
		defaultNavItems.add(NavigationToolbar.NavigationItem.SEPARATOR);
		defaultNavItems.add(NavigationToolbar.NavigationItem.DISPLAY_STATIONS);
		defaultNavItems.add(NavigationToolbar.NavigationItem.FOREIGN_STATIONS);
		defaultNavItems.add(NavigationToolbar.NavigationItem.DISPLAY_AUTOLOAD);

		return defaultNavItems;
	}


	@Override
	public void actionPerformed(ActionEvent e)
	{
	}


	/**
	 * Refreshes the icons of the stations whose locator is the old or the new one, then runs any
	 * pending centre or zoom.
	 */
	@Override
	public void locatorChangedInPanelPointOfView(RvPovChangedEvent e)
	{
		RvLocator oldLocator = e.locOld;
		RvLocator newLocator = e.locNew;

		IRvProject oldLocatorProject = RvProjectManager.getRelatedProject(oldLocator);
		IRvProject newLocatorProject = RvProjectManager.getRelatedProject(newLocator);
		// Displayed stations of both projects are merged; when both locators belong to the same
		// project the list holds duplicates, which is harmless because each search stops at its
		// first match.
		Set<RvPovItem> currentlyDisplayedStations_oldProject = m_canvas.getDisplayedStationsCopy(oldLocatorProject);
		Set<RvPovItem> currentlyDisplayedStations_newProject = m_canvas.getDisplayedStationsCopy(newLocatorProject);

		List<RvPovItem> currentlyDisplayedStations = new ArrayList<RvPovItem>();
		if (!RvUtil.isNullOrEmpty(currentlyDisplayedStations_oldProject))
			currentlyDisplayedStations.addAll(currentlyDisplayedStations_oldProject);
		if (!RvUtil.isNullOrEmpty(currentlyDisplayedStations_newProject))
			currentlyDisplayedStations.addAll(currentlyDisplayedStations_newProject);

		// request to update the icon of the old station
		if (oldLocator != null && currentlyDisplayedStations != null)
			for (RvPovItem povItem : currentlyDisplayedStations)
				if (povItem.locator() == oldLocator)
				{
					// Items are matched by identity (==) with the locator; marking the shape
					// obsolete before firing RECALCULATE_SHAPE makes the item rebuild its icon.
					povItem.makeShapeObsolete();
					povItem.fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
					break;
				}

		// request to update the icon of the new station
		if (newLocator != null && currentlyDisplayedStations != null)
			for (RvPovItem povItem : currentlyDisplayedStations)
				if (povItem.locator() == newLocator)
				{
					povItem.makeShapeObsolete();
					povItem.fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
					break;
				}

		// Returns at once when nothing is pending.
		centerZoomASAP();
	}


	@Override
	public void locatorMovedInPanelPointOfView(RvEvent e)
	{

	}


	/**
	 * Only generic events carrying a data manager are handled; the cursor is read from it under
	 * the "CURSOR3D" key.
	 */
	@Override
	public void cursor3DModified(RvEvent e)
	{
		if (e instanceof app.RvGenericEvent)
		{
			RvGenericEvent event = (RvGenericEvent) e;
			RvConfigurationManager mgr = event.dataManager();
			if (mgr == null)
				return;
			RvCursor3D cursor = (RvCursor3D) mgr.getConfigurationItem("CURSOR3D"); // TODO: put this string elsewhere
			m_canvas.invalidateAndUpdateCursorRepresentation(cursor);
		}
	}


	/**
	 * Once a mouse interaction ends, the stored parameters of the hooked node take on the new
	 * view.
	 */
	@Override
	protected void resumeMouseReleased()
	{
		super.resumeMouseReleased();
		updateCurrentNodeDisplayParameters();
	}


	/**
	 * A null center falls back to the stored CENTER; without a stored SCREEN_SCALE the scale stays
	 * 0, which setZoom ignores, so only the centre moves.
	 */
	public void centerToFit(Point3d center, IRvProject centerRefProject)
	{
		RvConfigurationManager nodeDisplayParams = getCurrentDisplayParameters();
		Point3d centerToConsider = center;
		double screenScale = 0d;
		if (nodeDisplayParams != null)
		{
			if (centerToConsider == null)
				centerToConsider = (Point3d) nodeDisplayParams.getConfigurationItem("CENTER");

			// The stored scale is cast to double, so it must have been stored as a Double.
			if (nodeDisplayParams.containsConfigurationItem("SCREEN_SCALE"))
				screenScale = (double) nodeDisplayParams.getConfigurationItem("SCREEN_SCALE");
		}

		centerTo(centerToConsider, centerRefProject, screenScale);
	}


	public Point3d getEye()
	{
		Point3d eye = new Point3d();
		m_canvas.getLookAtParameters(/* atDirection */null, eye, /* atAngle */null, /* upDirection */null);
		return eye;
	}


	/**
	 * The result is only that of setZoom; whether the centre moved is not reported.
	 */
	public boolean centerTo(@Nullable Point3d center, @Nullable IRvProject projRef, double scaleFit)
	{
		if (center != null)
		{
			setCenterPos(center, projRef);
		}
		return setZoom(scaleFit);
	}


	@Override
	protected RvProject getProjectRelatedToCurrentDisplay()
	{
		RvSiteStructureNode node = getHookedNode();
		if (node != null)
		{
			return RvProjectManager.getRelatedProject(node, RvProject.class);
		}
		return super.getProjectRelatedToCurrentDisplay();
	}


	public RvSiteStructureNode siteStructureNode()
	{
		return getHookedNode();
	}


	/**
	 * The current scale is clamped between the scale that fits atMost metres (smaller) and the one
	 * that fits atLeast metres (larger); e.g. atLeast 10 and atMost 100 keep the view showing
	 * between 10 and 100 m across.
	 */
	public boolean setCenterPositionAndFit(Point3d center, IRvProject centerRefProject, float atLeast, float atMost)
	{
		// get the current scale
		double minScale = getScreenScaleThatFits(atMost, atMost);
		double maxScale = getScreenScaleThatFits(atLeast, atLeast);
		double currentScale = getCurrentScale();
		// While the canvas still has its default size both bounds are 0, so newScale is 0 and
		// setZoom does nothing.
		double newScale = Math.max(Math.min(currentScale, maxScale), minScale);
		return setCenterPosAndScale(center, centerRefProject, newScale);
	}


	public void scheduleCenterPosAndScale(@Nullable Point3d center, @Nullable IRvProject centerRefProject, final double mtxScale)
	{
		// Replaces any earlier pending centre and zoom; nothing runs until centerZoomASAP.
		scheduleCenterPos(() -> setCenterPos(center, centerRefProject));
		scheduleZoom(() -> setZoom(mtxScale));
	}


	public void scheduleCenterPos(@Nullable Runnable toRun)
	{
		m_pendingCenter = toRun;
	}


	public void scheduleZoom(@Nullable Runnable toRun)
	{
		m_pendingZoom = toRun;
	}


	/**
	 * True when either step succeeded; setCenterPos succeeds for any non-null center.
	 */
	public boolean setCenterPosAndScale(@Nullable Point3d center, @Nullable IRvProject centerRefProject, double mtxScale)
	{
		boolean bSuccess = setCenterPos(center, centerRefProject);
		bSuccess |= setZoom(mtxScale);

		return bSuccess;
	}


	protected boolean setCenterPos(@Nullable Point3d center, @Nullable IRvProject centerRefProject)
	{
		if (center == null)
			return false;

		// A direct centring supersedes whatever centring was pending.
		if (hasPendingCenter())
		{
			m_pendingCenter = null;
		}

		// Rendering is paused while the camera moves and resumed before returning.
		m_canvas.stopRenderer();

		// The point is converted from the data system of centerRefProject to the common system.
		Point3d centerToConsider = IRvProject.data2Common(center, centerRefProject);

		// When conversion yields null, the centre of the main map's image is used instead.
		if (centerToConsider == null && hasSiteMap())
		{
			int w = getMainSiteMapWidth();
			int h = getMainSiteMapHeight();
			centerToConsider = new Point3d(getMainSiteMap().getCoordinates(w / 2.0, h / 2.0, ALTITUDE_CAMERA));
		}

		if (m_bAllowTranslate && centerToConsider != null)
		{
			// Keeps x and z and forces y to ALTITUDE_CAMERA, so centring never changes the viewing
			// height.
			Point3d ptCenterFixedAltitude = new Point3d(centerToConsider.x, ALTITUDE_CAMERA, centerToConsider.z);
			m_canvas.moveTo(ptCenterFixedAltitude, null, false);
		}

		// Parameters are stored even when m_bAllowTranslate kept the camera in place, and the
		// method then reports success.
		updateCurrentNodeDisplayParameters();

		m_canvas.startRenderer();
		return true;
	}


	/**Set the camera zoom
	 * 
	 * @param mtxScale the screen scale to apply; if negative, the close-up scale of
	 * 			{@link RvDisplayManagerTopView2D#getDiamCloseUp()} is used, or the whole map when no close-up diameter is set;
	 * 			zero does nothing
	 * @return true when the scale was applied
	 */
	protected boolean setZoom(double mtxScale)
	{
		if (mtxScale == 0d)
			return false;

		// A direct zoom supersedes the pending one, but only once the zero check above has passed.
		if (hasPendingZoom())
		{
			m_pendingZoom = null;
		}

		// e.g. mtxScale -1 with a close-up diameter set fits a square of that diameter; with none
		// set it fits the whole main map.
		final double screenScale;
		if (mtxScale > 0)
			screenScale = mtxScale;
		else
		{
			if (RvDisplayManagerTopView2D.getDefault().getDiamCloseUp() > 0)
			{// apply the current close-up scale
				screenScale = getScreenScaleCloseUp();
			}
			else
			{// otherwise, show whole map
				screenScale = getScreenScaleWholeMap();
			}
		}

		// A non-positive result means the canvas is not laid out yet or there is no map;
		// tryToAutoFitCameraToMap then leaves itself as the pending zoom for a later attempt.
		if (screenScale > 0)
		{
			m_canvas.setParallelProjectionScreenScale(screenScale);
			m_canvas.startRenderer();
			return true;
		}
		else
		{
			Rvlog.logger.debug("[2D map] Could not auto-fit to canvas, try again later.");
			tryToAutoFitCameraToMap();
			return false;
		}
	}


	@Override
	public boolean canCurrentlyMoveByMouse()
	{
		return super.canCurrentlyMoveByMouse();
	}


	/**
	 * Reloads the site maps of the hooked node.
	 * @param bRefresh unused
	 * @return a {@link CompletableFuture} with the result of the last launched loading task
	 */
	public CompletableFuture<Boolean> recalculateSiteMaps(boolean bRefresh)
	{
		// Starts from a completed false future, which is what callers get when no node is hooked
		// or the node lists no map keys.
		CompletableFuture<Boolean> cf = CompletableFuture.completedFuture(false);

		// Any maps already loaded are released before the new set is built.
		unuseSiteMaps();

		RvSiteStructureNode hookedNode = getHookedNode();
		if (hookedNode == null)
			return cf;

		m_bgMap = createBgMap();

		// Every key in the ordered list is expected to have an entry in the geo-ref map.
		Map<String, RvMapGeoRef> mapGeoRefManager = hookedNode.mapGeoRefManager();
		List<String> mapKeyOrderedList = hookedNode.mapKeyOrderedList();
		if (mapKeyOrderedList == null)
			return cf;

		// Maps are created in the node's key order, and only enabled geo-refs get one.
		m_siteMaps = new ArrayList<RvSiteMap>();
		for (String key : mapKeyOrderedList)
		{
			RvMapGeoRef mapGeo = mapGeoRefManager.get(key);
			// The future kept is the one of the last enabled map started; loads of earlier maps
			// are not awaited.
			if (mapGeo.isEnabled())
			{
				RvSiteMap siteMap = new RvSiteMap(hookedNode, mapGeo);
				m_siteMaps.add(siteMap);

				if (mapGeo == hookedNode.mainGeoRef())
					m_mainSiteMap = siteMap;

				// Each finished image is added into m_bgMap, and the callback answers whether the
				// canvas projection is ready.
				Function<BufferedImage, Boolean> r = img -> whenAnImageFinishedLoading(siteMap);
				cf = siteMap.launchLoadingTasks(r);
			}
		}

		// everything is good for sitemaps : add images
		m_siteMapsBranchGroup.addChild(m_bgMap);
		// transform all the background at once through the topmost transformgroup above m_bgMap
		IRvProject refProject = hookedNode.getRelatedGroupStructure().getRelatedProject();
		// m_bgMap is attached once all maps exist; one transform on the root group then moves
		// every map image from the project's data system into the common system.
		Matrices.Mat4d matDataToGlobal = refProject.getMatDataToCommon(false);
		Transform3D t = new Transform3D();
		// The identity is used when the project gives no data-to-common matrix.
		t.set(matDataToGlobal != null ? matDataToGlobal : RvMatrixTransformation.getIdentity4dByRef());
		m_siteMapsTransformGroupRoot.setTransform(t);
		// Rotation only: the view turns to match the image axes while the eye keeps its position.
		rotateToKeepImageAligned(false);

		// After the last load, pending requests are run; with none pending the camera is fitted to
		// the map. The returned future is the loading future itself, not these continuations.
		if (hasPendingZoom() || hasPendingCenter())
			cf.thenRun(this::centerZoomASAP);
		else
			cf.thenApply(b -> 
			{
				tryToAutoFitCameraToMap();
				return b;
			});

		return cf;
	}


	/**
	 * The group stores this panel as its user data and is allowed to be detached and to have
	 * children added or removed while live.
	 */
	public BranchGroupMap createBgMap()
	{
		BranchGroupMap theGroup = new BranchGroupMap();
		theGroup.setPickable(true);
		theGroup.setCapability(BranchGroup.ALLOW_DETACH);
		theGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		theGroup.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		theGroup.setUserData(this);
		return theGroup;
	}


	private Boolean whenAnImageFinishedLoading(RvSiteMap siteMap)
	{
		// Builds the map's image shape at planeImageAltitude inside m_bgMap.
		siteMap.getShapeBG(m_bgMap, planeImageAltitude, m_canvas);
		return m_canvas.isProjectionReady();
	}


	@Override
	public String customName()
	{
		return "ORTHO - " + (m_parentPanel != null ? m_parentPanel.customName() : "(no parent)");
	}


	public void setParentPanel(RvPanel panel)
	{
		this.m_parentPanel = panel;
	}


	public double getCurrentScale()
	{
		return m_canvas.getParallelProjectionScreenScale();
	}


	public void applySiteLevel(RvSiteStructureNode siteStructureNode)
	{
		applySiteLevel(siteStructureNode, null, null);
	}


	public void applySiteLevel(RvSiteStructureNode node, Point3d center, IRvProject centerRefProject)
	{
		// Switching to another node unhooks the previous maps; a null node or one that is not a 2D
		// site level stops right after the hook.
		if (getHookedNode() != node)
		{
			hookToNode_DUM(node);
			unuseSiteMaps();
		}

		if (node == null || !node.isSiteLevel2D())
			return;

		// When the node has exactly one acquisition key, it becomes the current key of the
		// site-level panel.
		List<String> acquisitionKeys = node.acquisitionKeys();
		if (acquisitionKeys != null && acquisitionKeys.size() == 1)
			m_appState.setCurrentAcquisitionKeySiteLevelPanel(acquisitionKeys.get(0), true);

		// Starts map loading, then releases the old structure vectors before the node's vectors
		// are taken, then loads stations.
		scheduleLookAtAndLoadMaps(center, centerRefProject);

		createVectorStructures();
		createVectorStructures(node);

		updateStations();

		// Panels whose custom key starts with "KEYPLAN" get no navigation toolbar.
		if (!customKey().startsWith("KEYPLAN"))
			initializeNavigationToolbar(NavigationToolbar.VerticalPosition.CENTER);
	}


	private void scheduleLookAtAndLoadMaps(@Nullable Point3d center, IRvProject centerRefProject)
	{
		// With no centre, fitting is attempted at once; maps are not loaded yet, so the fit
		// normally leaves itself as the pending zoom until the load completes.
		if (center == null)
			tryToAutoFitCameraToMap();
		else
		{
			// The -1 scale makes setZoom use the close-up scale, or the whole map when no close-up
			// diameter is set.
			scheduleCenterPos(() -> setCenterPosAndScale(center, centerRefProject, -1.0d));
		}

		// Pending requests run only when the last loading future reports true.
		recalculateSiteMaps(false).thenAccept(bLoaded -> {
			if (!bLoaded)
				return;
			centerZoomASAP();
		});
	}


	/**
	 * Gives every structure vector held in m_structureVectorsMgr back to the app state by key and
	 * drops the manager; does nothing when none is held.
	 */
	private void createVectorStructures()
	{
		if (m_structureVectorsMgr != null)
		{
			for (int i = 0; i < m_structureVectorsMgr.nbConfigurationItems(); i++)
			{
				String key = (String) m_structureVectorsMgr.configurationItemKey(i);

				m_structureVectorsMgr.setConfigurationItem(key, null);
				m_appState.unuseStructureVector(key);
			}
			m_structureVectorsMgr.removeAllConfigurationItems();
			m_structureVectorsMgr = null;
		}
	}


	/**
	 * Takes a structure vector from the app state for each name that has a file name in the site
	 * structure and skips names without one; representations are invalidated and the group
	 * structure reloaded even when the node has no vector names.
	 */
	private void createVectorStructures(RvSiteStructureNode node)
	{
		RvSiteStructure siteStructure = node.structure();
		RvProject project = RvProjectManager.getRelatedProject(node, RvProject.class);

		if (node.structureVectorNames() != null) // rebuild them
		{
			m_structureVectorsMgr = new RvConfigurationManager();
			for (String structVName : node.structureVectorNames())
			{
				String structVFN = siteStructure.structureVectorFilename(structVName);
				if (structVFN != null)
				{
					RvStructureVector structV = m_appState.useStructureVector(structVName, structVFN);
					m_structureVectorsMgr.setConfigurationItem(structVName, structV);
				}
			}
		}
		canvas().invalidateAllPanelRepresentations();
		loadGroupStructure(project);
	}


	/**
	 * With true, the view adopts the map's full frame with the eye over the map centre; with
	 * false, only the rotation is applied at the current eye; without a main map nothing changes.
	 */
	public void rotateToKeepImageAligned(boolean bAutoFitCenter)
	{
		RvCartesianSystem cartAutoFit = bAutoFitCenter ? getMainSiteMapCartesianSystem() : getMainSiteMapCartRotOnly();
		if (cartAutoFit != null)
			m_canvas.setLookAt(cartAutoFit.getTransformInnerToParent(), null, false);
	}


	public boolean centerZoomASAP()
	{
		// Returns false when nothing is pending; otherwise returns true at once, before anything
		// has run.
		if (!hasPendingCenter() && !hasPendingZoom())
			return false;

		// The readiness result is not checked, so pending work also runs when the canvas is not
		// showing, and a runnable that fails again can schedule itself once more.
		waitUntilReady().thenApply(b -> 
		{
			if (m_pendingCenter != null)
			{
				// Each field is cleared before its runnable runs, so a runnable that schedules a
				// new request keeps that request; the centre always runs before the zoom.
				Runnable runCenter = m_pendingCenter;
				m_pendingCenter = null;
				runCenter.run();
			}
			if (m_pendingZoom != null)
			{
				Runnable runZoom = m_pendingZoom;
				m_pendingZoom = null;
				runZoom.run();
			}
			return true;
		}).exceptionally(t -> 
		{
			Rvlog.logger.error(Rvlog.toString(t));
			return false;
		});

		// The continuation runs on whichever thread completes waitUntilReady, which can be off the
		// Swing event thread.
		return true;
	}


	@NotNull
	protected CompletableFuture<Boolean> waitUntilReady()
	{
		// Polls every 100 ms on the common fork-join pool and completes with the projection state;
		// an interrupt restores the interrupt flag and gives false.
		return CompletableFuture.supplyAsync(() -> 
		{
			// the physical size comes once the canvas shows: a canvas not showing (a hidden key plan, as in a
			// view under 500 px, or one on no window) gets none, so its pending runnables run and reschedule
			while (!m_canvas.isProjectionReady() && m_canvas.isShowing())
			{
				try
				{
					Thread.sleep(100L);
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
					return false;
				}
			}
			return m_canvas.isProjectionReady();
		});
	}


	public boolean hasPendingCenter()
	{
		if (m_pendingCenter != null)
			return true;
		return false;
	}


	public boolean hasPendingZoom()
	{
		if (m_pendingZoom != null)
			return true;
		return false;
	}


	/**
	 * Waits for the canvas, then loads the stations of every RvProject of the current project
	 * manager and redraws; when the projection is still not ready nothing is loaded.
	 */
	private void updateStations()
	{
		waitUntilReady().thenAccept(b -> 
		{
			if (!canvas().isProjectionReady())
				return;

			List<RvProject> projects = RvProjectManager.getCurrent().getProjects(RvProject.class);
			for (RvProject subproject : projects)
			{
				loadStations(subproject);
			}
			forcePanelToRedraw();
		});
	}


	private RvCartesianSystem getMainSiteMapCartRotOnly()
	{
		if (!hasSiteMap())
			return null;

		RvSiteMap siteMap = getMainSiteMap();

		// Three pixels 1000 apart give the image's right and up directions in world coordinates;
		// the distance only keeps the sample points well apart.
		Point3d pTopLeft = siteMap.getCoordinates(0.0, 0.0, ALTITUDE_CAMERA);
		Point3d pBottomLeft = siteMap.getCoordinates(0.0, 0.0 + 1000.0, ALTITUDE_CAMERA);
		Point3d pBottomRight = siteMap.getCoordinates(0.0 + 1000.0, 0.0 + 1000.0, ALTITUDE_CAMERA);

		// compute u,v,n vectors
		Vector3d axisU = RvUtilGeom.vecteurUnitaire(pBottomLeft, pBottomRight);
		// V points from the bottom-left sample toward the image top, U toward the image right.
		Vector3d axisV = RvUtilGeom.vecteurUnitaire(pBottomLeft, pTopLeft);
		// N is the normal of the image plane; V is then rebuilt as N x U so that U and V are
		// exactly perpendicular.
		Vector3d axisN = RvUtilGeom.produitVectoriel(axisU, axisV);
		axisV = RvUtilGeom.produitVectoriel(axisN, axisU);

		// The origin is the current eye raised to camera altitude, so applying this frame rotates
		// the view without moving it.
		Point3d ptEye = getEye();
		ptEye.setY(ALTITUDE_CAMERA);

		RvCartesianSystem cartesian = new RvCartesianSystem();
		cartesian.setAxis(axisU, axisV, false, false);
		cartesian.setOrigin(ptEye);

		return cartesian;
	}


	private RvCartesianSystem getMainSiteMapCartesianSystem()
	{
		if (!hasSiteMap())
			return null;

		// Pixel extents used for the image corners below, feeding the axes and the eye position.
		final int height = getMainSiteMapWidth(); // swapped
		final int width = getMainSiteMapHeight(); // swapped

		RvSiteMap siteMap = getMainSiteMap();
		// switched easting/northing to lat/lon
		Point3d pivotHautGauche = siteMap.getCoordinates(0.0, 0.0, 0.0);
		// Corners are taken at altitude 0; the eye's height is set separately afterward.
		Point3d pivotHautDroite = siteMap.getCoordinates(width, 0.0, 0.0);
		Point3d pivotBasGauche = siteMap.getCoordinates(0.0, height, 0.0);
		Point3d pivotBasDroite = siteMap.getCoordinates(width, height, 0.0);

		// compute u,v,n vectors
		Vector3d axisU = RvUtilGeom.vecteurUnitaire(pivotBasGauche, pivotBasDroite);
		Vector3d axisV = RvUtilGeom.vecteurUnitaire(pivotBasGauche, pivotHautGauche);

		// A null axis means two corners mapped to the same point, so no frame can be built and
		// null is returned.
		if (axisU == null || axisV == null)
		{
			Rvlog.logger.error("Can't create cartesian system from 2 identical points!");
			return null;
		}
		Vector3d axisN = RvUtilGeom.produitVectoriel(axisU, axisV);
		// As in getMainSiteMapCartRotOnly, V is made perpendicular to U through the plane normal.
		axisV = RvUtilGeom.produitVectoriel(axisN, axisU);

		// compute the eye
		Point3d ptEye = RvUtilGeom.centre(pivotBasGauche, pivotHautDroite);
		// The eye sits above the midpoint of the bottom-left/top-right diagonal, i.e. over the map
		// centre.
		ptEye.setY(ALTITUDE_CAMERA);

		RvCartesianSystem cartesian = new RvCartesianSystem();
		cartesian.setAxis(axisU, axisV, false, false);
		cartesian.setOrigin(ptEye);

		return cartesian;
	}


	public void setAllowTranslate(boolean val)
	{
		this.m_bAllowTranslate = val;
	}


	/**
	 * The back button's visibility is only touched when the value changes.
	 */
	public void setWithBackButton(boolean val)
	{
		if (m_bWithBackButton == val)
			return;

		m_bWithBackButton = val;
		m_backButton.setVisible(m_bWithBackButton);
	}


	/**
	 * Hooks the node without loading maps, structure vectors or stations.
	 */
	public void setSiteLevel_DUM(RvSiteStructureNode siteStructureNode)
	{
		hookToNode_DUM(siteStructureNode);
	}


	public void tryToAutoFitCameraToMap()
	{
		if (!hasSiteMap())
		{
			// Without a map the attempt becomes the pending zoom, so centerZoomASAP retries it
			// once maps are loaded.
			scheduleZoom(this::tryToAutoFitCameraToMap);
			return;
		}

		float wInImagePixels = getMainSiteMapWidth();
		float hInImagePixels = getMainSiteMapHeight();
		tryToAutoFitCameraToMap(wInImagePixels, hInImagePixels);
	}


	private boolean tryToAutoFitCameraToMap(float wInImagePixels, float hInImagePixels)
	{
		RvSiteMap siteMap = getMainSiteMap();
		// save the four bounds
		Point3d topLeftCornerInMeters = siteMap.getCoordinates(0.0, 0.0, ALTITUDE_CAMERA);
		// All four corners are converted because the map may be rotated; e.g. a 100 x 100 m map
		// turned 45 degrees gives a box of about 141 x 141 m.
		Point3d bottomRightCornerInMeters = siteMap.getCoordinates(wInImagePixels, hInImagePixels, ALTITUDE_CAMERA);
		Point3d topRightCornerInMeters = siteMap.getCoordinates(wInImagePixels, 0.0, ALTITUDE_CAMERA);
		Point3d bottomLeftCornerInMeters = siteMap.getCoordinates(0.0, hInImagePixels, ALTITUDE_CAMERA);

		// create bounding box
		RvBoundingBox bbInMeters = new RvBoundingBox();
		bbInMeters.add(topLeftCornerInMeters);
		bbInMeters.add(bottomRightCornerInMeters);
		bbInMeters.add(topRightCornerInMeters);
		bbInMeters.add(bottomLeftCornerInMeters);
		// X and Z give the ground extent, since Y is the altitude axis.
		float wInMeters = (float) bbInMeters.lengthX();
		float hInMeters = (float) bbInMeters.lengthZ();

		// A scale of 0 means the canvas still has its default size, so the attempt is rescheduled
		// as the pending zoom.
		double scale = getScreenScaleThatFits(wInMeters, hInMeters);
		if (scale > 0)
		{
			// The centre is the midpoint of the top-left/bottom-right diagonal, in the data system
			// of the hooked node's project (null when there is none).
			Point3d c = RvUtilGeom.centre(topLeftCornerInMeters, bottomRightCornerInMeters);
			RvSiteStructureNode node = getHookedNode();
			IRvProject project = node == null || node.structure() == null ? null : node.structure().getProject();

			setCenterPos(c, project);
			return setZoom(scale);
		}
		else
		{
			scheduleZoom(this::tryToAutoFitCameraToMap);
			return false;
		}

	}


	public double getScreenScaleCloseUp()
	{
		// Fits a square whose side is the default display manager's close-up diameter.
		return getScreenScaleThatFits(RvDisplayManagerTopView2D.getDefault().getDiamCloseUp(), RvDisplayManagerTopView2D.getDefault().getDiamCloseUp());
	}


	public double getScreenScaleThatFits(float wInMeters, float hInMeters)
	{
		// Negative extents are made positive and zero ones become 0.01 m so the divisions below
		// never divide by zero.
		if (wInMeters < 0)
			wInMeters = -wInMeters;
		if (hInMeters < 0)
			hInMeters = -hInMeters;
		if (wInMeters == 0)
			wInMeters = 0.01f;
		if (hInMeters == 0)
			hInMeters = 0.01f;

		double canvasWidth = canvas().getWidth();
		double canvasHeight = canvas().getHeight();
		// A zero height, or a width or height still equal to the configured default, is taken to
		// mean the canvas is not laid out, and 0 is returned for callers to retry.
		if (canvasHeight == 0d || canvasHeight == m_heightDefault || canvasWidth == m_widthDefault)
		{
			// canvas still has defaults
			Rvlog.logger.debug("[2D map] canvas still has defaults: " + wInMeters + " " + canvasWidth);
			return 0;
		}
		// The canvas's pixel ratio turns the physical screen width into a matching physical
		// height.
		final double canvasRatio = canvasWidth / canvasHeight;

		Screen3D s = canvas().getScreen3D();
		double screenWidth = s.getPhysicalScreenWidth(); // in meters
		double screenHeightReal = screenWidth / canvasRatio; // physical screen height in meters

		// Screen scale is physical metres per world metre; e.g. 0.5 m of screen width on a 1000 x
		// 500 canvas gives a 0.25 m height, and fitting 200 x 100 m gives 0.0025 both ways.
		double scaleW = screenWidth / (double) wInMeters;
		double scaleH = screenHeightReal / (double) hInMeters;
		// The smaller scale is kept so that both extents fit.
		return Math.min(scaleW, scaleH);
	}


	@Override
	public double computeScaleZoomValue(double zoomStep)
	{
		double fovMin = canvas().fieldOfViewMin();
		double fovMax = canvas().fieldOfViewMax();

		if (zoomStep != 0d)
		{
			// On touch screens the factor is (fovMin / fovMax) raised to 1 / zoomStep, e.g. 0.1
			// and 1.0 with a step of 2 give about 0.316; otherwise the fixed field-of-view
			// increment is used.
			if (Feature.TOUCH_SCREEN.isAvailable())
				return Math.pow(fovMin / fovMax, 1d / zoomStep);
			else
				return fovIncrementScaleFactor();
		}
		else
		{
			// A zero step has no factor and throws ZeroException.
			throw new ZeroException();
		}
	}


	public void applyZoom(double inflateFactor)
	{
		// Divides the screen scale by the factor, e.g. 2 halves it so the view covers twice the
		// ground width, then stores the new parameters.
		m_canvas.setParallelProjectionScreenScale(m_canvas.getParallelProjectionScreenScale() / inflateFactor);
		updateCurrentNodeDisplayParameters();
	}


	public void acknowledgeAcquisitionKeyChange(String acquisitionKey)
	{
	}


	/**
	 * Refreshes only when either locator belongs to the hooked node's level; then the icon of
	 * every point-of-view node below it is rebuilt.
	 */
	public void acknowledgeRepaintLocators(RvLocator quitted, RvLocator arrived)
	{
		RvSiteStructureNode ssnode = getHookedNode();
		if (ssnode != null)
			if (ssnode.containsLocatorAtThisLevel(quitted) || ssnode.containsLocatorAtThisLevel(arrived))
				ssnode.forAllPOVNodesRecursive(povNode -> 
				{
					final RvPovItem povItem = povNode.pointOfViewItem();

					if (povItem != null)
					{
						povItem.makeShapeObsolete();
						povItem.fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
					}

					// The callback answers true for every node.
					return true;
				});
	}


	public void acknowledgeRepaint()
	{
		forcePanelToRedraw();
	}


	public void acknowledgeDisplayParametersChanged()
	{
		RvSiteStructureNode hookedNode = getHookedNode();
		if (hookedNode == null)
			return;

		if (hookedNode.structure() == null)
			return;
		// class ids of the items to refresh
		ArrayList<Integer> classIdLst = new ArrayList<Integer>();
		// Class ids of the item types the canvas refreshes before all representations are
		// invalidated and the panel redrawn.
		classIdLst.add(1001);
		classIdLst.add(3202);
		classIdLst.add(3201);
		classIdLst.add(3203);
		classIdLst.add(3204);
		classIdLst.add(1002);
		canvas().updateAllItemsOfType(classIdLst);
		canvas().invalidateAllPanelRepresentations();
		forcePanelToRedraw();
	}


	public void setHighlightedLocatorIndex(int index)
	{
		// NOT NECESSARY
	}


	public RvLocator getHighlightedLocator()
	{
		return null;
	}


	public void setHighlightedLocator(RvLocator locator)
	{
		// NOT NECESSARY
	}


	public void setShowPointsOfViewInPanel(StationType concernedStationType, boolean val, boolean bUpdatePanel)
	{
		setShowPointsOfView(concernedStationType, val, bUpdatePanel);
	}


	public void acknowledgeProjectUnloaded(IRvProject project)
	{
		RvSiteStructureNode hookedNode = getHookedNode();
		if (hookedNode == null)
			return;

		RvSiteStructure siteStructure = hookedNode.structure();
		if (siteStructure == null)
			return;

		IRvProject hookedProject = siteStructure.getProject();
		// Only the unloading of the project that owns the hooked structure moves the view; any
		// other project is ignored.
		if (project == hookedProject)
		{
			RvAppState appState = RvAppState.getCurrent();
			// Assumes a main project with a site structure is still loaded.
			RvSiteStructure mainSiteStructure = RvProjectManager.getCurrent().getMainProject().getSiteStructure();
			if (appState.siteNodeContainer() != null)
			{
				// The selection event on the old structure fires only once navigation to the main
				// root succeeded.
				boolean bSuccess = appState.siteNodeContainer().goToSiteLevel(mainSiteStructure.operationalRoot(), null, null, false);
				if (bSuccess)
					siteStructure.fireEventSiteStructureNodeSelectionModified(hookedNode); // go back to the main level
			}
		}
	}


	@Override
	public RvPickPointInfo getHoveredPointOfTheCloud(int pixelPosX, int pixelPosY, IRvPointQualityFilter filterpointquality, boolean bReallyNeedAPoint, boolean bFilteredWithMask,
			int mask, boolean bOnlyLoadedNode)
	{
		// The superclass pick always runs limited to loaded nodes, whatever bOnlyLoadedNode says;
		// its hit wins when there is one.
		RvPickPointInfo anOctreeContextPointInCommonSys = super.getHoveredPointOfTheCloud(pixelPosX, pixelPosY, filterpointquality, bReallyNeedAPoint, bFilteredWithMask, mask, true);
		if (anOctreeContextPointInCommonSys != null)
			return anOctreeContextPointInCommonSys;

		RvSiteStructureNode hookedNode = getHookedNode();
		if (hookedNode == null)
			return null;

		RvProject proj = hookedNode.getRelatedProject();

		// Without a cloud hit, the point is taken on the view plane at the node's current
		// altitude, raised by the tripod height in levitate mode.
		double altiInDataSys = hookedNode.getCurrentAltitudeInDataSystem();
		if (RvEditContextManager.getCurrent().isLevitateModeOn() && proj != null)
			altiInDataSys += proj.getTripodHeight().convertTo(UnitOfLength.METRE).doubleValue();

		Point3d ptCloudMotorData = m_canvas.getMousePointAt(pixelPosX, pixelPosY, /* dataRef */hookedNode.getRelatedProject());
		// The altitude overwrites the picked y because every pixel of an orthographic top view
		// maps to a vertical line.
		ptCloudMotorData.y = altiInDataSys;// no matter where the cursor of the mouse points on the view's plane

		// The data point is converted to the common system for the pick record; a NaN coordinate
		// makes the pick fail.
		Point3d ptCloudMotorCommon = IRvProject.data2Common(ptCloudMotorData, hookedNode.getRelatedProject());
		IRvMutableSpatialIndexingRecord.Coord3D recCommonMotor = new IRvMutableSpatialIndexingRecord.Coord3D();
		recCommonMotor.setCoord(ptCloudMotorCommon);

		// check for NaN values
		if (Double.isNaN(recCommonMotor.getXD()) || Double.isNaN(recCommonMotor.getYD()) || Double.isNaN(recCommonMotor.getZD()))
		{
			Rvlog.logger.error("recordInCommonSys has an invalid coordinate value!");
			return null;
		}

		RvMapGeoRef mainGeoRef = hookedNode.mainGeoRef();
		if (mainGeoRef != null && hasSiteMap())
		{
			// A result is returned only with a main geo-ref and a main map; the map pixel under
			// the mouse goes with it as PIXEL_SELECT user data.
			Point2d ptPixelMap = getMainSiteMap().getPixelCoordinates(ptCloudMotorData, mainGeoRef);
			RvPickPointInfo rvPickPointInfo = new RvPickPointInfo(/* recordInCommonSys */recCommonMotor);
			rvPickPointInfo.setUserData(ptPixelMap, RvPickPointInfo.UserDataType.PIXEL_SELECT);
			return rvPickPointInfo;
		}

		return null;
	}


	public void synchronizeStations()
	{
		m_canvas.updateStationsDisplayed();
	}


	public RvSiteStructureNode getNodeSiteLevel()
	{
		// Needs a main site map; processDroppedFiles checks hasSiteMap before calling.
		return getMainSiteMap().getNodeSiteLevel();
	}


	public RvProject getRelatedProject()
	{
		return getNodeSiteLevel() == null ? null : getNodeSiteLevel().getRelatedProject();
	}


	public static boolean getToggleDND()
	{
		return s_bAllowDND;
	}


	/**Toggle the flag to allow, by drag-and-drop, to create stations using images
	 * 
	 * @param bState: If NULL is passed, the state of {@link #s_bAllowDND} will be inverted
	 * @return the new state
	 */
	public static boolean toggleDND(@Nullable Boolean bState)
	{
		// null flips the flag; any other value sets it.
		if (bState == null)
			s_bAllowDND = !s_bAllowDND;
		else
			s_bAllowDND = bState;

		return s_bAllowDND;
	}


	@Override
	protected boolean processDroppedFiles(@NotNull DropTargetDropEvent e, @Nullable List<File> vFiles, @NotNull IRvNotification notif)
	{
		notif.setTitle("Drang-and-drop Create Station(s)");

		// Checked in this order: files present, drag-and-drop enabled, then a known level and
		// project; each failure adds an error to the notification and returns false.
		if (RvUtil.isNullOrEmpty(vFiles))
		{
			notif.addError("No files were dropped...");
			return false;
		}

		if (!getToggleDND())
		{
			notif.addError("Drag-and-Drop is disabled!");
			return false;
		}

		RvSiteStructureNode lvl = hasSiteMap() ? getNodeSiteLevel() : null;
		RvProject proj = lvl == null ? null : getRelatedProject();

		if (lvl == null || proj == null)
		{
			notif.addError("Unknown project and/or level.");
			return false;
		}

		RvSiteStructure ss = lvl.structure();
		// Picks the structure point under the drop location and converts it to the project's data
		// system.
		RvPickingManager mgr = RvPanelActionHelper.getPickedStructurePoint(e.getLocation().x, e.getLocation().y, null, getAppState(), canvas(), true, false,
				canvas().pickTolerance(RvCanvas3D.PickToleranceType.PICK_PRECISE), true);
		// The picked point is then raised by the tripod height so that new stations stand at eye
		// level.
		Point3d ptInDataSys = IRvProject.common2Data(mgr.pickedPointInCommonSystem(), proj);

		// Files are first filtered by extension; only those that pass are checked for an
		// equirectangular image.
		FileNameExtensionFilter imagesFilter = new FileNameExtensionFilter("Image", "bmp", "jpg", "jpeg", "png", "gif");
		RvSiteStructurePov pov = null;

		// Add: z-coord := y-coord + height
		ptInDataSys.y(ptInDataSys.yd() + proj.getTripodHeight().convertTo(UnitOfLength.METRE).doubleValue());

		// Each image yields one station; the point moves 0.4 along x after each image-type file,
		// e.g. three images give x, x + 0.4 and x + 0.8.
		for (File file : vFiles)
		{
			if (!imagesFilter.accept(file))
			{
				notif.addError("Unacceptable image type: " + file);
				continue;
			}

			// pov keeps the result of the last image-type file, so the events and the selection
			// below follow that one.
			pov = addLocFromImage(file, lvl, ptInDataSys, notif);
			ptInDataSys.x(ptInDataSys.xf() + 0.4f);// avoid position being on top locators
		}

		// True is returned once the checks pass, even when no station was created.
		if (pov != null)
		{
			ss.fireEventStructureModified();
			ss.fireEventSiteStructureNodeSelectionModified(pov);
			RvSelectionManager.getCurrent().setSelectedSiteStructurePov(pov);
		}
		return true;
	}


	/**Utility function
	 * 
	 * @param file the image for new pov
	 * @param lvl the level of the site tree
	 * @param ptInDataSys coordinates in data system, where the pov shall be added
	 * @return the pov object, or NULL on error
	 */
	@Nullable
	protected RvSiteStructurePov addLocFromImage(@NotNull final File file, @NotNull final RvSiteStructureNode lvl, @NotNull Point3d ptInDataSys, @NotNull final IRvNotification notif)
	{
		// Rejects images that are not equirectangular before any station is created.
		if (!RvUtilImage.isImageEquirect(file))
		{
			notif.addError("Image is NOT equirectangular: " + file);
			return null;
		}

		// the base-name is used as station name
		final String sName = RvUtilFile.baseName(file.toPath());
		// The file's base name becomes the station name; a null result is reported as a duplicate
		// name.
		RvSiteStructurePov pov1 = lvl.structure().createLocatorIncomplete(/* levelwhere */lvl, /* asBoss */false, sName, notif);

		if (pov1 == null)
		{
			notif.addError("Duplicate station name: " + sName);
			return null;
		}

		RvLocator loc = pov1.locator();

		// The dropped file becomes the locator's source and the given point the station centre.
		loc.setSourceUHD(file);
		pov1.setCenter(ptInDataSys);

		notif.addInfo("Created station: " + pov1.name());
		return pov1;
	}


	@Override
	protected boolean processDropInternal(DropTargetDropEvent e)
	{
		Transferable tr = e.getTransferable();

		RvTreeTableUserObject childInfo;
		try
		{
			// Any failure to read tree-table data from the transfer is logged and refuses the
			// drop.
			Object obj = tr.getTransferData(RvTreeTableUserObject.INFO_FLAVOR);
			childInfo = ((RvTreeTableUserObject) obj);
		}
		catch (Exception e1)
		{
			Rvlog.logger.debug(Rvlog.toString(e1));
			return false;
		}
		// Entries that do not allow moving are refused.
		if (!childInfo.allowsMove())
			return false;

		RvAppState appState = RvAppState.getCurrent();
		if (appState == null)
			return false;

		IRvTreeTableComponent data = childInfo.getTreeTableComponent();
		// Only model structure nodes spawn into this panel; other entries still count as accepted.
		if (data instanceof RvModelStructureNode)
			((RvModelStructureNode) data).spawn(this);
		return true;
	}


	@Override
	public void resetCameraPosition()
	{
		// Resetting refits the camera to the main map, or leaves the fit pending when no map is
		// loaded.
		tryToAutoFitCameraToMap();
	}


	@Override
	public List<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e)
	{
		RvAppState appState = RvAppState.getCurrent();
		RvContextualMenuManager contextualMenuManager = appState.contextualMenuManager();
		if (contextualMenuManager != null)
		{
			// Looks up "getContextualMenuItemsOrthoView" on the menu manager by reflection; null
			// is returned when there is no manager or no such method.
			RvMethodHandler mh = new RvMethodHandler("getContextualMenuItemsOrthoView", contextualMenuManager);
			if (mh.getMethod(contextualMenuManager, e) != null)
			{
				return (List<IRvMenuItem>) mh.invokeMethodWithParameter(e);
			}
		}
		return null;
	}

}

/*
 * Maintains the Java 3D scene for one 3D canvas. The constructor builds a fixed tree: a root
 * transform holding one branch for the per-project scenegraphs and one support branch for
 * highlight boxes, the cursor, other panels' representations, miscellaneous objects and user
 * objects. One RvScenegraphLight is kept per project, and most public calls loop over that map or
 * look up one entry, converting between each project's data coordinates and the common coordinate
 * system where picking and bounding boxes need it. Item, group, site, project, selection, panel
 * and render events arrive through the listener methods; most return early on an inactive canvas,
 * and several skip MANUAL content mode or defer refreshes to the Swing thread. The point-cloud and
 * model octree tasks report through two info objects whose shared observer requests a 3D view
 * update. Camera events are queued, and a shared single-thread scheduler drains them, handing only
 * the latest one on.
 */
package view.gen;

import algo.octree.RvModel3DOctree;
import algo.octree.RvModel3DOctreeTask;

import app.RvEvent;
import app.RvGenericEvent;
import app.appstate.RvAppState;
import app.appstate.RvSelectionEvent;
import app.appstate.RvSelectionListener;
import app.appstate.RvSelectionManager;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemListener;
import app.group.RvGroupStructureEvent;
import app.group.RvGroupStructureListener;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectListener;
import app.project.RvProjectManager;
import app.site.RvSiteStructureEvent;
import app.site.RvSiteStructureListener;

import event.RvProjectEvent;

import io.project.IRvProject;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

import object.misc.RvDEMultiElements;
import object.misc.RvPovItem;

import octree.OctreeTask;
import octree.PickPointCloudParameters;
import octree.RvOctreeContext;
import octree.RvOctreeContextGroup;
import octree.RvPointCloudOctree;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BoundingBox;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Switch;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;

import pov.PovRepresentation;
import pov.StationType;

import properties.AbstractTool;
import properties.IRvPropertyProvider;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvGraphicalSettings;

import tasks.RvTask;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.RvDebug;
import util.RvMutable;
import util.cursor.RvCursor3D;
import util.debug.StopWatch;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.graphics.RvGeometryManager;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.picking.RvPickPointInfo;

import view.pov.RvPanelPointOfView;
import view.threed.RvCanvas3DRenderListener;
import view.threed.RvPanel3D;

/**
 * Coordinates every project's scenegraph for a single canvas and reacts to application events on
 * its behalf.
 */
public class RvScenegraphManagerLight implements RvDEItemListener, RvGroupStructureListener, RvSiteStructureListener, RvPanelListener,
						 RvCanvas3DRenderListener, RvProjectListener, RvSelectionListener{

	
	
	/**
	 * Returns the pixel point under the cursor with the minimum depth, or null if there is none
	 */
	public @Nullable RvPickPointInfo getHoveredPointOfTheCloud(PickPointCloudParameters paramPicking)
	{
		// Holds the smallest squared distance seen so far; starting at MAX_VALUE lets the first
		// hit from any scenegraph become the closest.
		double normMin = Double.MAX_VALUE;

		// One scratch record is refilled for each new closest hit and handed to the
		// RvPickPointInfo that is built from it.
		IRvMutableSpatialIndexingRecord scratch = new IRvMutableSpatialIndexingRecord.Enrich();		
		RvPickPointInfo closestPointInfo = null;
		
		// Each project's scenegraph is queried on its own. Hits are compared in common coordinates
		// because every project has its own data system.
		for(Map.Entry<IRvProject, RvScenegraphLight> entry : m_scenegraphsPerProject.entrySet())
		{
			RvScenegraphLight scenegraph = entry.getValue();
			
			// Be careful : the pickRay is in "common coordinates". In the scenegraph, we need pickrays in "data coordinates". We take care of that inside the method
			RvPickPointInfo aPointInfoInDataSys = scenegraph.getHoveredPointOfTheCloud(paramPicking);
			
			// A null result means this scenegraph has nothing under the cursor, so it takes no
			// part in the comparison.
			if (aPointInfoInDataSys != null)
			{
				// switch it to common coordinate system again
				Points.Point3d pointInCommonSystem = IRvProject.data2Common(aPointInfoInDataSys.getPoint(), scenegraph.getProject());
				
				// Squared distance keeps the same order as true distance and needs no square root;
				// hits 3 and 4 units from the eye compare as 9 and 16.
				double norm = RvUtilGeom.distanceCarree(pointInCommonSystem, paramPicking.pickRayParam.eye);
				if(norm < normMin)
				{
					// setCoord follows set, so the common-system point replaces any coordinate
					// that set wrote from the data-space record.
					scratch.set(aPointInfoInDataSys.getRecord());
					scratch.setCoord(pointInCommonSystem);
					
					// recreate the RvPickPointInfo with common coordinate system
					closestPointInfo = new RvPickPointInfo(aPointInfoInDataSys, scratch);
					// User data, its type and its detail are carried over explicitly from the
					// data-space hit onto the rebuilt info.
					closestPointInfo.setUserData(aPointInfoInDataSys.getUserData(), aPointInfoInDataSys.getUserDataType());
					closestPointInfo.userDataDetail = aPointInfoInDataSys.userDataDetail;

					normMin = norm;
				}
			}
		}	
		
		// Null when no scenegraph reported a point; otherwise the nearest hit across all projects,
		// expressed in common coordinates.
		return closestPointInfo;
	}
	
	
	/**
	 * Casts a ray given in common coordinates against every item currently displayed by every
	 * project's scenegraph. Returns the nearest surface hit as a point in common coordinates, or
	 * null when nothing is hit.
	 */
	public @Nullable RvPickPointInfo rayCastItems(Points.Point3d ptEyeCommon, Vectors.Vector3d vDirCommon)
	{
		
		// The running minimum and the result live in a mutable holder and a one-slot array because
		// the anonymous Consumer can only capture effectively final locals, yet it must update
		// both.
		RvMutable.Double normMin = new RvMutable.Double(Double.MAX_VALUE);

		IRvMutableSpatialIndexingRecord scratch = new IRvMutableSpatialIndexingRecord.Enrich();		
		RvPickPointInfo[] closestPointInfoPtr = new RvPickPointInfo[] { null };
		
		for(Map.Entry<IRvProject, RvScenegraphLight> entry : m_scenegraphsPerProject.entrySet())
		{
			RvScenegraphLight scenegraph = entry.getValue();
			
			// Built once per scenegraph so that it captures that scenegraph's project for the
			// coordinate conversions.
			Consumer<RvDEItem.RvDEItemBranchGroup> action = new Consumer<RvDEItem.RvDEItemBranchGroup>() {
				
				@Override
				public void accept(RvDEItem.RvDEItemBranchGroup bgitem)
				{

					RvDEItem item = bgitem.getItem();				
					
					// The eye and direction are converted into this project's data system, because
					// the item ray cast works in data coordinates.
					Points.Point3d  eyeData = RvProjectManager.getPoint (ptEyeCommon,  null, scenegraph.getProject());
					Vectors.Vector3d dirData = RvProjectManager.getVector(vDirCommon, null, scenegraph.getProject());
	
					// A null record means the ray misses this item.
					IRvMutableSpatialIndexingRecord recData = item.getRayCastedSurfaceElement_raw(eyeData, dirData);
					
					if (recData == null)
						return;
					
					// The squared distance is measured in this project's data coordinates, from
					// the hit to the converted eye.
					double norm = RvUtilGeom.distanceCarree(recData.getCoordsD(), eyeData);
					
					if (norm == Double.NaN)
						return;

					Points.Point3d pointInCommonSystem = IRvProject.data2Common(recData.getCoordsD(), scenegraph.getProject());

					// Only a hit nearer than everything seen so far, across all items and all
					// scenegraphs, replaces the result.
					if(norm < normMin.get())
					{
						scratch.setCoord(pointInCommonSystem);
						// Only the common-system coordinate is placed in the scratch record;
						// unlike cloud picking, no record fields or user data are carried over.
						closestPointInfoPtr[0] = new RvPickPointInfo(scratch);
						normMin.set(norm);
					}
					
				}
			};

			// Runs the action once for each item this scenegraph currently displays.
			scenegraph.forAllCurrentlyDisplayedItems(action);
			
		}	
		
		// Still null if no displayed item in any project was hit.
		return closestPointInfoPtr[0];
	}

	
	
	
	

	/**
	 * Point-cloud octree task. It stays null until acknowledgeOctreeContextsAdded or
	 * plugToPointCloudOctree creates it, and plugToPointCloudOctree kills and replaces it.
	 */
	protected OctreeTask       m_octreeTask;
	/**
	 * Model octree task that drives item display. updateAutoItemsDisplayed creates it lazily, and
	 * getInfluenceStatus requires it to exist.
	 */
	protected RvModel3DOctreeTask m_modelOctreeTask;
	
	public OctreeTask getOctreeTask() { return m_octreeTask; }

	/**
	 * Declared before the two info fields so that it is already set when their initializers pass
	 * it in, since instance fields initialize in textual order.
	 */
	private final Observer m_pcInfoObserver= this::onPCInfoUpdated;
	
	
	/**
	 * Filters observer notifications so that only the two info objects owned here trigger a view
	 * update.
	 */
	private void onPCInfoUpdated(Observable o, Object arg)
	{
		if (o == m_octreePtInfo || o == m_modelOctreePtInfo)
			onPCInfoUpdated();
	}

	
	
	/**
	 * Asks the current application state for a 3D-view update after the action; does nothing when
	 * there is no current state.
	 */
	private void onPCInfoUpdated()
	{
		RvAppState cur = RvAppState.getCurrent();
		
	
		if (cur != null) 
			cur.performAfterAction(RvAppState.OperationType.UPDATE_3DVIEW, null);			
	}
	
	
	
	/**
	 * Receives the shared observer at construction. nbDisplayedPoints3D reads its point count, and
	 * acknowledgeNbPointsMaxAllowedForOctrees sets its display limit.
	 */
	protected final RvPointCloudOctree.OctreePointInfo m_octreePtInfo     = new RvPointCloudOctree.OctreePointInfo(m_pcInfoObserver);
	/**
	 * Counterpart for the model octree. nbDisplayedTriangles and nbDisplayedItems read their
	 * counts from it.
	 */
	protected final RvModel3DOctree.RvModel3DOctreeTriangleInfo m_modelOctreePtInfo = new RvModel3DOctree.RvModel3DOctreeTriangleInfo(m_pcInfoObserver);

	

	/**
	 * Static and mutable, so a change applies to every manager instance at once.
	 */
	public static int nbTrianglesMaxAllowed_precisePickingOnMesh = 100_000;
	
	
	
	/**
	 * Payload of a camera event: the new and previous view matrices, both null until the sender
	 * fills them.
	 */
	public static class RvCameraPositionChangedEvent
	{
		public Matrices.Mat4d newLookAt = null;
		public Matrices.Mat4d previousLookAt = null;
	};
	
		
	
	/**
	 * Ignores its argument; automatic management cannot be turned off here.
	 */
	@Deprecated
	public void setAutoManageDisplayedItems_DUM(boolean value) {
	}
	
	
	/**
	 * Always true: displayed items are managed automatically.
	 */
	public boolean autoManageDisplayedItems() {
		return true;
	}
	
	
	/**
	 * Returns the live info object held by this manager.
	 */
	public RvPointCloudOctree.OctreePointInfo getOctreePointInfo() {
		return m_octreePtInfo;
	}
	
	
	/**
	 * Non-null, enforced by requireNonNull in the constructor. getPanel, isActiveCanvas and the
	 * look-at updates all go through it.
	 */
	private @NotNull RvCanvas3D m_canvas;  
	/**
	 * One scenegraph per project, added by manageSingleScenegraph. No method here removes entries;
	 * projectUnloaded only empties a scenegraph.
	 */
	private Map <IRvProject, RvScenegraphLight> m_scenegraphsPerProject = new HashMap<>();
	
	/**
	 * Top of the tree returned by getRoot; its only child is m_tgRoot, under which everything else
	 * hangs.
	 */
	private BranchGroup m_bgRoot = null;

	private TransformGroup m_tgRoot = null;
	private BranchGroup    m_scenegraphs  = null;
	private BranchGroup m_scenegraphSupport = null;
	
	private TransformGroup m_magnetSupportTG = null;
	private BranchGroup m_magnetSupportBG = null;
	private TransformGroup m_boundingBoxTG = null;
	private BranchGroup m_boundingBoxBG = null;
	/**
	 * Each highlight holder below contains a Switch whose child 0 is a wire box and child 1 is
	 * null; selecting index 1 hides the box.
	 */
	private TransformGroup m_translationGroupBB_hovered = null;
	private TransformGroup m_translationGroupBB_selected = null;
	private final @NotNull TransformGroup m_assemblyPartTranslationGroupBB_hovered;
	private final @NotNull TransformGroup m_assemblyPartTranslationGroupBB_selected;
	private TransformGroup m_groupTranslationGroupBB_selected = null;
	private BranchGroup m_cursor3DBG = null;
	/**
	 * This instance is replaced in the constructor by the named group that is attached under the
	 * cursor branch.
	 */
	private TransformGroup m_cursor3D = new TransformGroup();
	private BranchGroup m_objectsBG  = null;
	/**
	 * Final and assigned once in the constructor; the user-object and locator-representation
	 * groups hang under its transform group.
	 */
	private final BranchGroup m_generalMiscGroupBG;
	private TransformGroup m_generalMiscGroupTG = null;
	private BranchGroup m_locatorRepParentBG;
	private BranchGroup m_userDefinedObjectsGroupBG;
	private TransformGroup m_userDefinedObjectsGroupTG;
		


	/**
	 * Set by pushEvent whenever an event is queued and cleared when a drain takes the queue. The
	 * getter exposes it so long camera work can poll it and stop early.
	 */
	private final AtomicBoolean bAbortCameraPositionChangedTask = new AtomicBoolean(false);

	/**
	 * Gives the scheduler thread a readable name in thread dumps.
	 */
	private static final ThreadFactory factory = r -> {
		Thread ret = new Thread(r);
		ret.setName("Adjust to viewer event thread");
		return ret;
	};

	/**
	 * Static, so a single thread is shared by every manager instance. Each instance schedules its
	 * own drain on it, and a slow drain delays the others.
	 */
	private static final ScheduledExecutorService s_adjustToViewerEventManager = Executors.newSingleThreadScheduledExecutor(factory);
	
	/**
	 * Camera events are queued here by pushEvent and drained by manageCameraPositionChangedEvents,
	 * which swaps in a fresh list; both hold s_eventStackLock, so no event is added to a list
	 * already taken.
	 */
	private ArrayList<RvCameraPositionChangedEvent> s_eventStack = new ArrayList<RvCameraPositionChangedEvent>();
	/**
	 * Guards both reading and replacing s_eventStack; pushEvent and the drain each take it first.
	 */
	private final Object s_eventStackLock = new Object();
    
	/**
	 * Adapter so the scheduler can call the drain on this instance.
	 */
	final Runnable manageCameraPositionChangedEventsRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			RvScenegraphManagerLight.this.manageCameraPositionChangedEvents();
		}
	};
    
    
	/**
	 * Scheduled during field initialization with no initial delay, every 500 ms. The lock and the
	 * queue are declared above, so they exist even if the first run starts before the constructor
	 * finishes.
	 */
	private ScheduledFuture<?> s_schedule = s_adjustToViewerEventManager.scheduleAtFixedRate(manageCameraPositionChangedEventsRunnable, 0, 500, TimeUnit.MILLISECONDS);
	
	
	
	/**
	 * Bit mask of the panel event types that can change another panel's representation in this
	 * canvas.
	 */
	static final int EVENT_MASK;
	
	static {
		// Eight event types: fade-in, field of view, open, close, pick, mouse position, finished
		// and orientation.
		RvPanelEvent.EventType[] tempType = {
				RvPanelEvent.EventType.EVT_TYPE_FADED_IN,
				RvPanelEvent.EventType.EVT_TYPE_FOV_CHANGE,
				RvPanelEvent.EventType.EVT_TYPE_OPEN,
				RvPanelEvent.EventType.EVT_TYPE_CLOSE,
				RvPanelEvent.EventType.EVT_TYPE_PICK,
				RvPanelEvent.EventType.EVT_TYPE_MOUSEPOS_CHANGE,
				RvPanelEvent.EventType.EVT_TYPE_FINISHED,
				RvPanelEvent.EventType.EVT_TYPE_ORIENT_CHANGE,
		};
		
		// RvUtil.getMask combines the types into one mask, which panelEventHappened tests with
		// matchTypeMask.
		EVENT_MASK = RvUtil.getMask(tempType);
	}
	
	
	
	
	/**
	 * Cached scene representation of one other panel. isDirty starts true so that the first update
	 * always builds the group.
	 */
	private static class PanelRep {
		
		boolean isDirty = true;
		/**
		 * The group currently attached under m_objectsBG for this panel, or null if none has been
		 * built or the panel returned none.
		 */
		BranchGroup theGroup;

		final RvPanel panel;
		
		public PanelRep(RvPanel p) {
			panel = p;
		}
		
	}
	
	/**
	 * Keyed by panel. This canvas's own panel never appears, because rigEvents returns early for
	 * it.
	 */
	final Map<RvPanel, PanelRep> m_panelReps = new HashMap<>();
	
	
	/**
	 * Starts showing another panel's representation in this canvas and listening to that panel's
	 * events.
	 */
	public void rigEvents(RvPanel p) {
		
		// Pour l'instant je ne prends pas en compte ma propre vue...
		if (p == getPanel())
			return;
		

		// put replaces any earlier entry for the same panel; unLink detaches that entry's group so
		// re-rigging never leaves two copies attached.
		PanelRep previous = m_panelReps.put(p, new PanelRep(p));

		unLink(previous);

		// On construit directement une premiere representation pour pouvoir display
		updatePanelRepresentation(p);
		
		
		// The listener is added only after the first representation is built, so events start with
		// a rep already in the map.
		p.addListener(this);
	}


	/**
	 * Undoes rigEvents: forgets the panel, detaches its group and stops listening. Ignores this
	 * canvas's own panel.
	 */
	public void unRigEvents(RvPanel p) {

		if (p == getPanel())
			return;

		// remove returns null for a panel that was never rigged; unLink accepts that.
		PanelRep previous = m_panelReps.remove(p);
		
		unLink(previous);
		
		p.removeListener(this);
	}
	
	/**
	 * Detaches a rep's group from m_objectsBG; does nothing for a null rep or one whose group was
	 * never built.
	 */
	private void unLink(PanelRep previous) {
		
		if (previous == null || previous.theGroup == null)
			return;
		

		BranchGroup prevBG = previous.theGroup;
		
		// The group was attached to m_objectsBG by updatePanelRepresentation, so this is the
		// parent it is removed from.
		m_objectsBG.removeChild(prevBG);
	}


	/**
	 * Marks the source panel's representation dirty and asks for a redraw; the actual rebuild
	 * happens at the next pre-render pass.
	 */
	@Override
	public void panelEventHappened(RvPanelEvent e) {
		
		RvPanel source = e.source();
		
		
		// Events outside EVENT_MASK cannot change a representation, so they are dropped.
		boolean eventTypeMatch = e.matchTypeMask(EVENT_MASK);

		if (!eventTypeMatch)
			return;

				
		// rep is null for a panel that has not been rigged; such a panel can still trigger a
		// redraw below.
		PanelRep rep = m_panelReps.get(source);

		if (rep != null)
			rep.isDirty = true;


		boolean panelShouldDisplay = source.shouldBeDisplayedIn(getPanel());
		// The rep's current group, or null when there is no rep.
		BranchGroup gp = RvUtil.defaultIfNull(rep, r -> r.theGroup, null);

		// Redraws when the source should appear here, or when it already has a group here that may
		// need changing or removing, for example after it closes.
		if (panelShouldDisplay || gp != null)		
			getPanel().forcePanelToRedraw();
	}

	
	/**
	 * Called at every pre-render pass; updatePanelRepresentation rebuilds only the reps that are
	 * dirty or have no group.
	 */
	private void updateAllPanelRepresentations() {
		
		m_panelReps.forEach( (panel, rep) -> {
			if (panel != getPanel()) { // I ignore my own panel...
				updatePanelRepresentation(panel);
			}

		});
		
	}
	
	/**
	 * Flags every rep dirty so that the next pre-render pass rebuilds all of them.
	 */
	public void invalidateAllPanelRepresentations() {
		
		m_panelReps.forEach( (panel, rep) -> {
			if (rep != null) { 
				rep.isDirty = true;
			}

		});
		
	}
	
	
	/**
	 * Rebuilds one panel's group when it is dirty or missing, and swaps it under m_objectsBG.
	 * Unrigged panels are ignored.
	 */
	public void updatePanelRepresentation(RvPanel p) {
		
		PanelRep rep = m_panelReps.get(p);

		if (rep == null)
			return;

		
		// Locks on the rep so that concurrent callers, such as the render pass and rigEvents, do
		// not both swap its group.
		synchronized (rep) {

			BranchGroup prevBG = rep.theGroup;

			if (rep.isDirty || prevBG == null) {

				// The panel gets the previous group and may return it to be reused, return a new
				// group, or return null to show nothing.
				BranchGroup newBG = p.getRepresentation(getPanel(), prevBG);

				BranchGroup fatherBG = m_objectsBG;

				// Re-parenting is needed only when the panel returned a different instance.
				if (newBG != prevBG) {

					if (rep.theGroup != null) {
						// indexOfChild returns -1 when the old group is no longer under
						// m_objectsBG; removal is skipped in that case.
						if (fatherBG.indexOfChild(prevBG) != -1)
							fatherBG.removeChild(prevBG);
					}

					if (newBG != null) {
						fatherBG.addChild(newBG);
					}

				}
				// Stored even when null; a null group forces a rebuild on the next call regardless
				// of the dirty flag.
				rep.theGroup = newBG;

			}

			// Cleared even when nothing was rebuilt, because the group is now current.
			rep.isDirty = false;		
		}
	}
	
	
	/**
	 * Shows the laser of a point-of-view pivot panel as the 3D cursor. Does nothing for a null
	 * cursor or a pivot of any other kind.
	 */
	public void updateCursor3DRepresentation(RvCursor3D cursor) {
		
		if (cursor == null)
			return;
	
		RvPanel srcPanel = cursor.pivotPanel();

    	if(srcPanel instanceof RvPanelPointOfView)
    	{
    		RvPanelPointOfView panelPov = (RvPanelPointOfView)srcPanel;
    		
    		// The cursor is emptied before the laser is fetched, so a null laser leaves the cursor
    		// showing nothing.
    		m_cursor3D.removeAllChildren();
    		BranchGroup bgLaser = panelPov.getLaserRepresentation();
    		
    		if (bgLaser == null)
    			return;

    		m_cursor3D.addChild(bgLaser);
    		
    		return;
    	}
		
	}


	

	/**
	 * Builds the full scene tree below the root, then creates a scenegraph for every project the
	 * project manager already holds.
	 */
	public RvScenegraphManagerLight( @NotNull RvCanvas3D canvas )
	{	
		// A null canvas throws NullPointerException here before any node is built.
		m_canvas = Objects.requireNonNull(canvas);

		m_bgRoot = RvScenegraphHelper.createBG("ROOT", true);
				
		m_tgRoot = RvScenegraphHelper.createTG("ROOT TRANSFORMGROUP", true);
		// Transform write capability lets the root transform be changed after the scene is live.
		m_tgRoot.setCapability (TransformGroup.ALLOW_TRANSFORM_WRITE); 
		m_bgRoot.addChild(m_tgRoot);

		//---------------------------------------------------------------------

		//-------------------	
		m_scenegraphs = RvScenegraphHelper.createBG("SCENEGRAPHS", true);
		// Each project scenegraph's root is attached under this group by manageSingleScenegraph.
		m_tgRoot.addChild(m_scenegraphs);	
		
		//-------------------					
		m_scenegraphSupport = RvScenegraphHelper.createBG("SCENEGRAPH_SUPPORT", true);

		// Parent of everything that is not project data: highlight boxes, magnet support, cursor,
		// panel representations and miscellaneous groups.
		m_tgRoot.addChild(m_scenegraphSupport);	
		
		//-------------------					
		m_boundingBoxBG = RvScenegraphHelper.createBG("BB BRANCHGROUP", false);
		m_boundingBoxTG = RvScenegraphHelper.createTG("BB TRANSFORMGROUP", false);
		m_boundingBoxBG.addChild(m_boundingBoxTG);
		// The five highlight box holders are attached under m_boundingBoxTG in the order hovered,
		// selected, assembly-part hovered, assembly-part selected, group selected.
		m_scenegraphSupport.addChild(m_boundingBoxBG);
		
		
		//-------------------
		m_translationGroupBB_hovered = new TransformGroup(RvDEItem.IDENTITY);
		// Write capability is needed so the box can be moved onto the element it highlights.
		m_translationGroupBB_hovered.setCapability (TransformGroup.ALLOW_TRANSFORM_WRITE); 
		m_boundingBoxTG.addChild(m_translationGroupBB_hovered);
		//-------------------
		Appearance   appBB_hovered = RvCanvas3D.getAppearanceInstance(RvAppState.ElementStatus.HOVERED, "BB", "",false, null, null,canvas, false);
		Shape3D shpBB_hovered        = new Shape3D();
		shpBB_hovered.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		RvGeometryManager.assignGeometryToShape(shpBB_hovered, "WIRED_BOX");
		shpBB_hovered.setAppearance(appBB_hovered);
		// Not pickable, so picking rays pass through highlight boxes.
		shpBB_hovered.setPickable(false);
		shpBB_hovered.setUserData(null);
		//-------------------
		Switch m_switchBB_hovered    = new Switch(); 
		m_switchBB_hovered.setCapability(Switch.ALLOW_SWITCH_WRITE );
		m_switchBB_hovered.addChild(shpBB_hovered);
		// The null child at index 1 makes whichChild 1 show nothing; all five switches start
		// hidden this way, and clear sets them back to 1.
		m_switchBB_hovered.addChild(null);
		m_switchBB_hovered.setWhichChild(1);
		m_translationGroupBB_hovered.addChild(m_switchBB_hovered);      

		//-------------------
		m_translationGroupBB_selected = new TransformGroup(RvDEItem.IDENTITY);
		m_translationGroupBB_selected.setCapability (TransformGroup.ALLOW_TRANSFORM_WRITE); 
		m_boundingBoxTG.addChild(m_translationGroupBB_selected);
		//-------------------
		Appearance   appBB_selected = RvCanvas3D.getAppearanceInstance(RvAppState.ElementStatus.SELECTED, "BB", "",false, null, null,canvas, false);			
		Shape3D shpBB_selected = new Shape3D();
		shpBB_selected.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		RvGeometryManager.assignGeometryToShape(shpBB_selected, "WIRED_BOX");
		shpBB_selected.setAppearance(appBB_selected);
		shpBB_selected.setPickable(false);
		shpBB_selected.setUserData(null);
		//-------------------
		Switch m_switchBB_selected = new Switch(); 
		m_switchBB_selected.setCapability(Switch.ALLOW_SWITCH_WRITE );
		m_switchBB_selected.addChild(shpBB_selected);
		m_switchBB_selected.addChild(null);
		m_switchBB_selected.setWhichChild(1);
		m_translationGroupBB_selected.addChild(m_switchBB_selected);      

		//-------------------
		m_assemblyPartTranslationGroupBB_hovered = new TransformGroup(RvDEItem.IDENTITY);
		m_assemblyPartTranslationGroupBB_hovered.setCapability (TransformGroup.ALLOW_TRANSFORM_WRITE); 
		m_boundingBoxTG.addChild(m_assemblyPartTranslationGroupBB_hovered);
		//-------------------
		Appearance   appBB_hoveredAssemblyPart = RvCanvas3D.getAppearanceInstance(RvAppState.ElementStatus.HOVERED, "BB_ASSEMBLY_PART", "",false, null, null,canvas, false);
		Shape3D shpBB_hoveredAssemblyPart        = new Shape3D();
		shpBB_hoveredAssemblyPart.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		RvGeometryManager.assignGeometryToShape(shpBB_hoveredAssemblyPart, "WIRED_BOX");
		shpBB_hoveredAssemblyPart.setAppearance(appBB_hoveredAssemblyPart);
		shpBB_hoveredAssemblyPart.setPickable(false);
		shpBB_hoveredAssemblyPart.setUserData(null);
		//-------------------
		Switch m_switchBB_hoveredAssemblyPart    = new Switch(); 
		m_switchBB_hoveredAssemblyPart.setCapability(Switch.ALLOW_SWITCH_WRITE );
		m_switchBB_hoveredAssemblyPart.addChild(shpBB_hoveredAssemblyPart);
		m_switchBB_hoveredAssemblyPart.addChild(null);
		m_switchBB_hoveredAssemblyPart.setWhichChild(1);
		m_assemblyPartTranslationGroupBB_hovered.addChild(m_switchBB_hoveredAssemblyPart);      

		//-------------------
		m_assemblyPartTranslationGroupBB_selected = new TransformGroup(RvDEItem.IDENTITY);
		m_assemblyPartTranslationGroupBB_selected.setCapability (TransformGroup.ALLOW_TRANSFORM_WRITE); 
		m_boundingBoxTG.addChild(m_assemblyPartTranslationGroupBB_selected);
		//-------------------
		Appearance   appBB_selectedAssemblyPart = RvCanvas3D.getAppearanceInstance(RvAppState.ElementStatus.SELECTED, "BB_ASSEMBLY_PART", "",false, null, null,canvas, false);			
		Shape3D shpBB_selectedAssemblyPart = new Shape3D();
		shpBB_selectedAssemblyPart.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		RvGeometryManager.assignGeometryToShape(shpBB_selectedAssemblyPart, "WIRED_BOX");
		shpBB_selectedAssemblyPart.setAppearance(appBB_selectedAssemblyPart);
		shpBB_selectedAssemblyPart.setPickable(false);
		shpBB_selectedAssemblyPart.setUserData(null);
		//-------------------
		Switch m_switchBB_selectedAssemblyPart = new Switch(); 
		m_switchBB_selectedAssemblyPart.setCapability(Switch.ALLOW_SWITCH_WRITE );
		m_switchBB_selectedAssemblyPart.addChild(shpBB_selectedAssemblyPart);
		m_switchBB_selectedAssemblyPart.addChild(null);
		m_switchBB_selectedAssemblyPart.setWhichChild(1);
		m_assemblyPartTranslationGroupBB_selected.addChild(m_switchBB_selectedAssemblyPart);      

		//-------------------
		m_groupTranslationGroupBB_selected = new TransformGroup(RvDEItem.IDENTITY);
		m_groupTranslationGroupBB_selected.setCapability (TransformGroup.ALLOW_TRANSFORM_WRITE); 
		m_boundingBoxTG.addChild(m_groupTranslationGroupBB_selected);
		//-------------------
		Appearance   appBB_selectedGroup = RvCanvas3D.getAppearanceInstance(RvAppState.ElementStatus.SELECTED, "BB_GROUP", "",false, null, null,canvas, false);			
		Shape3D shpBB_selectedGroup = new Shape3D();
		shpBB_selectedGroup.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		// Only the group box uses the "WIRED_BOX_GROUP" geometry key; the other four share
		// "WIRED_BOX".
		RvGeometryManager.assignGeometryToShape(shpBB_selectedGroup, "WIRED_BOX_GROUP");
		shpBB_selectedGroup.setAppearance(appBB_selectedGroup);
		shpBB_selectedGroup.setPickable(false);
		shpBB_selectedGroup.setUserData(null);
		//-------------------
		Switch m_switchBB_selectedGroup = new Switch(); 
		m_switchBB_selectedGroup.setCapability(Switch.ALLOW_SWITCH_WRITE );
		m_switchBB_selectedGroup.addChild(shpBB_selectedGroup);
		m_switchBB_selectedGroup.addChild(null);
		// Starts hidden like the others; updateSelectionBBs attaches or detaches it according to
		// the selected group.
		m_switchBB_selectedGroup.setWhichChild(1);
		m_groupTranslationGroupBB_selected.addChild(m_switchBB_selectedGroup);      



		//-------------------					
		m_magnetSupportBG = RvScenegraphHelper.createBG("MAGNET SUPPORT BRANCHGROUP", false);
		m_magnetSupportTG = RvScenegraphHelper.createTG("MAGNET SUPPORT TRANSFORMGROUP", false);
		m_magnetSupportBG.addChild(m_magnetSupportTG);
		m_scenegraphSupport.addChild(m_magnetSupportBG);
		
		//-------------------					
		m_cursor3DBG = RvScenegraphHelper.createBG("CURSOR3D BRANCHGROUP", false);
		m_scenegraphSupport.addChild(m_cursor3DBG);				
		// Replaces the TransformGroup created by the field initializer; cursor3DTG returns this
		// one.
		m_cursor3D = RvScenegraphHelper.createTG("CURSOR3D TRANSFORMGROUP", false);				
		m_cursor3DBG.addChild(m_cursor3D);

		//-------------------					
		m_objectsBG = RvScenegraphHelper.createBG("OBJECTS BRANCHGROUP", true);
		// Representations of rigged panels are attached to and removed from this group.
		m_scenegraphSupport.addChild(m_objectsBG);
		
		//-------------------
		m_generalMiscGroupBG = RvScenegraphHelper.createBG("GEN MISC BRANCHGROUP", true);				
		m_generalMiscGroupTG = RvScenegraphHelper.createTG("GEN MISC TRANSFORMGROUP", true);				
		m_generalMiscGroupBG.addChild(m_generalMiscGroupTG);
		m_scenegraphSupport.addChild(m_generalMiscGroupBG);
		
		//-------------------
		m_userDefinedObjectsGroupBG = RvScenegraphHelper.createBG("USER DEFINED OBJECTS BRANCHGROUP", true);				
		m_userDefinedObjectsGroupTG = RvScenegraphHelper.createTG("USER DEFINED OBJECTS TRANSFORMGROUP", true);		
		// Read and write transform capabilities let setUserDefinedObjects change the transform
		// after the scene is live.
		m_userDefinedObjectsGroupTG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ); 
		m_userDefinedObjectsGroupTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE); 
		m_userDefinedObjectsGroupBG.addChild(m_userDefinedObjectsGroupTG);
		// User objects sit under the misc transform group, so they also follow its transform.
		m_generalMiscGroupTG.addChild(m_userDefinedObjectsGroupBG);
		
		//-------------------
		m_locatorRepParentBG = RvScenegraphHelper.createBG("LOCATOR REPRESENTATION PARENT BRANCHGROUP", true);				
		// show replaces this group's single child with a locator representation.
		m_generalMiscGroupTG.addChild(m_locatorRepParentBG);

		 
	    final RvProjectManager projectManager = RvProjectManager.getCurrent();	    
	    for (final RvProject project : projectManager.getProjects(RvProject.class)) {
	        // No group-structure or station update is requested at construction, only creation and
	        // orientation of the scenegraphs.
	        addOrUpdateProject(project, false, false, null);
	    }
	}
	
	public RvScenegraphLight getScenegraph(IRvProject project) {
		return m_scenegraphsPerProject.get(project);
	}

	/**
	 * Creates or re-orients the scenegraph of one project, or re-orients all existing scenegraphs
	 * when the project is null. Optionally refreshes stations and rebuilds displayed items.
	 */
	public void addOrUpdateProject(RvProject project, boolean bUpdateGroupStructure, boolean bUpdateStations, List<StationType> concernedTypes) {
	    // We make sure that the locator representation is correctly updated from the source locator and its matrix members
		final RvPanel panel;
		
		// A point-of-view panel is resynchronized with its locator before any scenegraph is
		// oriented.
		if ((panel = getPanel()) instanceof RvPanelPointOfView) {
			final RvPanelPointOfView pov = (RvPanelPointOfView) panel;
			pov.resynchronizeWithLocator();
		}
	    
	    // A null project touches only scenegraphs already in the map; none are created in that
	    // branch.
	    if (project != null) {
	        manageSingleScenegraph(project, bUpdateStations, concernedTypes);
	    } else {
	        manageMultiScenegraphs(bUpdateStations, concernedTypes);
	    }
	        
	    // With a null project, every scenegraph is emptied before the displayed items are rebuilt.
	    if (bUpdateGroupStructure) {
	        updateGroupStruct(project);
	    }
	}

	public void updateBilboardDisplay()
	{
		for(Map.Entry<IRvProject, RvScenegraphLight> entry : m_scenegraphsPerProject.entrySet())
		{
			RvScenegraphLight scenegraph = entry.getValue();
			scenegraph.updateBilboardDisplay();
		}	
	}

	/**
	 * Optionally refreshes the stations of the given types, then re-orients every scenegraph to
	 * the common system.
	 */
	private void manageMultiScenegraphs(boolean bUpdateStations, List<StationType> concernedTypes) {

		for(Map.Entry<IRvProject, RvScenegraphLight> entry : m_scenegraphsPerProject.entrySet())
		{
			RvScenegraphLight scenegraph = entry.getValue();
			if(bUpdateStations) scenegraph.setStationsLight(concernedTypes);

			scenegraph.orientToTheCommonCoordinateSystem();
		}
	}

	private void manageSingleScenegraph(final RvProject project, boolean bUpdateStations, List<StationType> concernedTypes) {
		// computeIfAbsent with a null-returning function adds no mapping and returns the existing
		// scenegraph or null; the explicit put below performs the creation.
		RvScenegraphLight scenegraphThisProject = m_scenegraphsPerProject.computeIfAbsent(project, p -> null);
		// create the scenegraph of this project if it does not exist yet
		if (scenegraphThisProject == null) {
			scenegraphThisProject = new RvScenegraphLight(project, this);  
			m_scenegraphsPerProject.put(project, scenegraphThisProject);
			
			// A scenegraph whose root is null is still recorded in the map but adds nothing to the
			// scene.
			if(scenegraphThisProject.getRoot() != null) m_scenegraphs.addChild(scenegraphThisProject.getRoot()); 
		}   
		
		// Re-oriented on every call, including for an existing scenegraph, so project matrix
		// changes are picked up.
		scenegraphThisProject.orientToTheCommonCoordinateSystem();
			    
		if (bUpdateStations) {
			scenegraphThisProject.setStationsLight(concernedTypes);    
		}
	}

	/**
	 * Empties one or all scenegraphs of items and octree contexts, then rebuilds the automatic
	 * display.
	 */
	private void updateGroupStruct(RvProject project) {
		if (project == null)
		{
			// Light version only concerns the given scenegraph or all scenegraphs
			for(Map.Entry<IRvProject, RvScenegraphLight> entry : m_scenegraphsPerProject.entrySet())
			{
				RvScenegraphLight scenegraph = entry.getValue();
				scenegraph.removeAllItemsAndOctreeContextsLight();
			}		
		}
		else
		{
			// Expects a scenegraph to exist for a non-null project; get returns null for an
			// unknown project and the call then throws.
			m_scenegraphsPerProject.get(project).removeAllItemsAndOctreeContextsLight();		
		}

		// The model octree task then decides afresh which items to show.
		updateAutoItemsDisplayed();
	}

	// Do nothing !
	public void acknowledgeCameraPositionChanged(RvCameraPositionChangedEvent event)
	{
		
	}


	/**
	 * Queues a camera event for the background drain and flags running camera work to abort.
	 */
	public void pushEvent(RvCameraPositionChangedEvent event)
	{
		// Locks in the same order as the drain, s_eventStackLock first. That order must be kept to avoid
		// deadlock.
		synchronized(s_eventStackLock)
		{
	    	// Locks the future object currently referenced by s_schedule while checking whether it
	    	// still runs.
	    	synchronized(s_schedule)
	    	{
	    		// The 500 ms task from construction is replaced only if it has stopped; the new
	    		// one runs every 50 ms.
	    		if (s_schedule == null || s_schedule.isCancelled() || s_schedule.isDone())
	    		{
	    			s_schedule = s_adjustToViewerEventManager.scheduleAtFixedRate( () -> manageCameraPositionChangedEvents(),
		    				0, 50, TimeUnit.MILLISECONDS);
	    			
	    		}
	    	}

			// Added while still holding the queue lock, so the drain either takes this event now
			// or finds it at its next run.
			s_eventStack.add(event);
			// lazySet is enough here: the drain clears the flag only while holding the same lock.
			bAbortCameraPositionChangedTask.lazySet(true);
		}

	}

	
	
	/**
	 * Lets every scenegraph paint its 2D overlay onto the same Graphics2D.
	 */
	public void drawOverlay(final Graphics2D draw)
	{
		for(Map.Entry<IRvProject, RvScenegraphLight> entry : m_scenegraphsPerProject.entrySet())
		{
			entry.getValue().drawOverlay(draw);
		}		
	}


	/**
	 * Recomputes point-of-view item visibility for one project, or for all when the project is
	 * null; does nothing on an inactive canvas.
	 */
	public void recalculatePovItemsVisibility(IRvProject project)
	{
		if (!isActiveCanvas())  return;
		
		if (project == null)
		{
			for(Map.Entry<IRvProject, RvScenegraphLight> entry : m_scenegraphsPerProject.entrySet())
			{
				RvScenegraphLight scenegraph = entry.getValue();
				scenegraph.recalculatePovItemsVisibilityLight();
			}	

			return;
		}
		
		RvScenegraphLight scenegraph = m_scenegraphsPerProject.get(project);
		if (scenegraph != null)
			scenegraph.recalculatePovItemsVisibilityLight();
	}



    
	/**
	 * Returns the first overlay item found at the pixel, scanning scenegraphs in HashMap order,
	 * which is unspecified when several overlap.
	 */
	public RvDEItem getFirstFoundOverlayPickedItem( int pixelPosX, int pixelPosY)
	{		
		RvDEItem pickedItemThisScenegraph = null;
		for(Map.Entry<IRvProject, RvScenegraphLight> entry : m_scenegraphsPerProject.entrySet())
		{
			RvScenegraphLight scenegraph = entry.getValue();
			pickedItemThisScenegraph = scenegraph.getFirstFoundOverlayPickedItem(pixelPosX, pixelPosY);
			
			if(pickedItemThisScenegraph != null)
			{				
				return pickedItemThisScenegraph;
			}
		}

		return null;
	}

	/**
	 * returns Bounding Box data expressed in the common coordinate system
	 */
	public RvBoundingBox getCurrentDisplayedItemsBB(boolean bIncludingOctrees, boolean bIncludingUserObjects)
	{		
		// Starts empty; each valid per-project box is moved from data to common coordinates before
		// being merged.
		RvBoundingBox boundsInGlobalSystem = new RvBoundingBox();

		for(Map.Entry<IRvProject, RvScenegraphLight> entry : m_scenegraphsPerProject.entrySet())
		{
			RvScenegraphLight scenegraph = entry.getValue();
			RvBoundingBox boundingBoxInData = scenegraph.getCurrentDisplayedItemsBB(bIncludingOctrees);

			if (RvBoundingBox.isValid(boundingBoxInData))
			{

				IRvProject project = entry.getKey();
				// A null project key gives a null matrix, which is handed to
				// getTransformedBoundingBox as is.
				Matrices.Mat4d matDataToCS = (project != null ? project.getMatDataToCommon(false) : null);
				RvBoundingBox boundingBoxInGlobal = boundingBoxInData.getTransformedBoundingBox(matDataToCS);
				boundsInGlobalSystem.add(boundingBoxInGlobal);
			}
		}

		// User objects are added without conversion, since getCurrentDisplayedUserObjectsBB
		// already returns common coordinates.
		if (bIncludingUserObjects)
		{
			RvBoundingBox boundingBoxUserObjects = getCurrentDisplayedUserObjectsBB();
			if (RvBoundingBox.isValid(boundingBoxUserObjects))
			{
				boundsInGlobalSystem.add(boundingBoxUserObjects);
			}
		}

		return boundsInGlobalSystem;
	}
	
	public RvBoundingBox getCurrentDisplayedUserObjectsBB()
	{
		// Returns null, not an empty box, when there are no user objects; callers test the result
		// with RvBoundingBox.isValid.
		if (m_userDefinedObjectsGroupTG.numChildren() == 0)
		{
			return null;
		}

		RvBoundingBox boundsInGlobalSystem = null;

		try
		{
			// The group's bounds are converted to a box, and its two corners span the result.
			BoundingBox bb = new BoundingBox(m_userDefinedObjectsGroupTG.getBounds());		
			Points.Point3d lower = new Points.Point3d(); bb.getLower(lower);
			Points.Point3d upper = new Points.Point3d(); bb.getUpper(upper);

			boundsInGlobalSystem = new RvBoundingBox();
			boundsInGlobalSystem.add(lower);
			boundsInGlobalSystem.add(upper);
		}
		catch (Exception e)
		{
			// Any exception is logged and the method returns null.
			Rvlog.logger.error("error in getCurrentDisplayedUserObjectsBB");
			Rvlog.logger.error(Rvlog.toString(e));
		}

		return boundsInGlobalSystem;
	}
	
	
    /**
     * Concatenates the canvas name with each scenegraph's description, one per line, skipping null
     * descriptions.
     */
    public String getMyDescription(boolean bWithItems, boolean bWithStations, boolean bWithExtras, boolean bWithItemDetails)
    {
        String myDescription = "CONTENT OF PANEL " + getCanvas().customName();

        for(Map.Entry<IRvProject, RvScenegraphLight> entry : m_scenegraphsPerProject.entrySet())
        {
            String description = entry.getValue().getMyDescription(bWithItems, bWithStations, bWithExtras, bWithItemDetails);

            if(description != null) myDescription += ("\n" + description);
        }


        return myDescription;
    }

    /**
     * Rebuilds item geometry in every scenegraph; skipped on an inactive canvas.
     */
    public void recalculateAllItemGeometries()
    {
    	if (!isActiveCanvas())
    		return;
    	
		for(Map.Entry<IRvProject, RvScenegraphLight> entry : m_scenegraphsPerProject.entrySet())
    	{
    		RvScenegraphLight scenegraph = entry.getValue();
    		scenegraph.recalculateAllItemGeometries();
    	}
    }

    /**
     * Null groups are ignored; anything else becomes a child of the support branch.
     */
    public void addSupportBG(BranchGroup bg)  {
    	if(bg != null) m_scenegraphSupport.addChild(bg);
    }
    
    public void addSupportTool(AbstractTool tool) {
    	// The tool builds its own group; a null result is dropped by addSupportBG.
    	addSupportBG(tool.createBG());
    }

    
    /**
     * Before each frame is rendered, every other panel's dirty representation is rebuilt. Always
     * returns false.
     */
    @Override
    public boolean onRenderPhase(RvCanvas3DRenderListener.Phases phase) {
    	
    	if (phase == RvCanvas3DRenderListener.Phases.PRE_RENDER) {
			updateAllPanelRepresentations();
    	}
    	
    	return false;
    }
    
  
  /**
   * False for a null element or when its project has no scenegraph here.
   */
  public boolean isCurrentlyDisplayed(final RvDEElement element)
  {
	if(element == null) return false;
    
    final RvScenegraphLight scenegraph = m_scenegraphsPerProject.get(element.getRelatedProject());
    
    if(scenegraph == null) return false;

    return scenegraph.isCurrentlyDisplayed(element);
  }
  

  
  /**
   * Forwards the modification of the provided DEItem to the scenegraph of its project
   * @param item the item to be updated
   */
  @Deprecated
  public void processSingleModification(RvDEItem item, RvDEItemEvent.Type modificationType, boolean bOnlyIfIsCurrentlyDisplayed, boolean bManageSelectionBoxes, RvGraphicalSettings.RedrawMethod redrawMethod)
  {
	// Null items and items whose project has no scenegraph are ignored.
	if(item == null) return;

    RvScenegraphLight scenegraph = m_scenegraphsPerProject.get(item.getRelatedProject());

    if(scenegraph == null) return;

    Rvlog.logger.debug("TODO : processSingleModification");
    scenegraph.processSingleModificationLight(item, modificationType, bOnlyIfIsCurrentlyDisplayed, bManageSelectionBoxes, redrawMethod);
  }


  /**
   * Clears each scenegraph according to the three flags. When items are cleared, all five
   * highlight boxes are also hidden.
   */
  public void clear( boolean bClearStations, boolean bClearItems, boolean bClearOctree)
  {	
	  for(Map.Entry<IRvProject, RvScenegraphLight> entry : m_scenegraphsPerProject.entrySet())
	  {
		  RvScenegraphLight scenegraph = entry.getValue();
		  scenegraph.clear(bClearStations, bClearItems, bClearOctree);
	  }
	 

	  // Each switch is set back to its null child and its user data dropped, so no highlight still
	  // refers to a cleared item.
	  if (bClearItems)
	  {
		  // Remove obsolete user data 
		  if(m_translationGroupBB_hovered.numChildren() > 0)
		  {
			  if( (Switch)m_translationGroupBB_hovered.getChild(0) != null)
			  {
				  Switch SW = (Switch)m_translationGroupBB_hovered.getChild(0);
				  SW.setWhichChild(1);
				  SW.setUserData(null); 
			  }  
		  }

		  if(m_translationGroupBB_selected.numChildren() > 0)
		  {
			  if( (Switch)m_translationGroupBB_selected.getChild(0) != null)
			  {
				  Switch SW = (Switch)m_translationGroupBB_selected.getChild(0);
				  SW.setWhichChild(1);
				  SW.setUserData(null); 
			  }
		  }

		  if(m_assemblyPartTranslationGroupBB_hovered.numChildren() > 0)
		  {
			  if( (Switch)m_assemblyPartTranslationGroupBB_hovered.getChild(0) != null)
			  {
				  Switch SW = (Switch)m_assemblyPartTranslationGroupBB_hovered.getChild(0);
				  SW.setWhichChild(1);
				  SW.setUserData(null); 
			  }
		  }

		  if(m_assemblyPartTranslationGroupBB_selected.numChildren() > 0)
		  {
			  if( (Switch)m_assemblyPartTranslationGroupBB_selected.getChild(0) != null)
			  {
				  Switch SW = (Switch)m_assemblyPartTranslationGroupBB_selected.getChild(0);
				  SW.setWhichChild(1);
				  SW.setUserData(null); 
			  }
		  }
		  
		  if(m_groupTranslationGroupBB_selected.numChildren() > 0)
		  {
			  if( (Switch)m_groupTranslationGroupBB_selected.getChild(0) != null)
			  {
				  Switch SW = (Switch)m_groupTranslationGroupBB_selected.getChild(0);
				  SW.setWhichChild(1);
				  SW.setUserData(null); 
			  }
		  }
		  
	  }

  }




	/**
	 * Fits the view to what is displayed. It runs while holding the map's monitor and does nothing
	 * on an inactive canvas.
	 */
	public void autoAdjustLookAt(boolean bIncludingPointCloud, boolean bIncludingUserObjects, boolean bFireEvent) {

		if (!isActiveCanvas())
			return;

		synchronized (m_scenegraphsPerProject) {
			
			useSuggestedLookAtWhenRelevant(bIncludingPointCloud, bIncludingUserObjects, bFireEvent);
			
		}
		
	}

	/**
	 * Default fit: excludes the point cloud, includes user objects and fires the event.
	 */
	public void autoAdjustLookAt()
	{
		autoAdjustLookAt(false, true, true);
	}

	
	/**
	 * Updates the "suggested LookAt" (taking into account what has been displayed) with respect to the given parameters
	 * and EFFECTIVELY PERFORM THE UPDATE ONLY IF IT IS RELEVANT. For instance : do not update the look at if there is nothing
	 * in the canvas => do not lose time !
	 * 
	 * @param bIncludingPointCloud
	 * @param bIncludingUserObjects
	 * @param bFireEvent
	 * @return true if the look at was modified, false otherwise
	 */
	public boolean useSuggestedLookAtWhenRelevant(boolean bIncludingPointCloud, boolean bIncludingUserObjects, boolean bFireEvent) {
		// 1) update bounding box
		RvBoundingBox bbInCommon = getCurrentDisplayedItemsBB(bIncludingPointCloud, bIncludingUserObjects);
		// An empty or invalid box means nothing is displayed, so the view is left unchanged and
		// false is returned.
		if (!RvBoundingBox.isValid(bbInCommon))
			return false;
		
		// 2) use the suggested look at
		m_canvas.useSuggestedLookAt(bbInCommon, null, bFireEvent);
		return true;
	}
	

	/**
	 * Hands a manual item set to the project's scenegraph, adding to or replacing what it
	 * displays; an unknown project is ignored.
	 */
	public void setItemsToDisplayManual(@NotNull Set<RvDEItem> itemsToDisplaySameProject, IRvProject project, boolean bAddToCurrentlyDisplayedItems)
	{		
		RvScenegraphLight scenegraphThisProject = m_scenegraphsPerProject.get(project); 
		if(scenegraphThisProject == null) return;

		scenegraphThisProject.setItemsToDisplayManualImmediateLight(itemsToDisplaySameProject, bAddToCurrentlyDisplayedItems);
	}
	
	public boolean isCurrentlyDisplayed(@NotNull RvDEItem item)
	{
		// Looks up the scenegraph through the item's own project; false when there is none.
		RvScenegraphLight scenegraphThisProject = m_scenegraphsPerProject.get(item.getRelatedProject()); 
		if(scenegraphThisProject == null) return false;
		return scenegraphThisProject.isCurrentlyDisplayed(item);
	}
	
	
	/** A safe collection containing the current stations **/
	@Deprecated
	public Set<RvPovItem> getDisplayedStationsCopy(IRvProject project) 
	{
		// Null when the project has no scenegraph.
		RvScenegraphLight scenegraph = m_scenegraphsPerProject.get(project); 		
		if(scenegraph == null) return null;	

		return scenegraph.getDisplayedStationsCopy();	
	}


	/**
	 * Recomputes the appearance of every displayed item in every scenegraph, then redraws. Skipped
	 * on an inactive canvas.
	 */
	public void recalculateAllAppearances()
	{
		if (!isActiveCanvas())
			return;
		
		for(Map.Entry<IRvProject, RvScenegraphLight> entry : m_scenegraphsPerProject.entrySet())
		{
			final RvScenegraphLight scenegraph = entry.getValue();
			scenegraph.recalculateAppearancesLight(scenegraph.getCurrentlyDisplayedItems(), false, true);
		}
		
		if (getPanel() != null)
			getPanel().forcePanelToRedraw();
	}






	/**
	 * The project argument is not used; the whole display is refreshed later on the Swing thread.
	 */
	public void removeGroupStructure(IRvProject project	) {

		if (!isActiveCanvas())
			return;

		SwingUtilities.invokeLater(() -> updateItemsAndOctreeNodesDisplayed(false));
	}


	
	/**
	 * A null or unknown project removes the stations of the given types from every scenegraph.
	 */
	public void removeStations(IRvProject project, List<StationType> concernedTypes)
	{		
		RvScenegraphLight scenegraph = m_scenegraphsPerProject.get(project); 
			
		if(scenegraph == null)
		{		
			for(Map.Entry<IRvProject, RvScenegraphLight> entry : m_scenegraphsPerProject.entrySet())
			{
				scenegraph = entry.getValue();
				scenegraph.removeStationsLight(concernedTypes);
			}
			
			return;
		}
		
		// Remove stations
		scenegraph.removeStationsLight(concernedTypes);
	}

	
	

	/**
	 * Refreshes the items whose class ids are listed, in every scenegraph; skipped on an inactive
	 * canvas.
	 */
	public void updateAllItemsOfType(List<Integer> concernedClassIds)
	{
		if (!isActiveCanvas())
			return;
		
		for(Map.Entry<IRvProject, RvScenegraphLight> entry : m_scenegraphsPerProject.entrySet())
		{
			RvScenegraphLight scenegraph = entry.getValue();
			scenegraph.updateAllItemsOfTypeLight(concernedClassIds);
		}
	}

	
	/**
	 * Synchronized on this manager, which is a different monitor from the map lock taken by
	 * autoAdjustLookAt.
	 */
	public synchronized void doDisplayMainCampaignPointCloud(IRvProject project, boolean bDraw)
	{
		RvScenegraphLight scenegraph = m_scenegraphsPerProject.get(project);
		if (scenegraph == null)
			return;
	
		scenegraph.doDisplayMainCampaignPointCloud(bDraw);
	}
	

	/**
	 * Runs the action once for each project scenegraph, in map order.
	 */
	public void forAllScenegraphs(final @NotNull Consumer<RvScenegraphLight> whatToDo)
	{
		for (Map.Entry<IRvProject, RvScenegraphLight> entry : m_scenegraphsPerProject.entrySet())
			whatToDo.accept(entry.getValue());

	}
	
	/**
	 * Stops at the first scenegraph that reports its main cloud displayed.
	 */
	public boolean isSomeMainCampaignPointCloudsDisplayed()
	{
		boolean res = false;
		
		for(Map.Entry<IRvProject, RvScenegraphLight> entry : m_scenegraphsPerProject.entrySet())
		{
			RvScenegraphLight scenegraph = entry.getValue();
			
			if (scenegraph.isMainCampaignPointCloudDisplayedIfExists())
			{
				res = true;
				break;
			}
		}
		
		return res;
	}
	
	
	/**
	 * Returns true for a project with no scenegraph here.
	 */
	public boolean isMainCampaignPointCloudDisplayedIfExists(IRvProject project)
	{
		RvScenegraphLight scenegraph = m_scenegraphsPerProject.get(project);
		if (scenegraph == null)
			return true;
		
		return scenegraph.isMainCampaignPointCloudDisplayedIfExists();
	}
	
	@Deprecated
	public RvOctreeContextGroup getOctreeContextGroup(RvOctreeContext octreeContext, IRvProject project)
	{		
		// Null when the project has no scenegraph.
		RvScenegraphLight concernedScenegraph = m_scenegraphsPerProject.get(project);
		return concernedScenegraph == null ? null : concernedScenegraph.getOctreeContextGroup(octreeContext);
	}

	/**
	 * The task is created empty on first use, then the contexts are added to it; bUpdate also
	 * requests a view update.
	 */
	public void acknowledgeOctreeContextsAdded(List<RvOctreeContext> octreeContexts, boolean bUpdate) {
		if (m_octreeTask == null)
			m_octreeTask = new OctreeTask(null, m_canvas, m_octreePtInfo);

		m_octreeTask.addOctreeContexts(octreeContexts, true);
		
		if (bUpdate)
			onPCInfoUpdated();
	}
	
	/**
	 * Contexts can be removed only if a task exists, but the view update still follows when
	 * bUpdate is set.
	 */
	public void acknowledgeOctreeContextsRemoved(List<RvOctreeContext> octreeContexts, boolean bUpdate) {
		if (m_octreeTask != null)
			m_octreeTask.removeOctreeContexts(octreeContexts, bUpdate);

		if (bUpdate)
			onPCInfoUpdated();
	}
	


	/**
	 * Recomputes which octree nodes are shown and requests a view update; needs an active canvas
	 * and an existing task.
	 */
	public void onOctreeContextsChanged() {

		if (!isActiveCanvas())
			return;

		if (m_octreeTask == null)
			return;

		m_octreeTask.updateOctreeNodesDisplayed(true);
		onPCInfoUpdated();
	}



	/**
	 * Replaces the point-cloud task with one built on the octree's default context, or with null
	 * when the octree is null. The old task is killed first.
	 */
	public void plugToPointCloudOctree(final RvPointCloudOctree octree)
	{

		if (!isActiveCanvas())
			return;
		
		if (m_octreeTask != null)
			m_octreeTask.kill();

		m_octreeTask = (octree != null) 
				? new OctreeTask(Arrays.asList(new RvOctreeContext[] { octree.defaultContext() }), getCanvas(), m_octreePtInfo)
				: null;

		// The shared observer is registered on the info object again on every call.
		m_octreePtInfo.addObserver(m_pcInfoObserver);
	}

	/**
	 * Sets the point limit now and defers the refresh of items and octree nodes to the Swing
	 * thread.
	 */
	public void acknowledgeNbPointsMaxAllowedForOctrees(int nbPointsMaxAllowed)
	{
		m_octreePtInfo.setMaxDisplayPoints(nbPointsMaxAllowed);
		
		SwingUtilities.invokeLater(() -> updateItemsAndOctreeNodesDisplayed(false));
	}

	
	public void onNbTrianglesMaxAllowedModified() {
		// Only items are refreshed for the triangle limit; the point cloud is left alone and the
		// view is not moved.
		SwingUtilities.invokeLater(() -> updateDisplayedContent(true, false, false));
	}
	

	public void onItemDisplayPixelThresholdModified() {
		SwingUtilities.invokeLater(() -> updateDisplayedContent(true, false, false));
	}
	
	
	public void onDistanceThresholdModified() {
		SwingUtilities.invokeLater(() -> updateDisplayedContent(true, false, false));
	}

	
	/**
	 * Skipped in MANUAL mode. Items and nodes are refreshed later on the Swing thread, while
	 * stations are synchronized immediately.
	 */
	public void updateAutoDisplayedContent(boolean bAdjustLookAt) {
		
		if (getPanel().contentMode() == RvAppState.PanelContentMode.MANUAL)
			return;

		SwingUtilities.invokeLater(() -> updateItemsAndOctreeNodesDisplayed(bAdjustLookAt));
		updateStationsDisplayed();
	}
	
	
	/**
	 * Each scenegraph reconciles its station display; skipped on an inactive canvas.
	 */
	public void updateStationsDisplayed() {
	
		if (!isActiveCanvas())
			return;
		
		for(final Map.Entry<IRvProject, RvScenegraphLight> entry : m_scenegraphsPerProject.entrySet())
		{
			final RvScenegraphLight scenegraph = entry.getValue();
			scenegraph.synchronizeStationsLight();
		}
	
	}

	/**
	 * Refreshes both items and point-cloud nodes.
	 */
	public void updateItemsAndOctreeNodesDisplayed(boolean bAdjustLookAt) {
		updateDisplayedContent(true, true, bAdjustLookAt);
	}

	
	/**
	 * Refreshes items and/or point-cloud nodes, optionally fitting the view first. Does nothing on
	 * an inactive canvas.
	 */
	public void updateDisplayedContent(boolean bUpdateItems, boolean bUpdatePointCloud, boolean bAdjustLookAt) {

		if (!isActiveCanvas())
			return;
		
		boolean bForceUpdate = false;
		
		if (bAdjustLookAt) {
			// A locked canvas position disables the fit, and the update then follows the flags
			// alone.
			if (!m_canvas.lockPosition()) {

				final RvBoundingBox allBB = new RvBoundingBox();

				// 1) update bounding box
				for(final Map.Entry<IRvProject, RvScenegraphLight> entry : m_scenegraphsPerProject.entrySet())
				{
					final RvScenegraphLight scenegraph = entry.getValue();
					// The true argument makes octrees count in each project's box.
					RvBoundingBox bbInDataCoordSys = scenegraph.getCurrentDisplayedItemsBB(true);
					
					if (!RvBoundingBox.isValid(bbInDataCoordSys))
						continue;

					// Each box is moved to global coordinates with the scenegraph's own matrix
					// before being merged.
					final RvBoundingBox octreeBB = bbInDataCoordSys.getTransformedBoundingBox(scenegraph.getMatrixDataToGlobal());

					allBB.add(octreeBB);			
				}


				if (RvBoundingBox.isValid(allBB)) {
					// 2) use the suggested look at
					m_canvas.useSuggestedLookAt(allBB, null, false);
					bForceUpdate = true;
				}
			}
		}


		// After the view has moved, both refreshes run whatever the flags were. For example,
		// (true, false, true) with a valid box still refreshes the point cloud.
		if (bForceUpdate) {
			updatePointCloudOctreeNodesDisplayed();
			updateAutoItemsDisplayed();			
		}
		else {
			if (bUpdatePointCloud)
				updatePointCloudOctreeNodesDisplayed();
			
			if (bUpdateItems)
				updateAutoItemsDisplayed();
		}
			
		
	}

	
	public void updatePointCloudOctreeNodesDisplayed() {
		if (!isActiveCanvas())		// protection : I only update active canvas.
			return;

		// isActiveCanvas is known to be true at this point.
		if (hasAnActiveOctreeTask())
			m_octreeTask.updateOctreeNodesDisplayed(isActiveCanvas());
	}
	
	public boolean hasAnActiveOctreeTask()
	{
		if(m_octreeTask != null) return true;
		else                   return false;
	}
	
	public boolean hasAnActiveModelOctreeTask()
	{
		if(m_modelOctreeTask != null) return true;
		else                   		   return false;
	}
	
	/**
	 * Requires an existing point-cloud task.
	 */
	public void setOctreeLimitDepth(int limit)
	{		
		m_octreeTask.setLimitDepth(limit);		
	}
	
	
	public boolean makeClashesBlink(float clashAmplitude)
	{		
		// False when there is no point-cloud task.
		return hasAnActiveOctreeTask() ? m_octreeTask.makeClashesBlink(clashAmplitude) : false;
	}
		
	public void updatePointSizes(double pointSizeRatio)
	{		
		if(hasAnActiveOctreeTask()) m_octreeTask.updatePointSizeRatio(pointSizeRatio);
	}
	
	/**
	 * Places the selected, hovered and selected-group boxes. Selection is attached first, then
	 * hovered boxes are cleared if something is selected, then the hovered item is attached.
	 */
	public void updateSelectionBBs(RvDEItem currentlyMainSelectedItem, RvDEItem currentlyHoveredItem, RvDEItemGroup currentlySelectedGroup)
	{
		RvScenegraphHelper.attachBBToElement(currentlyMainSelectedItem, currentlySelectedGroup, m_translationGroupBB_selected, m_assemblyPartTranslationGroupBB_selected, getPanel());

	    if(currentlyMainSelectedItem != null)
	    {         	   
         	// A selected item clears both hovered boxes before the hovered item's box is attached
         	// again below.
         	RvScenegraphHelper.detachBB(m_translationGroupBB_hovered);
         	RvScenegraphHelper.detachBB(m_assemblyPartTranslationGroupBB_hovered);
	    }
	     
	    RvScenegraphHelper.attachBBToElement(currentlyHoveredItem, currentlySelectedGroup, m_translationGroupBB_hovered, m_assemblyPartTranslationGroupBB_hovered, getPanel());
	    
	    // The group box follows the group's own bounding box and is detached when no group is
	    // selected.
	    if(currentlySelectedGroup != null)
	    {
	    	RvScenegraphHelper.attachBBToBoundingBox(currentlySelectedGroup.getBoundingBox(), currentlySelectedGroup.getRelatedProject(), m_groupTranslationGroupBB_selected, getPanel(), currentlySelectedGroup);
	    }
	    else
	    { 
			RvScenegraphHelper.detachBB(m_groupTranslationGroupBB_selected);		
	    }

	}
	
	/**
	 * Reads the current selection and routes it. A multi-element selection only gets the group box
	 * around its combined box; anything else goes through the three-argument overload.
	 */
	public void updateSelectionBBs()
	{
		RvSelectionManager selectionManager = RvSelectionManager.getCurrent();
		if (selectionManager == null)
    		return;
		
		IRvPropertyProvider finestSelection;
		
		// For a multi-selection, the item and hovered boxes are left as they are.
		if ((finestSelection = selectionManager.getFinestSelection()) instanceof RvDEMultiElements)
		{
			RvDEMultiElements multiSeletionElements = (RvDEMultiElements)finestSelection;
			
			RvScenegraphHelper.attachBBToBoundingBox(multiSeletionElements.computeUniqueProjectBoundingBox(), multiSeletionElements.getUniqueProject(), m_groupTranslationGroupBB_selected, getPanel(), multiSeletionElements);
		}
		else
			updateSelectionBBs(selectionManager.getMySelectedItem(), selectionManager.getMyHoveredItem(), selectionManager.getMySelectedGroup());
	}
	
	/**
	 * Acts only when the finest selection is a multi-element one; otherwise nothing changes.
	 */
	private void updateMultipleSelectionBBs(RvSelectionManager selectionManager)
	{
		IRvPropertyProvider finestSelection;
		
		if ((finestSelection = selectionManager.getFinestSelection()) instanceof RvDEMultiElements)
		{
			RvDEMultiElements multiSeletionElements = (RvDEMultiElements)finestSelection;
			
			RvScenegraphHelper.attachBBToBoundingBox(multiSeletionElements.computeUniqueProjectBoundingBox(), multiSeletionElements.getUniqueProject(), m_groupTranslationGroupBB_selected, getPanel(), multiSeletionElements);
		}
	}
	
	/**
	 * Every scenegraph aligns its manipulator with the selected element.
	 */
	public void updateManipulatorWithCurrentSelection()
	{
		for(Map.Entry<IRvProject, RvScenegraphLight> entry : m_scenegraphsPerProject.entrySet())
		{
			RvScenegraphLight scenegraph = entry.getValue();
			scenegraph.updateManipulatorWithSelectedElement();
		}
	}

	/**
	 * Notifies whether this manager is related to some active 3DCanvas and is able as a consequence to update events
	 * 
	 * @return true if this manager is related to some active 3DCanvas and is able as a consequence to update events
	 */
	public boolean isActiveCanvas() { return getCanvas().isActive(); }
	

	/**
	 * Routes one item event to the scenegraph of the item's project. Ignored on an inactive canvas
	 * or for a null item.
	 */
	@Override
	public void onEventItem(RvDEItemEvent e)
	{
		if( !isActiveCanvas() ) return;

		
		RvDEItem item = e.item();
		if (item == null)
			return;

		switch (e.type()) {		

		case DRAWN_ON_TOP_VIEW_MODIFIED:
			// A top-view change matters only to a top-view panel that is not in MANUAL mode.
			if(!(getPanel().frameType() == RvAppState.FrameType.TOP_VIEW)) return;
			if (getPanel().contentMode() == RvAppState.PanelContentMode.MANUAL)
				return;
			
			RvScenegraphLight scenegraphTV = getScenegraph(item.getRelatedProject()); 

			if(scenegraphTV == null) return;
			scenegraphTV.processSingleModificationLight(item, null, false, true, null);
			break;

		case DRAWN_ON_POV_MODIFIED:
			if(! (getPanel().frameType() == RvAppState.FrameType.POV)) return;
			if (getPanel().contentMode() == RvAppState.PanelContentMode.MANUAL)
				return;
			RvScenegraphLight scenegraphPov = getScenegraph(item.getRelatedProject()); 

			if(scenegraphPov == null) return;
			scenegraphPov.processSingleModificationLight(item, null, false, true, null);
			break;

		case SRC_LOCATOR_NAME_MODIFIED:
		case TRANSPARENCY_MODIFIED:	
			// Name and transparency changes are processed only if the item is currently displayed
			// (third argument true).
			RvScenegraphLight scenegraphEvent = getScenegraph(item.getRelatedProject());
			if (scenegraphEvent == null)
				break;
			scenegraphEvent.processSingleModificationLight(item, null, true, true, null);
			break;
		// Name and comment changes only refresh the labels.
		case NAME_MODIFIED:	
		case COMMENTS_MODIFIED:
			RvScenegraphLight scenegraphName = getScenegraph(item.getRelatedProject());
			if (scenegraphName == null)
				break;
			scenegraphName.acknowledgeItemNameOrCommentsModifiedLight(item);
			break;
			
		case SELECTED_VERTEX_INDEX_MODIFIED:
		case APPEARANCE_MODIFIED:
			RvScenegraphLight scenegraphApp = getScenegraph(item.getRelatedProject());
			if (scenegraphApp == null)
				break;
			// Appearance changes recompute the appearance of this single item.
			Set<RvDEItem> concernedItems = new HashSet<>();
			concernedItems.add(item);
			scenegraphApp.recalculateAppearancesLight(concernedItems, true, true);
			break;

			
		case STRUCTURE_MODIFIED:
		case RECALCULATE_SHAPE:
		case SPECIFIC_DATA_MODIFIED:
			RvScenegraphLight scenegraphStruct = m_scenegraphsPerProject.get(item.getRelatedProject()); 
			if(scenegraphStruct == null) break;		

			// Structural and data changes rebuild the item with the NOP redraw method.
			scenegraphStruct.processSingleModificationLight(item, null, false, true, RvGraphicalSettings.RedrawMethod.NOP);

			break;
			
		case ITEM_DELETED:
			RvScenegraphLight scenegraphDelete = getScenegraph(item.getRelatedProject());
			if (scenegraphDelete == null)
				break;

			// The item is removed from its scenegraph, then the panel redraws so it disappears at
			// once.
			scenegraphDelete.processSingleDeletionLight(item, null, true);
			
			if (getPanel() != null)
				getPanel().forcePanelToRedraw();
			
			break;
		case DRAWN_ON_3D_MODIFIED:
			if(!(getPanel().frameType() == RvAppState.FrameType.VIEW3D)) return;
			if (getPanel().contentMode() == RvAppState.PanelContentMode.MANUAL)
				return;
			RvScenegraphLight scenegraph3D = getScenegraph(item.getRelatedProject());
			
			if (scenegraph3D == null)
				break;
			
			scenegraph3D.processSingleModificationLight(item, null, false, true, null);

			break;
			
		case DISPLAY_DISTANCE_THRESHOLD_MODIFIED:
			
			// Only logged; this event changes nothing in the display.
			Rvlog.logger.error("TODO : displayDistanceThresholdModified => CET EVENT DOIT ETRE TRAITEE DE FACON PLUS GLOBALE");
			break;
			
		case DISPLAY_OVERLAY_NAME_MODIFIED:
		case DISPLAY_OVERLAY_COMMENTS_MODIFIED:
		case RECALCULATE_OVERLAY_SHAPE:
			RvScenegraphLight scenegraphOverlay = getScenegraph(item.getRelatedProject());
			
			if (scenegraphOverlay == null)
				break;
				
			// The three overlay events all rebuild the item's overlay shape.
			scenegraphOverlay.acknowledgeItemOverlayShapeModifiedLight(item);
			break;
			
		case MATRIX_MODIFIED:
			RvScenegraphLight scenegraphMatrix = m_scenegraphsPerProject.get(item.getRelatedProject()); 
			if(scenegraphMatrix == null) break;		

			// The matrix event type is passed on explicitly, unlike the other cases, which pass
			// null.
			scenegraphMatrix.processSingleModificationLight(item, RvDEItemEvent.Type.MATRIX_MODIFIED, false, true, null);
			break;
			
		default:
			break;

		}


	}



	/**
	 * Routes a group-structure event to display refreshes. Any exception is logged rather than
	 * propagated, and an inactive canvas or a null event is ignored.
	 */
	@Override
	public void onEventGroup(RvGroupStructureEvent e)
	{
		try {

			if (!isActiveCanvas() || e == null)
				return;
			
			RvGroupStructureNode gsnode;			
			
			switch (e.type()) {	
			
			case GROUPS_REMOVED:			
			case GROUP_REMOVED:	
				// Group additions, removals and visibility changes refresh the display later,
				// except in MANUAL mode.
				if (getPanel().contentMode() == RvAppState.PanelContentMode.MANUAL)
					return;
				SwingUtilities.invokeLater(() -> updateItemsAndOctreeNodesDisplayed(false));
				break;
				
			case GROUP_ADDED:
			case GROUP_DRAWN_MODIFIED:				
				if (getPanel().contentMode() == RvAppState.PanelContentMode.MANUAL)
					return;
				SwingUtilities.invokeLater(() -> updateItemsAndOctreeNodesDisplayed(false));
				break;


			case GROUPS_MODIFIED:
				List<RvDEItemGroup> concernedGroups = e.getConcernedGroups();

				// An event with no groups is ignored.
				if (RvUtil.isNullOrEmpty(concernedGroups))
					break;


				// The display refresh is deferred, but the selection boxes are updated now so they
				// match the modified groups.
				SwingUtilities.invokeLater(() -> updateItemsAndOctreeNodesDisplayed(false));
				updateSelectionBBs();

				if (getPanel() != null)
					getPanel().forcePanelToRedraw();
				
				break;

			case GROUP_COLOR_MODIFIED:
				List<RvDEItemGroup> concernedGroupsColor = e.getConcernedGroups();
				if (RvUtil.isNullOrEmpty(concernedGroupsColor))
					break;
				
				// Collects the direct items of every concerned group; recursion is not used here.
				final Set<RvDEItem> concernedItems = new HashSet<>();
				
				for (RvDEItemGroup g : concernedGroupsColor)
					g.forAllItems( (RvDEItem item) -> { concernedItems.add(item); } );
				
				if (RvUtil.isNullOrEmpty(concernedItems))
					break;
				

				// Takes the project of the first item whose project is not null, in set order; the
				// items are assumed to share one project.
				IRvProject project = null;
				
				for(RvDEItem item : concernedItems) {
					
					if (project != null)
						break;
					
					project = item.getRelatedProject();
					
					
				}

				// The project is mapped through the project manager to the key used in the
				// scenegraph map.
				final RvScenegraphLight scenegraph = m_scenegraphsPerProject.get(RvProjectManager.getRelatedProject(project));
				if (scenegraph == null)
					break;

				// Appearances are recomputed on an RvTask in the background, off the calling
				// thread.
				new RvTask() {

					@Override
					public Integer doInBackground() {
						
						scenegraph.recalculateAppearancesLight(concernedItems, true, true);		

						return 0;
					}
				}.execute();
				
				
				break;
				

			case GROUP_MODIFIED:				
				gsnode = e.getGroupStructureNode();

				if (gsnode == null)
					break;

				final RvScenegraphLight scenegraphGroup = m_scenegraphsPerProject.get(RvProjectManager.getRelatedProject(gsnode));
				if (scenegraphGroup == null)
					break;

				SwingUtilities.invokeLater(() -> updateItemsAndOctreeNodesDisplayed(false));
				updateSelectionBBs();

				if (getPanel() != null) {
					getPanel().forcePanelToRedraw();
				}
				break;

			case MATRIX_MODIFIED:				
				gsnode = e.getGroupStructureNode();

				if (gsnode == null)
					break;

				final RvScenegraphLight scenegraph2 = m_scenegraphsPerProject.get(RvProjectManager.getRelatedProject(gsnode));
				if (scenegraph2 == null)
					break;

				// Moves the group to a kinematic branchgroup to simulate realtime behavior
				switch (e.getStage()) {
				case BEGIN	:
					if (getPanel() instanceof RvPanel3D)
						RvDebug.doNothing();
					scenegraph2.migrateToKinematicBG(gsnode.getItemGroup());
					break;
				case END	:
				case ABORT	:
					// Detaching before reprocessing makes the items take their final matrices from
					// their normal place in the scenegraph.
					scenegraph2.detachKinematicBG(gsnode.getItemGroup());
					scenegraph2.processItemsMatrixModifiedLight(gsnode.getItemGroup());
					
					
					SwingUtilities.invokeLater(() -> updateItemsAndOctreeNodesDisplayed(false));
					break;
				case MIDDLE:
					scenegraph2.updateKinematicBG(gsnode.getItemGroup(), e);
					break;
				default	:
					// An event without a known stage just reapplies the matrices at once.
					scenegraph2.processItemsMatrixModifiedLight(gsnode.getItemGroup());
					break;
				}

				// Every stage updates the selection boxes and redraws, so the boxes follow the
				// drag.
				updateSelectionBBs();

				if (getPanel() != null) {
					getPanel().forcePanelToRedraw();
				}
				break;				
			case STRUCTURE_MODIFIED:
				gsnode = e.getGroupStructureNode();

				if (gsnode == null)
					break;
				
				RvScenegraphLight scenegraph3 = m_scenegraphsPerProject.get(RvProjectManager.getRelatedProject(gsnode)); 
				if(scenegraph3 == null) break;		

				// A structure change is handled only if its node's project has a scenegraph, and
				// then refreshes the whole display later.
				SwingUtilities.invokeLater(() -> updateItemsAndOctreeNodesDisplayed(false));
				
				break;
				
			case ITEM_MOVED:	
				final RvDEItem item = e.item();
				if (item == null)
					break;
				
				final RvScenegraphLight scenegraphMove = getScenegraph(item.getRelatedProject());
				
				if (scenegraphMove == null)
					break;

				
				// A moved item is rebuilt in place in its scenegraph.
				scenegraphMove.processSingleModificationLight(item, null, false, true, null);
				
				break;

			case ITEM_ADDED:
			case ITEM_REMOVED:	
				final RvDEItem itemMoved = e.item();
				if (itemMoved == null)
					break;
				
				// In MANUAL mode, additions and removals are ignored.
				if (getPanel().contentMode() == RvAppState.PanelContentMode.MANUAL)
					return;

				final RvScenegraphLight scenegraphItem = getScenegraph(itemMoved.getRelatedProject());
				
				if (scenegraphItem == null)
					break;

				// An addition is processed as a modification; a removal as a deletion.
				if (e.type() == RvDEItemEvent.Type.ITEM_ADDED)
					scenegraphItem.processSingleModificationLight(itemMoved, null, false, true, null);
				else if (e.type() == RvDEItemEvent.Type.ITEM_REMOVED)
					scenegraphItem.processSingleDeletionLight(itemMoved, null, true);
			
				
				
				break;

			case STRUCTURE_RESET:			
				// A reset refreshes the whole display later, whatever the content mode.
				SwingUtilities.invokeLater(() -> updateItemsAndOctreeNodesDisplayed(false));				
				break;

			default			:
				break;

			}

		} catch (Exception ex) {
			Rvlog.logger.error("error in onEventGroup");
			Rvlog.logger.error(Rvlog.toString(ex));
		}
	}
	
	
	
    /**
     * Recomputes every station of one project's scenegraph; ignores an inactive canvas, a null
     * project or a project without a scenegraph.
     */
    private void updateStationsDisplayed(final IRvProject project)
    {	
    	if (!isActiveCanvas()) return;
    		
    	if(project == null) return;
    	
    	RvScenegraphLight scenegraph = m_scenegraphsPerProject.get(project); 
		if(scenegraph == null) return;

		scenegraph.recalculateAllStationsLight();
  }

	
	/**
	 * Among site events, only node additions, removals and modifications, POV additions and
	 * removals, and structure changes do anything; each recomputes the stations of the node's
	 * project.
	 */
	@Override
	public void DEItemAdded(RvSiteStructureEvent e)  {	
	}
	@Override
	public void DEItemRemoved(RvSiteStructureEvent e)  {
	}
	@Override
	public void DEItemModified(RvSiteStructureEvent e)  {		
	}
	@Override
	public void DEItemGroupModified(RvSiteStructureEvent e)  {
	}
	@Override
    public void DEItemSourceLocatorModified(RvSiteStructureEvent e)  {		
	}
	@Override
	public void siteStructureNodeSelectionModified(RvSiteStructureEvent e)  {	
	}
	@Override
	public void siteStructureNodeModified(RvSiteStructureEvent e)  {	
		
		updateStationsDisplayed( RvProjectManager.getRelatedProject(e.node()) );
	}
	@Override
	public void siteStructurePovModified(RvSiteStructureEvent e)  {	
	}
	@Override
	public void siteStructureNodeUserNameModified(RvSiteStructureEvent e)  {	
	}
	
	@Override
	public void siteStructureNodePovAdded(RvSiteStructureEvent e)  {	
		updateStationsDisplayed( RvProjectManager.getRelatedProject(e.node()) );
	}
	@Override
	public void siteStructureNodePovRemoved(RvSiteStructureEvent e)  {
		updateStationsDisplayed( RvProjectManager.getRelatedProject(e.node()) );			 
	}
	@Override
	public void siteStructureNodeDisplayParametersModified(RvSiteStructureEvent e)  
	{	
	}
	@Override
	public void siteStructureNodeAdded(RvSiteStructureEvent e)  {	
		updateStationsDisplayed( RvProjectManager.getRelatedProject(e.node()) );
	}
	@Override
	public void siteStructureNodeRemoved(RvSiteStructureEvent e)  {
		updateStationsDisplayed( RvProjectManager.getRelatedProject(e.node()) );		  
	}
	@Override
	public void structureModified(RvSiteStructureEvent e)  {
	    updateStationsDisplayed( RvProjectManager.getRelatedProject(e.node()) );
	}
	@Override
	public void metadataSetModified(RvSiteStructureEvent e)  {		
	}



	@Override
	public void pointCloudOctreeSelectionModified(RvSiteStructureEvent e) {
	}
	
	@Override
	public void octreeContextSelectionModified(RvSiteStructureEvent e) {
	}
	
	@Override
	public void transientDataManagerSelectionModified(RvSiteStructureEvent e) {
	}
	
	@Override
	public void transientDataSelectionModified(RvSiteStructureEvent e) {
	}



	/**
	 * Project addition, removal and update events are ignored; scenegraphs are created through
	 * addOrUpdateProject.
	 */
	@Override
	public void projectAdded(RvEvent e)
	{		
	}

	@Override
	public void projectRemoved(RvEvent e)
	{
	}

	@Override
	public void projectUpdated(RvGenericEvent e)
	{
	}

	/**
	 * Empties the project's scenegraph but leaves its entry in the map.
	 */
	@Override
	public void projectUnloaded(RvProjectEvent event)
	{
		if(event == null) return;
		
		RvScenegraphLight scenegraph = getScenegraph(event.getProject()); 
		if(scenegraph == null) return;		
		scenegraph.removeAllItemsAndOctreeContextsLight();
	}
	
	@Override
	public void projectIsActiveModified(RvGenericEvent e)
	{

	}

	
	/**
	 * After a load, rebuilds the displayed items if item data was loaded, shows the main point
	 * clouds of the loaded projects and requests a view update.
	 */
	@Override
	public void projectsLoaded(RvGenericEvent e)
	{
		if (!isActiveCanvas())
			return;
		
		RvConfigurationManager mgr = e.dataManager();
		
		// The "PROJECT" configuration item is cast to a project list without a check; no list
		// means nothing to do.
		List<IRvProject> projects = mgr != null ? (List<IRvProject>)mgr.getConfigurationItem("PROJECT") : null;		
		if (projects == null)
			return;
		else {
				

			mgr.getBoolean("loadedSite", false);
			boolean bLoadedDE   = mgr.getBoolean("loadedDE", false);
			mgr.getBoolean("loadedOctree", false);

				
			
			if (bLoadedDE)
				updateAutoItemsDisplayed();
		
			// Main campaign clouds are shown for every loaded project, whatever the loaded flags
			// say.
			getPanel().doDisplayMainCampaignPointClouds(projects, true);
			
			onPCInfoUpdated();
		}

	}
	

	/**
	 * Toggles normals only when a point-cloud task exists.
	 */
	public void toggleNormals()
	{
		if(hasAnActiveOctreeTask()) m_octreeTask.toggleShowNormals();
	}

	

	/**
	 * Runs the model octree's item display job, creating the task on first use. Skipped on an
	 * inactive canvas or in MANUAL mode.
	 */
	private void updateAutoItemsDisplayed() {

		if (!isActiveCanvas())
			return;
		
		if (getPanel().contentMode() == RvAppState.PanelContentMode.MANUAL)
			return;
		
		if(m_modelOctreeTask == null)  {
			m_modelOctreeTask = new RvModel3DOctreeTask(getCanvas(), m_modelOctreePtInfo);		
		}

		m_modelOctreeTask.runItemDisplayJob();		
		// The view update is requested after the job has been started.
		onPCInfoUpdated();
	}


	/**
	 * Refreshes highlight boxes and item appearances after a selection or hover change. Ignored on
	 * an inactive canvas or in MANUAL mode.
	 */
	@Override
	public void onEventSelection(final RvSelectionEvent event)
	{
		
		// I update only my active canvas
		if (!isActiveCanvas())
			return;

		if (getPanel().contentMode() == RvAppState.PanelContentMode.MANUAL)
			return;
		
		final boolean bVerbose = false;

		final RvSelectionEvent.SelectionEventType type = event.type();

		switch(type) {
		case MULTI_SELECTION:
		case MULTI_SELECTION_LIGHT:
			// For multi-selection, the group box is placed first, then each scenegraph updates the
			// listed items.
			updateMultipleSelectionBBs(RvSelectionManager.getCurrent());
			for(Map.Entry<IRvProject, RvScenegraphLight> entry : m_scenegraphsPerProject.entrySet())
			{
				final RvScenegraphLight scenegraph = entry.getValue();
				if(scenegraph == null) continue;		
				scenegraph.acknowledgeItemsSelectionModifiedLight(event.getItemsToUnselect(), event.getItemsToSelect());
			}
			
			if (getPanel() != null) {
				getPanel().forcePanelToRedraw();
			}
			break;
		case SELECTION_CHANGED: 
			if (bVerbose)
				Rvlog.debugs(getPanel().customName() + ": STARTING onEventSelection(SELECTION_CHANGED)");
			
			final StopWatch swComplete = new StopWatch();
			
			StopWatch sw = new StopWatch();

			// The boxes are updated before the appearance work.
			updateSelectionBBs();
			Map<IRvProject, List<RvDEItemGroup>> mapGroupsToUnselect = new HashMap<>();
			Map<IRvProject, List<RvDEItemGroup>> mapGroupsToSelect = new HashMap<>();
			
			List<RvDEItemGroup> groupsToUnselectThisProject;
			List<RvDEItemGroup> groupsToSelectThisProject;

			
			// Groups are sorted by project only when colorizing is on; otherwise both maps stay
			// empty and only the item lists below are used.
			if(RvGraphicalSettings.SETTING_COLORIZE_SELECTION)
			{				
				final List<RvDEItemGroup> groupsToUnselect = event.getGroupsToUnselect();
				final List<RvDEItemGroup> groupsToSelect   = event.getGroupsToSelect();
				
				if (!RvUtil.isNullOrEmpty(groupsToUnselect)) {
					for(final RvDEItemGroup group : groupsToUnselect)
					{
						IRvProject project = group.getRelatedProject();
						// Groups without a project are skipped, as they belong to no scenegraph.
						if (project == null)
							continue;

						groupsToUnselectThisProject = mapGroupsToUnselect.get(project);
						if (groupsToUnselectThisProject == null) {
							groupsToUnselectThisProject = new ArrayList<>();
							mapGroupsToUnselect.put(project, groupsToUnselectThisProject);
						}

						groupsToUnselectThisProject.add(group);
					}
				}

				if (!RvUtil.isNullOrEmpty(groupsToSelect)) {
					for(final RvDEItemGroup group : groupsToSelect)
					{
						IRvProject project = group.getRelatedProject();
						if (project == null)
							continue;

						groupsToSelectThisProject = mapGroupsToSelect.get(project);
						if (groupsToSelectThisProject == null) {
							groupsToSelectThisProject = new ArrayList<>();
							mapGroupsToSelect.put(project, groupsToSelectThisProject);
						}

						groupsToSelectThisProject.add(group);
					}
				}

			}
			

			if (bVerbose)
				Rvlog.debugs(getPanel().customName() + ":    preparing the lists took " + sw.getElapsed() + "ms");

			sw = new StopWatch();


			
			// Each scenegraph receives one set of every item whose look may change: items of its
			// own groups, recursively, plus the listed items.
			for(Map.Entry<IRvProject, RvScenegraphLight> entry : m_scenegraphsPerProject.entrySet())
			{
				final RvScenegraphLight scenegraph = entry.getValue();
				if(scenegraph == null) continue;		

		    	final Set<RvDEItem> itemsChanged = new HashSet<>();
				groupsToUnselectThisProject = mapGroupsToUnselect.get(entry.getKey());
				if (!RvUtil.isNullOrEmpty(groupsToUnselectThisProject)) {
					for (RvDEItemGroup group : groupsToUnselectThisProject)
						group.forAllItemsRecursive((item) -> { itemsChanged.add(item); });
				}

				
				// The item lists are not split by project, so every scenegraph receives them; the
				// set removes duplicates shared with the groups.
				List<RvDEItem> itemsToUnselect = event.getItemsToUnselect();
				if (!RvUtil.isNullOrEmpty(itemsToUnselect)) {
					for (final RvDEItem item : itemsToUnselect)
						itemsChanged.add(item);
				}
				
				
				groupsToSelectThisProject = mapGroupsToSelect.get(entry.getKey());
				if (!RvUtil.isNullOrEmpty(groupsToSelectThisProject)) {
					for (RvDEItemGroup group : groupsToSelectThisProject)
						group.forAllItemsRecursive((item) -> { itemsChanged.add(item); });
				}

				List<RvDEItem> itemsToSelect = event.getItemsToSelect();
				if (!RvUtil.isNullOrEmpty(itemsToSelect)) {
					for (final RvDEItem item : itemsToSelect)
						itemsChanged.add(item);
				}


				// Appearances are recomputed once per scenegraph for the whole set, rather than
				// item by item.
				scenegraph.recalculateAppearancesLight(itemsChanged, true, false);
			}

			if (bVerbose)
				Rvlog.debugs(getPanel().customName() + ":    acknowledging the lists took " + sw.getElapsed() + "ms");
			if (bVerbose)
				Rvlog.debugs(getPanel().customName() + ": onEventSelection(SELECTION_CHANGED) took " + swComplete.getElapsed() + "ms");

			
			if (getPanel() != null) {
				getPanel().forcePanelToRedraw();
			}
			
			break;
			
		case HOVER_CHANGED:
			updateSelectionBBs();

			// Hover changes give each scenegraph one-element lists, or empty ones when an item is
			// null.
			final List<RvDEItem> itemsChangedToUnhovered = new ArrayList<RvDEItem>();
			
			if(event.getItemToUnhover() != null) itemsChangedToUnhovered.add(event.getItemToUnhover());
			
			final List<RvDEItem> itemsChangedToHovered = new ArrayList<RvDEItem>();
			
			if(event.getItemToHover() != null) itemsChangedToHovered.add(event.getItemToHover());
			
			for(Map.Entry<IRvProject, RvScenegraphLight> entry : m_scenegraphsPerProject.entrySet())
			{
				RvScenegraphLight scenegraph = entry.getValue();
				if(scenegraph == null) continue;		
				scenegraph.acknowledgeItemsSelectionModifiedLight(itemsChangedToUnhovered, itemsChangedToHovered);
			}		
			break;
		}
		
	}




	/**
	 * Shows a locator representation as the only child of the locator parent group.
	 */
	public synchronized void show( @NotNull PovRepresentation theRepresentation )
	{
		BranchGroup locatorRepParent = locatorRepParentBG();
		BranchGroup root = theRepresentation.root;
		
		// Already showing it is only logged; the group is still cleared and the root added again.
		if ( locatorRepParent.indexOfChild(root) != -1 )
			Rvlog.logger.error("trying to show already displayed locator representation : " + root.getName());

		// Clearing first means at most one locator representation is shown at a time.
		locatorRepParent.removeAllChildren();
		locatorRepParent.addChild(root );
		
	
	}


	@Deprecated
	public @Nullable RvPanel getPanel() { return m_canvas.panel(); }

	public @NotNull RvCanvas3D getCanvas() { return m_canvas; }

	public BranchGroup getRoot(){ return m_bgRoot;}

	public TransformGroup cursor3DTG() {
		return m_cursor3D;
	}

	public BranchGroup objectsBG() {
		return m_objectsBG;
	}
	
	public TransformGroup generalMiscGroupTG() {
		return m_generalMiscGroupTG;
	}

	public BranchGroup locatorRepParentBG() {
		return m_locatorRepParentBG;
	}
	
	/**
	 * Removes every locator representation.
	 */
	public void clearLocatorRepParentBG() {
		m_locatorRepParentBG.removeAllChildren();
	}

	public void clearUserDefinedObjects() {
		
		// Removes every user object but keeps the current transform.
		m_userDefinedObjectsGroupTG.removeAllChildren();

	}
	
	public void addUserDefinedObject(BranchGroup obj) {
		
		try {
		
			// Any failure, for example an object that already has a parent, is logged instead of
			// thrown.
			m_userDefinedObjectsGroupTG.addChild(obj);
		
		} catch (Exception e) {
			Rvlog.logger.error("error in addUserDefinedObject");
			Rvlog.logger.error(Rvlog.toString(e));
		}

	}

	public void removeUserDefinedObject(BranchGroup obj) {
		
		try {
		
			// Detaches the object from its parent, whichever group that is; failures are logged.
			obj.detach();
		
		} catch (Exception e) {
			Rvlog.logger.error("error in removeUserDefinedObject");
			Rvlog.logger.error(Rvlog.toString(e));
		}

	}


	/**
	 * Replaces the user defined objects and applies the given matrix to them
	 * 
	 * @param objectsToDisplay
	 * @param matrixToApply matrix applied to the user defined objects, identity if null
	 */
	public void setUserDefinedObjects(Collection<BranchGroup> objectsToDisplay, Matrices.Mat4d matrixToApply)
	{		
		// Clears the old objects first, so the call replaces them rather than adding to them.
		clearUserDefinedObjects();
		
		for (BranchGroup bg : objectsToDisplay)
		{
			addUserDefinedObject(bg);
		}
		
		// A new Transform3D is the identity, which is applied when no matrix is given.
		Transform3D t = new Transform3D();
		if (matrixToApply != null)
		{
			t.set(matrixToApply);
		}
		
		m_userDefinedObjectsGroupTG.setTransform(t);
	}


	
	public int nbDisplayedPoints3D()
	{
		// The point count is narrowed to int.
		return (int) m_octreePtInfo.getNbDisplayPoints();
	}
	
	public int nbDisplayedTriangles()
	{
		return m_modelOctreePtInfo.getNbDisplayedTriangles();
	}

	public int nbDisplayedItems()
	{
		return m_modelOctreePtInfo.getNbDisplayedItems();
	}


	public AtomicBoolean bAbortCameraPositionChangedTask()
	{
		return bAbortCameraPositionChangedTask;
	}

	/**
	 * Runs on the scheduler thread. It takes the whole queue and passes only its last event on.
	 * With three camera moves queued within one period, only the third is acknowledged.
	 */
	public void manageCameraPositionChangedEvents() {

		try {

			ArrayList<RvCameraPositionChangedEvent> theStack = null;

			// Takes the whole pending list and replaces it under s_eventStackLock, so only that lock
			// is needed. Holding it briefly means pushEvent is not blocked while the events are
			// handled.
			synchronized(s_eventStackLock) {
				if (s_eventStack.size() > 0) {					
					theStack = s_eventStack;
					s_eventStack = new ArrayList<RvCameraPositionChangedEvent>();

					// Cleared together with the swap, so work started for these events is not told
					// to abort by events already handled.
					bAbortCameraPositionChangedTask.set(false);

				} else
					return;			
			}


			if (!RvUtil.isNullOrEmpty(theStack))
			{
				// Earlier events in the batch are superseded by the latest one and are dropped.
				final RvCameraPositionChangedEvent lastEvent = theStack.get(theStack.size() - 1); 

				acknowledgeCameraPositionChanged(lastEvent);
			}

		} catch (Throwable t) {
			Rvlog.logger.error(Rvlog.toString(t));
		}

	}

	public String getInfluenceStatus(IRvProject nullableProject) {
			
		// Requires the model octree task to exist, which updateAutoItemsDisplayed ensures.
		return m_modelOctreeTask.getInfluenceStatus(nullableProject);
	}

}

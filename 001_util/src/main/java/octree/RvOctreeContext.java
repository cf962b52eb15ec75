/*
 * Wraps a point-cloud octree with the state needed to draw and query it in one setting: two
 * matrices kept as inverses between the data and destination systems, a clipping manager, an
 * optional layer predicate, an optional imposed bounding box and a start node computed on demand.
 * Clipping changes reach the context through listener calls. Each one bumps a generation counter
 * and notifies Observable observers. The node-scoring callback compares that counter with the one
 * cached on a node's representation to decide whether to reuse or recompute the node's clipping
 * state. Scoring, picking and leaf-point iteration all begin at the start node and carry the
 * context's isolation and exclusion volumes. The context also exposes its values as scriptable
 * properties, string-named invoke calls and contextual menu toggles, and offers static helpers
 * that build clipping items.
 */
package octree;

import algo.IRvRegion;
import algo.IRvRegion.IntersectMode;
import algo.IRvRegion.IntersectState;

import app.IPayload;
import app.RvGenericEvent;
import app.appstate.RvAppState;
import app.appstate.RvAppState.FrameType;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.de.RvDEElement.ElementProperty;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.project.RvProject;
import app.project.RvProjectManager;

import campaign.RvAcquisitionCampaign;

import demolition.RvClippingManager;
import demolition.RvClippingManager.ClippingState;

import event.RvContextMenuEvent;

import io.project.IRvProject;

import java.awt.Color;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import object.obj3d.volumes.RvGenericBoxItem;

import octree.OctreeTask.ScoredNode;
import octree.RvOctreeNode.WalkingMethod;

import pov.RvOCLException;
import pov.panoramic.ErrorCodes;

import properties.IProperty;
import properties.IProperty.EditableState;
import properties.IProperty.Scriptable;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvAlgoSettings;

import tag.object.RvClippingItem;

import tasks.RvTask;

import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;

import util.RvDebug;
import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvMenuItem;
import util.components.popup.Separator;
import util.gen.IntRange;
import util.gen.RvBoundingBox;
import util.gen.RvBoundingBox2D;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvOctreeSpatialIndexingHelper;
import util.indexation.RvPointSearchParameters;
import util.logging.Rvlog;
import util.orga.Feature;
import util.pointcloud.RvPointCloudNormalCalculator;

import view.gen.RvCanvas3D;
import view.gen.RvPanel;
import view.threed.RvPanel3D;

import lorranix.IRvLorraNixListener;
import lorranix.RegionContainer;

/** Context in which an octree is used
 * <p/>
 * an octree, its transformation matrices, a predicate for the layer, the volume clipping and a dedicated starting node */
public class RvOctreeContext extends Observable implements IPayload, IRvLorraNixListener {
	/**
	 * Maps data coordinates into the destination system; both setters write this field and its
	 * partner together, so each is always the inverse of the other.
	 */
	protected Mat4d m_mtxDataToDestCS;
	protected Mat4d m_mtxDestCSToData;

	/**
	 * A null octree makes the context invalid, and most getters then fall back to empty strings,
	 * zero or null.
	 */
	protected RvPointCloudOctree m_octree;
	/**
	 * When valid, this box limits the start node and excludes whole nodes during scoring,
	 * independently of the volume clipping.
	 */
	protected RvBoundingBox      m_imposedBoundingBox;
	/**
	 * Optional filter on points. While it is non-null, scoring never marks a node INCLUDED, only
	 * PARTIALLY or EXCLUDED.
	 */
	private Predicate<IRvSpatialIndexingRecord>             m_layerPredicate;
	
	/**
	 * Opaque value for callers; the context never reads it.
	 */
	protected Object m_userData;

	/** this clipping is used if no volume clipping is specified individually via 'm_manClipping'
	 * <p/>
	 * @see #m_manClipping */
	@Deprecated
	private final static RvClippingManager s_manClippingDefault = new RvClippingManager();

	/** either the context's own clipping manager or 's_manClippingDefault' */
	private final RvClippingManager m_manClipping;

	/** name of the context, shown in its user name */
	private String m_name;

	/**
	 * Advertises only the octree properties, although getValue and setValue also answer the
	 * DRAWN_IN_3D and COLOR element properties.
	 */
	@Override
	public Stream<IProperty> getAllPropertiesStream() {
		return Stream.of(PointCloudOctreeProperty.values());
	}
	
	/**
	 * The getters on this line and the next three return neutral defaults when no octree is
	 * attached.
	 */
	public String acquisitionKey() { return m_octree != null ? m_octree.acquisitionKey() : ""; }
	public Path getRootDir() { return m_octree != null ? m_octree.getRootDir() : null; }
	public String getRootDirStr() { return m_octree != null ? m_octree.getRootDir().toString() : ""; }
	public long getTotalPoints() { return m_octree != null ? m_octree.getTotalPoints() : 0; }

	/**
	 * Tries the octree enum first, then the element enum, and defers to the interface default when
	 * the property is neither. Known enums with an unhandled constant reach the error log and
	 * return null.
	 */
	@Override public Object getValue(final IProperty prop) {
		final PointCloudOctreeProperty propOctree = prop.as(PointCloudOctreeProperty.class);
		if (propOctree == null) {
			final ElementProperty propEl = prop.as(ElementProperty.class);
			if (propEl == null) { return IPayload.super.getValue(prop); }
			
			// DRAWN_IN_3D reports the 3D display state of the project's main campaign cloud, not a
			// flag stored on this context.
			switch (propEl) {
				case DRAWN_IN_3D:
					return isShownIn3D();

				case COLOR:
					return getColor();
				default:
					break;
			}
		} else {
			switch (propOctree) {
				case NAME:
					return userName();
				case ACQUISITION_KEY:
					return acquisitionKey();
				case ROOT_DIR:
					return getRootDir();
				case IS_VALID:
					return isValid();
				case NB_POINTS:
					return getTotalPoints();
				case COLORIZED:
					return isColorized();
				default:
					break;
			}
		}
		Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValue(" + prop + ")");
		return null;
	}

	/**
	 * Only three properties can be written: DRAWN_IN_3D, COLOR and COLORIZED. Unhandled element
	 * properties return false silently, and unhandled octree properties log an error first.
	 */
	@Override public boolean setValue(final IProperty prop, final Object newValue, final boolean bInformWorld) {
		final PointCloudOctreeProperty propOctree = prop.as(PointCloudOctreeProperty.class);
		if (propOctree == null) {
			final ElementProperty propEl = prop.as(ElementProperty.class);
			if (propEl == null) { return IPayload.super.setValue(prop, newValue, bInformWorld); }
		
			switch (propEl) {
				case DRAWN_IN_3D:
					// A null or non-Boolean value here fails at the cast, so callers must pass a
					// Boolean.
					return setShownIn3D((Boolean) newValue);
					
				case COLOR:
					return setColor(newValue, bInformWorld);
				default:
					return false;
			}
		} else {
			switch (propOctree) {
				case COLORIZED:
					return setColorized(newValue, bInformWorld);
				default:
					Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".setValue(" + prop + ")");
					return false;
			}
		}
	}

	/**
	 * The editable set matches what setValue handles: DRAWN_IN_3D, COLOR and COLORIZED are
	 * enabled, and everything else is read-only.
	 */
	@Override public EditableState isPropertyEditable(final IProperty prop, final Object context) {
		final PointCloudOctreeProperty propOctree = prop.as(PointCloudOctreeProperty.class);
		if (propOctree == null) {
			final ElementProperty propEl = prop.as(ElementProperty.class);
			if (propEl == null) { return IPayload.super.isPropertyEditable(prop, context); }
			
			switch (propEl) {
				// @formatter:off
				case DRAWN_IN_3D : // @formatter:on
				case COLOR:
					return EditableState.ENABLED;

				default:
					return EditableState.READ_ONLY;
			}
		} else {
			switch (propOctree) {
				case COLORIZED:
					return EditableState.ENABLED;
				
				default:
					return EditableState.READ_ONLY;
			}
	
		}
	}

	/**
	 * When true, the override color is pushed to the visitor's clouds; when false, null is pushed
	 * instead.
	 */
	private boolean m_bColorized;

	/**
	 * Clipping generation, starting at 1. It is bumped on every clipping, layer or octree change
	 * so that cached per-node clipping states become stale.
	 */
	private AtomicInteger m_iClippingGen = new AtomicInteger(1);
	/**
	 * Null means not yet computed; getStartNode fills it on demand.
	 */
	private RvOctreeNode m_startNode;
	private Color m_clrOverride;
	
	

	public boolean isColorized() { return m_bColorized; }

	/**
	 * Accepts a Color or a packed RGB Integer. Any other value, null included, converts to null
	 * and makes this return false without changing anything.
	 */
	public boolean setColor(final Object newValue, final boolean bInformWorld) {
		final Color clr = toColor(newValue);
		return (clr == null) ? 
			    false 
			  : setColor(clr, bInformWorld);
	}

	/**
	 * Rejects null and any non-Boolean. Re-applying the current color is what sends the new
	 * colorized flag to the visitor, because setColor chooses between the color and null based on
	 * m_bColorized.
	 */
	private boolean setColorized(final Object newValue, final boolean bInformWorld) {
		if (newValue instanceof Boolean == false) { return false; }

		m_bColorized = ((Boolean) newValue).booleanValue();

		/* Fancy trick to update view by toggling colorized state but still keeping the same color */
		setColor(getColor(), bInformWorld);
		return true;
	}
	
	public Color getColor() { return m_clrOverride; }

	/**
	 * An Integer is read as packed RGB with full alpha, so 0 gives opaque black. A String falls
	 * through to null.
	 */
	static Color toColor(final Object o) {
		if (o instanceof Color ) { return (Color) o; }
		if (o instanceof Integer ) { return new Color((Integer) o); }
		if (o instanceof String) { ; }
		return null;
	}

	/**
	 * Always stores the color and returns true. The visitor is only told when the project has
	 * visiting mode for its main acquisition key, and that path casts the main campaign's indexing
	 * helper to the octree helper.
	 */
	public boolean setColor(final Color clr, final boolean bInformWorld) {
		m_clrOverride = clr;
		// Informer le visiteur
		final RvProject proj = getProject();
		if (proj != null && proj.isVisitingModeAvailable(proj.getMainAcquisitionKey())) {
			final RvAcquisitionCampaign mainAcquisitionCampaign = proj.getMainAcquisitionCampaign();
			final RvOctreeSpatialIndexingHelper spatialIndexingHelper = (RvOctreeSpatialIndexingHelper) mainAcquisitionCampaign.spatialIndexingHelper();
			spatialIndexingHelper.colorizeClouds(m_bColorized ? clr : null);
		}
		return true;
	}

	/**
	 * The "Default " prefix appears only when this context is its octree's default context. The
	 * project then adds its own suffix to the translated name.
	 */
	public String userName() {
		return RvProject.addNameSuffix((isDefaultContext() ? "Default " : "") + RvTranslation.getString("OctreeContext.nodeName", m_name), getProject());
	}

	////////////////////////////
	// volumes management
	////////////////////////////

	public RvOctreeContext(final RvOctreeContext context, final String name, final RvDEItem ... additionalClippingVolumes) {
		// The copy always gets its own clipping manager, so the extra volumes added below stay
		// local to it and do not touch the shared default manager.
		this(context.getOctree(), matrixCopy(context), true, name);
		// Each extra item is added as an ISOLATE volume. Null or invalid items are skipped by
		// addVolumeClipping.
		for (final RvDEItem item : additionalClippingVolumes) {
			addVolumeClipping(item, ClippingState.ISOLATE);
		}
	}

	private static Mat4d matrixCopy(final RvOctreeContext context) {
		// Builds a fresh Mat4d from the source context's dest-to-data matrix, so the two contexts
		// do not share a matrix object.
		return RvUtil.defaultIfNull(context.getMatrixDestToData(), mtxNoNull -> new Mat4d(mtxNoNull), null);
	}



	/**
	 * The group node receives the dest-to-data matrix as its transformation.
	 */
	public RvOctreeContextGroup createGroupNode() {
		final RvOctreeContextGroup groupNode = new RvOctreeContextGroup();
		groupNode.setTransformationMatrix(m_mtxDestCSToData);
		return groupNode;
	}

	/**
	 * Updates both matrices first, then hands the new dest-to-data matrix to the group node when
	 * one is given.
	 */
	public void applyTransform(final Mat4d mtxDestToProject, final RvOctreeContextGroup groupNode) {
		setMatDestToData(mtxDestToProject);
		if (groupNode != null) {
			groupNode.setTransformationMatrix(m_mtxDestCSToData);
		}
	}

	public boolean isValid() {
		if (m_octree != null) { return true; }
		return false;
	}

	public Mat4d getMatrixDataToDest() { return m_mtxDataToDestCS; }
	public Mat4d getMatrixDestToData() { return m_mtxDestCSToData; }
	/**
	 * Stores a copy of the given matrix and derives the opposite matrix by inversion, keeping the
	 * pair consistent.
	 */
	public void setMatDestToData(final Mat4d mtxDestCSToData) {
		m_mtxDestCSToData = mtxDestCSToData == null ? null : new Mat4d(mtxDestCSToData);
		m_mtxDataToDestCS = RvMatrixTransformation.invert(m_mtxDestCSToData);
	}
	
	/**
	 * Mirror of setMatDestToData: copies the data-to-dest matrix and inverts it to get the
	 * dest-to-data matrix.
	 */
	public void setMatDataToDest(final Mat4d mtxDataToDestCS) {
		m_mtxDataToDestCS = mtxDataToDestCS == null ? null : new Mat4d(mtxDataToDestCS);
		m_mtxDestCSToData = RvMatrixTransformation.invert(m_mtxDataToDestCS);
	}

	/**
	 * Returns false and does nothing when the requested state equals the current one. Otherwise it
	 * asks the current app state, if there is one, to change the project's main cloud display in
	 * the 3D frame.
	 */
	boolean setShownIn3D(final Boolean b) {
		if (RvUtil.equalityCheck(isShownIn3D(), b)) { return false; }
		RvAppState.ifCurrent(appState -> appState.doDisplayMainCampaignPointCloud(getProject(), b, FrameType.VIEW3D));
		return true;
	}
	
	Boolean isShownIn3D() { 
		// Yields false when there is no current app state.
		final Boolean result = RvAppState.ifCurrent(this::isShownIn3D, false);
		return result.booleanValue();
	}
	public boolean isShownIn3D(@NotNull final RvAppState appState) { return appState.isMainCampaignPointCloudDisplayed(getProject(), FrameType.VIEW3D); }
	
	public RvOctreeContext(final RvPointCloudOctree octree, final String name) {

		this(octree, null, false, name);
	}

	/**
	 * Contexts without their own clipping share the static default manager. All of them are
	 * registered as its listeners, so a change made through one of them bumps the generation of
	 * every context that shares it.
	 */
	public RvOctreeContext(final RvPointCloudOctree octree, final Mat4d mtxDestToData, final boolean hasOwnClipping, final String name) {
		m_octree        = octree;
		m_startNode = null;
		setMatDestToData(mtxDestToData);
		// The manager is chosen before the listener is registered, and the listener call must stay
		// here so that clipping changes reach the generation counter from the start.
		m_manClipping   = hasOwnClipping ? new RvClippingManager() : s_manClippingDefault;
		getManClipping().addListener(IRvLorraNixListener.class, this);
		m_name          = name;

		m_imposedBoundingBox = null;
		m_bColorized = false;
		// Starts as opaque black, with colorizing off.
		m_clrOverride = new Color(0);
	}

	protected RvClippingManager getManClipping() {
		return m_manClipping;
	}

	/**
	 * Fails for null or invalid items and otherwise uses the item's related project as the
	 * region's project.
	 */
	public boolean addVolumeClipping(final RvDEItem item, final RvClippingManager.ClippingState eState) {
		if (item == null || !item.isValid()) { return false; }
		return addVolumeClipping(item, item.getRelatedProject(), eState);
	}

	public boolean addVolumeClipping(final IRvRegion region, final IRvProject project, final RvClippingManager.ClippingState eState) {
		return getManClipping().add(region, project, eState);
	}

	public void setVolumesClipping(final List<RegionContainer> list) { getManClipping().setContainers(list); }
	public void removeAllVolumesClipping() { getManClipping().removeAll(); }
	public boolean removeVolumeClipping(final IRvRegion region) { return getManClipping().remove(region); }

	/**
	 * Adds the region to the manager without a clipping state, unlike addVolumeClipping.
	 */
	public boolean addFilteringRegion(@NotNull final IRvRegion region, @NotNull IRvProject project) { return getManClipping().add(region, project); }

	/**
	 * Narrows the counter to a short, so the value wraps after 32767 (32768 reads as -32768).
	 * Cached states are compared in this short form.
	 */
	public short getStateIncrement() { return m_iClippingGen.shortValue(); }

	/**
	 * The bump comes before the Observable notification, so observers already see the new
	 * generation.
	 */
	private void incrementStateClipping() { 
		m_iClippingGen.incrementAndGet();		
		setChanged();
		notifyObservers();
	}

	/**
	 * An identical octree returns at once, without resetting the start node or bumping the
	 * generation. Otherwise the start node is recomputed now when asked, and on the next
	 * getStartNode call when not.
	 */
	public void setOctree(final RvPointCloudOctree octree, final boolean bRecalculateStartNodeIfOctreeChanged) {
		if (m_octree == octree) { return; }
		setOctree(octree);
		if (bRecalculateStartNodeIfOctreeChanged) {
			calculateStartNode();
		}
	}

	/**
	 * Stores a copy of the box. The start node is not cleared here, so the box affects the start
	 * node only the next time it is computed, for example after setOctree.
	 */
	public void imposeBoundingBox(final RvBoundingBox BB) {
		m_imposedBoundingBox = new RvBoundingBox(BB);
	}

	////////////////////////////////////////////////
	// listener interface for the clipping manager
	////////////////////////////////////////////////
	@Override
	public void volumesAdded   (final RvGenericEvent e) { incrementStateClipping(); }

	@Override
	public void volumesModified(final RvGenericEvent e) { incrementStateClipping(); }

	@Override
	public void volumesRemoved (final RvGenericEvent e) { incrementStateClipping(); }
	////////////////////////////////////////////////

	@Override public String toString() { return "context :: " + m_name; }

	/**
	 * Null without an octree. Many display and menu calls pass this null on to the app state.
	 */
	public RvProject getProject() { return getOctree() != null ? getOctree().getProject() : null; }
	public RvPointCloudOctree getOctree() { return m_octree; }
	/**
	 * Clearing the start node makes the next getStartNode call recompute it from the new octree.
	 * The generation bump invalidates cached node clipping states.
	 */
	public void setOctree(final RvPointCloudOctree octree) {
		m_octree = octree;
		m_startNode = null;
		incrementStateClipping();
	}
	/**
	 * Compares identity with the octree's default context. Equal but distinct contexts do not
	 * count.
	 */
	public boolean isDefaultContext() {
		if (m_octree != null && m_octree.defaultContext() == this) { return true; }
		return false;
	}

	public Predicate<IRvSpatialIndexingRecord> getLayerPredicate() { return m_layerPredicate; }

	public void setUserData(final Object data) { m_userData = data; }

	public Object getUserData() { return m_userData; }

	@Deprecated
	public static RvClippingManager getDefaultClippingMan() { return s_manClippingDefault; }

	public String getName() { return m_name; }
	public void setName(final String name) { m_name = name; }

	/**
	 * Scores the nodes reachable from the start node and inserts them into listSortedScores, which
	 * holds at most iWantedSize entries. Exceptions thrown during the walk are logged and
	 * swallowed, so callers receive whatever the list holds at that point.
	 */
	void doNodeScoring(final RvCanvas3D canvas, @NotNull final IRvNodeScorer baseScorer, final WalkingMethod walkMethod, final IntRange depthRange,
			final List<ScoredNode> listSortedScores, final int iWantedSize, final long nodeIdToCheck) {
		// The scorer is rebased into this context's project and data-to-dest transform before the
		// walk.
		final IRvNodeScorer frustumScorer = relativize(baseScorer);

		if (m_octree == null || m_octree.getRoot() == null) {
			return;
		}

		final RvOctreeNode startNode = getStartNode();
		if (startNode == null) { return; }

		try {
			startNode.walkDescendants(walkMethod, createSortingCallBack(canvas, listSortedScores, frustumScorer, iWantedSize, nodeIdToCheck), depthRange, false);
		} catch (final Exception e) {
			Rvlog.logger.error("error in doNodeScoring");
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}

	/**
	 * Rebases the scorer with the project and the data-to-dest matrix and copies the degraded flag
	 * onto the result.
	 */
	@Nullable
	public IRvNodeScorer relativize(@Nullable final IRvNodeScorer scorer) {
		if (scorer == null) { return null; }
		final IRvNodeScorer relativeScorer = scorer.relativeTo(getProject(), getMatrixDataToDest());
		relativeScorer.setDegraded(scorer.isDegraded());
		return relativeScorer;
	}

	/**
	 * With a valid imposed box, the walk starts at the smallest node that embeds the box instead
	 * of at the root, which skips subtrees outside it. Without an octree the start node stays
	 * null.
	 */
	private void calculateStartNode() {
		m_startNode = null;
		if (m_octree == null) { return; }
		if (RvBoundingBox.isValid(m_imposedBoundingBox)) {
			m_startNode = RvOctreeNode.getSmallestEmbeddingNode(m_imposedBoundingBox, m_octree.getRoot());
		} else {
			m_startNode = m_octree.getRoot();
		}
	}

	/**
	 * Adds the item as an ISOLATE volume only for the duration of the iteration and removes it
	 * afterwards. Both changes bump the generation. With the shared default manager, the temporary
	 * volume is also visible to every other context that shares it.
	 */
	public void forEachLeafNodePointInsideVolume(final RvDEItem item, Consumer<IRvSpatialIndexingRecord> whatToDo, Predicate<IRvSpatialIndexingRecord> conditionOnMasks,
			int granularity, boolean bOnlyIfLoaded, boolean bOnlyIfDisplayed, RvCanvas3D inThisCanvas, int nbParentsFromLeafNode, RvTask task, int progressWhenDone,
			Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes, boolean bParallelWhenPossible) {
		addVolumeClipping(item, ClippingState.ISOLATE);

		forEachLeafNodePoints(whatToDo, conditionOnMasks, granularity, bOnlyIfLoaded, bOnlyIfDisplayed, inThisCanvas, nbParentsFromLeafNode, task, progressWhenDone, temporarilyLoadedOctreeNodes, bParallelWhenPossible);

		removeVolumeClipping(item);
	}

	/** Returns the node this context starts from, computed lazily; may be null */
	public RvOctreeNode getStartNode() {
		if (m_startNode == null) {
			calculateStartNode();
		}
		return m_startNode;
	}

	/**
	 * Captures the clipping generation once, when the callback is built, so every node visited in
	 * one walk is compared against the same generation.
	 */
	@SuppressWarnings("unused")
	private Predicate<RvOctreeNode> createSortingCallBack(final RvCanvas3D canvas, final List<ScoredNode> listSortedScores, final IRvNodeScorer frustumScorer,
			final int iWantedSize, final long nodeIdToCheck) {
		if (m_name != null && m_name.contains("Nappe ")) {
			RvDebug.doNothing();
		}
		final short stateClippingIncrement = getStateIncrement();
		return node -> {
			// TODO : What about mask clipping?

			// check clipping //HEAVY CALCUL
			IntersectState stateNew;
			ScoredNode scn = null;

			final RvProject project = node.getProject();
			final NodeRepresentation rep = ((RvPointCloudOctreeNode) node).getRepresentation(this, canvas);
			// The cached state on the node's representation is reused only when it was computed
			// for the captured generation. Otherwise the state is worked out from the bounding
			// boxes and the clipping volumes.
			if (rep != null && rep.getIncrementClipping() == stateClippingIncrement) {
				stateNew = rep.getStateClipping();
			} else {
				final RvClippingManager exMan = getManClipping();
				final IntersectMode intersectionMode = exMan.getIntersectionMode();
				final RvBoundingBox boundingBox = node.getBoundingBox(true);
				/* the imposed bounding box excludes nodes independently from volume clipping / the layer filter */
				if (RvBoundingBox.isValid(m_imposedBoundingBox) && m_imposedBoundingBox.contains3_raw(boundingBox) == IntersectState.EXCLUDED) {
					stateNew = IntersectState.EXCLUDED;
				} else {
					// The manager reduces the ISOLATE and EXCLUDE volumes, the layer filter and
					// the node box to one predicate. The sentinel always-false predicate means
					// EXCLUDED, any other non-null predicate except always-true means PARTIALLY,
					// and null or always-true means INCLUDED.
					final Predicate<IRvSpatialIndexingRecord> predicate = RvClippingManager.getPointPredicate(exMan.getVolumeList(ClippingState.ISOLATE),
							exMan.getVolumeList(ClippingState.EXCLUDE), intersectionMode, m_layerPredicate, boundingBox, project);
					if (predicate == RvClippingManager.predicateAlwaysFalse) {
						stateNew = IntersectState.EXCLUDED;
					} else
					if (predicate != null && predicate != RvClippingManager.predicateAlwaysTrue) {
						stateNew = IntersectState.PARTIALLY;
					} else {
						stateNew = IntersectState.INCLUDED;
					}

					// if layer, nodes may *always* be partial
					if (m_layerPredicate != null && stateNew == IntersectState.INCLUDED) { stateNew = IntersectState.PARTIALLY; }
				}
			}

			// Excluded nodes make the callback return false and are never scored. Every other
			// outcome below returns true.
			if (stateNew == IntersectState.EXCLUDED) { return false; }

			scn = frustumScorer.score(node);
			// Diagnostic only: logs the score, or its absence, for the single node whose global id
			// equals nodeIdToCheck.
			if (node.getNodeIntegerGlobalId() == nodeIdToCheck) {
				if (scn == null) {
					Rvlog.logger.error("createSortingCallBack :: (" + nodeIdToCheck + ", " + toString() + ") : score IS NULL (probably didn't pass 'pixelDimensionAt1meterDistance' test) ");
				} else {
					Rvlog.logger.error("createSortingCallBack :: (" + nodeIdToCheck + ", " + toString() + ") : score = " + scn.score);
				}
			}
			// A node the scorer rejects returns true but is not added to the list.
			if (scn == null) { return true; }
			// The clipping state and this context travel with the score, so later processing knows
			// which context and clipping state produced it.
			scn.setStateClipping(stateNew);
			// TODO : find a way to limit the memory consumtion of this!
			scn.setContext(this);
			// Inserts in sorted order while keeping the list within iWantedSize entries.
			OctreeTask.addSorted(listSortedScores, scn, iWantedSize);
			return true;
		};
	}

	/** Imposed bounding box if it is valid, otherwise the octree bounding box */
	public RvBoundingBox getBoundingBox() {
		// The imposed box is returned as stored, without applying either matrix.
		return RvBoundingBox.isValid(m_imposedBoundingBox) ? m_imposedBoundingBox : getOctreeBoundingBox();
	}

	/** Bounding box of the start node, transformed into the destination system */
	public RvBoundingBox getOctreeBoundingBox() {
		if (m_octree == null || m_octree.getRoot() == null) { return null; }

		final RvOctreeNode startNode = getStartNode();
		if (startNode == null) { return null; }
		// Uses the start node's box passed through the dest-to-data matrix, so a start node
		// narrowed by an imposed box gives a smaller result than the root would.
		final RvBoundingBox boundsInDataSystOriginal = startNode.getBoundingBox(true);
		return boundsInDataSystOriginal.getTransformedBoundingBox(m_mtxDestCSToData);
	}

	/**
	 * Returns null when there is no start node. Otherwise it delegates to the start node, which
	 * must be a point-cloud node, along with both matrices, the clipping volumes, the intersection
	 * mode and the layer predicate.
	 */
	public IRvSpatialIndexingRecord getHoveredPointOfTheCloud(final PickPointCloudParameters paramPicking, final Predicate<RvOctreeNode> predicate) {

		final RvOctreeNode startNode = getStartNode();
		if (startNode == null) { return null; }
		
		return ((RvPointCloudOctreeNode) startNode).getHoveredPointOfTheCloud(paramPicking, predicate, m_mtxDataToDestCS, m_mtxDestCSToData,
				getIsolationVolumes(), getIntersectionMode(), getExclusionVolumes(), m_layerPredicate);
	}

	/**
	 * With a null node, the manager receives a null box and a null project, so the predicate is
	 * not restricted to any node.
	 */
	public Predicate<IRvSpatialIndexingRecord> getPointPredicate(final RvOctreeNode forThisNode) {
		if (getManClipping() == null) { return null; }
		return getManClipping().getPointPredicate(m_layerPredicate, forThisNode != null ? forThisNode.getBoundingBox(true) : null,
				forThisNode == null ? null : forThisNode.getProject());
	}

	/**
	 * Returns a new list on each call holding the participating containers that isolate. Null
	 * entries are logged and skipped.
	 */
	public List<RegionContainer> getIsolationVolumes() {
		if (m_manClipping == null) { return null; }

		final List<RegionContainer> insideTheseVolumes = new ArrayList<>();
		for (final RegionContainer cont : m_manClipping.getContList()) {
			if (cont == null) {
				Rvlog.logger.error(toString() + " : container in getManClipping() is null and should not be! (method getIsolationVolumes)");
				continue;
			}
			if (!cont.isParticipating() || !cont.isIsolated()) { continue; }

			insideTheseVolumes.add(cont);
		}
		return insideTheseVolumes;
	}

	/**
	 * Counterpart of getIsolationVolumes: keeps the participating containers that are not
	 * isolating.
	 */
	public List<RegionContainer> getExclusionVolumes() {
		if (m_manClipping == null) { return null; }

		final List<RegionContainer> outsideTheseVolumes = new ArrayList<>();
		for (final RegionContainer cont : m_manClipping.getContList()) {
			if (cont == null) {
				Rvlog.logger.error(toString() + " : container in getManClipping() is null and should not be! (method getVolumesClipping)");
				continue;
			}
			if (!cont.isParticipating() || cont.isIsolated()) { continue; }

			outsideTheseVolumes.add(cont);
		}
		return outsideTheseVolumes;
	}

	/**
	 * Exclusions come first, then isolations. An empty result means no volume is participating.
	 */
	public List<RegionContainer> getIsolationAndExclusionVolumeList() {
		final List<RegionContainer> list = new ArrayList<>();

		final List<RegionContainer> exclusions = getExclusionVolumes();
		if (!RvUtil.isNullOrEmpty(exclusions)) { list.addAll(exclusions); }

		final List<RegionContainer> isolations = getIsolationVolumes();
		if (!RvUtil.isNullOrEmpty(isolations)) { list.addAll(isolations); }

		return list;
	}

	public IntersectMode getIntersectionMode() {
		if (getManClipping() == null) { return null; }
		return getManClipping().getIntersectionMode();
	}

	/**
	 * Swapping the layer filter bumps the generation so that cached node states are recomputed
	 * with it.
	 */
	public void setLayerPredicate(final Predicate<IRvSpatialIndexingRecord> predicate) {
		m_layerPredicate = predicate;
		incrementStateClipping();
	}

	/** this kind of iteration is not threaded */
	public ErrorCodes iterateOverNodes(final Predicate<RvOctreeNode> cbPartake) {
		try {
			getStartNode().walkDescendants(cbPartake, new IntRange());
		} catch (final RvOCLException e) {
			Rvlog.logger.error("error in iterateOverNodes");
			Rvlog.logger.error(Rvlog.toString(e));
			return e.getErrorCode();
		}
		return ErrorCodes.SUCCESS;
	}

	/** how a canvas understands this */
	@Override public String contextDependentType() { return "OctreeContext"; }
	/** how the exterior understands this */
	public String type() { return "OctreeContext"; }

	/**
	 * Dispatches script and UI lookups by name. Unknown names and the date and comment keys return
	 * an empty string rather than null.
	 */
	@Override @SuppressWarnings("deprecation")
	public Object invoke(final String name, final String... params) {
		switch (name) {
			case "isMainCampaignPointCloudDisplayedStr": return isMainCampaignPointCloudDisplayedStr();
			case "isDisplayedIn3DViewStr" : return isDisplayedIn3DViewStr();
			case "isDisplayedInTopViewStr" : return isDisplayedInTopViewStr();
			case "isDisplayedInPovViewStr" : return isDisplayedInPovViewStr();
			case "name": return getName();
			case "type": return type();
			case "contextDependentType": return contextDependentType();
			case "getName": return getName();
			case "getTranslatedName": return getName(); // Missing translation
			// Without a key this returns the type string instead of a metadata value.
			case "getStringMetadata": return params.length > 0 ? getStringMetadata(params[0]) : type();
			case "getAttributeString":
			case "getAttribute":
				// Both attribute names forward the parameters to invoke, or return an empty string
				// when there are none.
				return params.length > 0 ? invoke(params) : "";


			case "dateCreationString":
			case "dateLastModifiedString": 
			case "comments" :
				return "";
				
			case "userName" : return userName();
			default: return "";
		}
	}

	/**
	 * Returns an empty string when there is no octree or no metadata.
	 */
	public String getStringMetadata(final String key) {
		if (getOctree() == null ) { return ""; }
		if (getOctree().getMetadata() == null) { return ""; }
		return getOctree().getMetadata().getStringMetadata(key);
	}
	
	/**
	 * True as soon as any panel of the current app state shows the project's main campaign cloud.
	 */
	private boolean isMainCampaignPointCloudDisplayed() {
		final RvAppState appState = RvAppState.getCurrent();
		for (final RvPanel panel : appState.panels()) {
			if (panel.isMainCampaignPointCloudDisplayedIfExists(getProject())) { return true; }
		}
		return false;
	}

	public String isMainCampaignPointCloudDisplayedStr() {
		return isMainCampaignPointCloudDisplayed() ? "true" : "false";
	}
	
	/**
	 * This method and the next two return false when there is no current app state. Each checks
	 * one frame type: 3D, top view or point of view.
	 */
	public boolean isDisplayedIn3DView() { final RvAppState appState = RvAppState.getCurrent(); if(appState == null) { return false; } return isShownIn3D(appState); }
	public boolean isDisplayedInTopView() { final RvAppState appState = RvAppState.getCurrent(); if(appState == null) { return false; } return appState. isMainCampaignPointCloudDisplayed(getProject(), FrameType.TOP_VIEW); }
	public boolean isDisplayedInPovView() { final RvAppState appState = RvAppState.getCurrent(); if(appState == null) { return false; } return appState.isMainCampaignPointCloudDisplayed(getProject(), FrameType.POV); }
	
	public String isDisplayedIn3DViewStr() {
		return isDisplayedIn3DView() ? "true" : "false";
	}	
	
	public String isDisplayedInTopViewStr() {
		return isDisplayedInTopView() ? "true" : "false";
	}	
	
	public String isDisplayedInPovViewStr() {
		return isDisplayedInPovView() ? "true" : "false";
	}
	
	/**
	 * Returns an empty list unless there is an app state, the point-cloud feature is available,
	 * visiting mode is available, and this object is the default context of the project's main
	 * campaign octree.
	 */
	@Override
	public Collection<IRvMenuItem> getContextualMenuItems(final RvContextMenuEvent e) {
		final List<IRvMenuItem> contextualMenuItems = new ArrayList<>();

		final RvAppState appState = RvAppState.getCurrent();
		if (appState == null || !Feature.POINT_CLOUD.isAvailable()) { return contextualMenuItems; }

		final RvAcquisitionCampaign campaign = (getProject() != null) ? getProject().getMainAcquisitionCampaign() : null;
		final RvPointCloudOctree octree = (campaign != null) ? campaign.getOctree() : null;
		final RvOctreeContext defaultOctreeContext = (octree != null) ? octree.defaultContext() : null;
		if (!RvProjectManager.getCurrent().isVisitingModeAvailable() || defaultOctreeContext != this) { return contextualMenuItems; }

		// The panorama and layout toggles appear only with the proof-of-concept or debug features.
		// The 3D entries are always offered once the checks above pass.
		final boolean isPocAvailable = Feature.POCFeatures.isAvailable() || Feature.DebugMode.isAvailable();
		if (isPocAvailable) {
			addEntriesMainOctreeView360(contextualMenuItems, getProject());
			addEntriesMainOctreeView2D(contextualMenuItems, getProject());
		}
		addEntriesMainOctreeView3D(contextualMenuItems, getProject());
		return contextualMenuItems;
	}

	/**
	 * The label, icon and action are all fixed when the menu is built, so the action applies the
	 * opposite of the display state at that moment. A separator follows the entry.
	 */
	static void addEntriesMainOctreeView360(final List<IRvMenuItem> contextualMenuItems, final IRvProject project) {
		final RvAppState appState = RvAppState.getCurrent();
		if (appState == null || project == null) { return; }
		final boolean bDisplayed = appState.isMainCampaignPointCloudDisplayed(project, FrameType.POV);
		final String str = bDisplayed ? "ContextualMenuManager.ttc.hideinPanos" : "ContextualMenuManager.ttc.showinPanos";
		final String iconPath = bDisplayed ? "icons/contextmenu/view_off.png" : "icons/contextmenu/view_on.png";
		final RvTranslation itemText = new RvTranslation(str);
		final Runnable r = () -> appState.doDisplayMainCampaignPointCloud(project, !bDisplayed, FrameType.POV);
		final IRvMenuItem menuItem = new RvMenuItem(itemText, false, iconPath, r);
		contextualMenuItems.add(menuItem);
		contextualMenuItems.add(new Separator());
	}

	/**
	 * Same pattern as the panorama entry, applied to the top-view frame.
	 */
	static void addEntriesMainOctreeView2D(final List<IRvMenuItem> contextualMenuItems, final IRvProject project) {
		final RvAppState appState = RvAppState.getCurrent();
		if (appState == null || project == null) { return; }
		final boolean bDisplayed = appState.isMainCampaignPointCloudDisplayed(project, FrameType.TOP_VIEW);
		final String str = bDisplayed ? "ContextualMenuManager.ttc.hideOnLayout" : "ContextualMenuManager.ttc.showOnLayout";
		final String iconPath = bDisplayed ? "icons/contextmenu/keyplan_off.png" : "icons/contextmenu/keyplan_on.png";
		final RvTranslation itemText = new RvTranslation(str);
		final Runnable r = () -> appState.doDisplayMainCampaignPointCloud(project, !bDisplayed, FrameType.TOP_VIEW);
		final IRvMenuItem menuItem = new RvMenuItem(itemText, false, iconPath, r);
		contextualMenuItems.add(menuItem);
		contextualMenuItems.add(new Separator());
	}

	/**
	 * Public so other menus can reuse it. It needs an app state that can show a 3D panel, and a
	 * non-null project.
	 */
	public static void addEntriesMainOctreeView3D(final List<IRvMenuItem> contextualMenuItems, final IRvProject project) {
		final RvAppState appState = RvAppState.getCurrent();
		if (appState == null || !appState.canDisplay3DPanel() || project == null) { return; }

		// Fixed to false, so the toggle below always acts on this project alone and never on every
		// project.
		final boolean bApplyToAllOctrees = false;

		// Localize
		RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.localizeIn3D");
		final RvPanel3D panel = appState.getMainPanel3D();
		// The locate entry is offered only when a main 3D panel exists.
		if (panel != null) {
			final Runnable r = () -> appState.locateMainCampaignPointCloudOctreeOn3DView(project, panel);
			final IRvMenuItem menuItem = new RvMenuItem(itemText, false, "icons/contextmenu/locate_3D.png", r);
			contextualMenuItems.add(menuItem);
		}

		// show/hide
		final boolean bDisplayed = appState.isMainCampaignPointCloudDisplayed(project, FrameType.VIEW3D);
		final String str = bDisplayed ? "ContextualMenuManager.ttc.hideIn3D" : "ContextualMenuManager.ttc.showIn3D";
		final String iconPath = bDisplayed ? "icons/contextmenu/vue3D_off.png" : "icons/contextmenu/vue3D_on.png";
		itemText = new RvTranslation(str);
		final Runnable r = bApplyToAllOctrees ? () -> appState.doDisplayAllProjectsMainCampaignPointClouds(!bDisplayed, FrameType.VIEW3D)
				: () -> appState.doDisplayMainCampaignPointCloud(project, !bDisplayed, FrameType.VIEW3D);
		final IRvMenuItem menuItem = new RvMenuItem(itemText, false, iconPath, r);
		contextualMenuItems.add(menuItem);

		contextualMenuItems.add(new Separator());
	}

	/**
	 * Uses the stored start node without computing it, so this does nothing until getStartNode or
	 * setOctree with recalculation has filled it.
	 */
	public void forAllOctreeNode(@NotNull final Consumer<RvOctreeNode> whatToDo) {
		if (m_startNode == null) { return; }
		m_startNode.forAllNodesRecursiveIncludingMe(whatToDo);
	}
	
	/**
	 * Always works through the shared default manager. An item that already is a clipping item
	 * only has its state changed and reported to that manager.
	 */
	public static void setClipping(@NotNull final RvDEItem item, @NotNull final ClippingState actionTypeWhenActivated) {
		RvClippingManager manClipping = getDefaultClippingMan();
		RvClippingItem itemClip = null;
		
		if(item instanceof RvClippingItem) {
			itemClip = (RvClippingItem)item;
			itemClip.setStateSource(actionTypeWhenActivated);
			manClipping.onClippingStateChanged(actionTypeWhenActivated, itemClip);
		} else {
			RvDE relatedDE = item.getRelatedDE();
			if(relatedDE == null) { return; }
			
			// The active group is used unless it is missing or locked, in which case the DE's
			// default group is used. Nothing is created when neither group exists.
			RvDEItemGroup grp = relatedDE.getActiveGroup(true);
			if(grp == null || grp.isLocked()) { grp = relatedDE.getDefaultGroup(); }
			if(grp == null ) { return; }
			
			itemClip = RvClippingItem.createClipping(item, true, actionTypeWhenActivated);
			if (itemClip == null) { return; }
			// The source item is hidden once its clipping item exists, and the new clipping item
			// is then introduced into the group and selected.
			item.setDrawnAll(false, true);
			itemClip.introduceToDE(grp, null, true, false, false, true);
			RvSelectionManager.getCurrent().selectElement(itemClip);
		}
	}
	
	/**
	 * Returns null when no normal can be found near the pivot. Otherwise it returns a selected
	 * EXCLUDE clipping box laid in the local plane.
	 */
	public static RvClippingItem runPlanarClipping(final RvProject activeProject, final RvBoundingBox octreeBB, final Point3d pivotInDataSys, final double clippingHalfThickness) {
	
		final RvPointCloudNormalCalculator calculatorInDataSys = RvPointCloudNormalCalculator.getLocalNormal(pivotInDataSys, RvAlgoSettings.seedNormalSearchRadius, activeProject.getSpatialIndexingHelper(activeProject.getMainAcquisitionKey()), true);
		if (calculatorInDataSys == null || calculatorInDataSys.normal == null) { return null; }
	
		// The local frame has its origin at the pivot and its vertical axis along the local
		// normal, so local X and Y span the tangent plane.
		final RvCartesianSystem cartesian = new RvCartesianSystem();
		cartesian.setOrigin(pivotInDataSys);
		cartesian.setVerticalAxis(calculatorInDataSys.normal, false);
	
		final RvBoundingBox2D bb2d = new RvBoundingBox2D();
		// Projecting the eight box corners gives the 2D extent that the slab must cover in the
		// plane.
		for (int i = 0; i < 8; i++) {
			final Point3d corner = octreeBB.corner(i);
			bb2d.add(cartesian.getLocalX(corner), cartesian.getLocalY(corner));
		}
	
		// The slab runs from -half to +half thickness along the normal. A half thickness of 0.05,
		// for example, gives a slab 0.1 thick.
		final RvGenericBoxItem box = RvGenericBoxItem.createBox(cartesian, activeProject, bb2d.min().x, bb2d.min().y, -clippingHalfThickness, bb2d.max().x, bb2d.max().y, clippingHalfThickness, "Clip Plan", 0.5f, false, false, false, false, false);
	
		final RvClippingItem itemClip = createClipping(box, ClippingState.EXCLUDE, true);
	
		if (itemClip != null) { RvSelectionManager.getCurrent().selectElement(itemClip); }
	
		return itemClip;
	}
	
	/** Creates a clipping item from the source item and, if asked, introduces it into the active
	 * (or else the default) group of the related DE */
	private static RvClippingItem createClipping(@NotNull final RvDEItem sourceItem, final ClippingState clipState, final boolean bIntroduceToDE) {
		final RvClippingItem itemClip = RvClippingItem.createClipping(sourceItem, false, clipState);
		if (itemClip == null) { return null; }
	
		if (!bIntroduceToDE) { return itemClip; }
	
		final RvProject relatedProject = sourceItem.getRelatedProject();
		// The item has already been created when any of these lookups fails, yet null is returned.
		if (relatedProject == null) { return null; }
		final RvDE relatedDE = relatedProject.getRelatedDE();
		if (relatedDE == null) { return null; }
	
		// Uses the same group rule as setClipping: the active group unless it is missing or
		// locked, then the default group.
		RvDEItemGroup grp = relatedDE.getActiveGroup(true);
		if (grp == null || grp.isLocked()) { grp = relatedDE.getDefaultGroup(); }
		if (grp == null) { return null; }
	
		itemClip.introduceToDE(grp, null, false, false, false, true);
		return itemClip;
	}

	/**
	 * Scriptable properties, each under an alias equal to its own name. Only COLORIZED is typed
	 * BOOLEAN; the others are STRING.
	 */
	public enum PointCloudOctreeProperty implements IProperty {
		@Scriptable(aliases = "NAME", providerClass = RvOctreeContext.class) NAME(TypeField.STRING), 
		@Scriptable(aliases = "ACQUISITION_KEY", providerClass = RvOctreeContext.class) ACQUISITION_KEY(TypeField.STRING),
		@Scriptable(aliases = "ROOT_DIR", providerClass = RvOctreeContext.class) ROOT_DIR(TypeField.STRING),
		@Scriptable(aliases = "IS_VALID", providerClass = RvOctreeContext.class) IS_VALID(TypeField.STRING),
		@Scriptable(aliases = "NB_POINTS", providerClass = RvOctreeContext.class) NB_POINTS(TypeField.STRING),
		@Scriptable(aliases = "COLORIZED", providerClass = RvOctreeContext.class) COLORIZED(TypeField.BOOLEAN);
		
		private TypeField m_typeField;
		
		private PointCloudOctreeProperty(final TypeField typeField) { m_typeField = typeField; }

		@Override
		public TypeField getTypeField() { return m_typeField; }
	}
	
	/**
	 * Does nothing without an octree. The isolation and exclusion lists are read once, when the
	 * parameters are built, so clipping changes made during the iteration are not seen.
	 */
	public void forEachLeafNodePoints(@NotNull final Consumer<IRvSpatialIndexingRecord> whatToDo, final Predicate<IRvSpatialIndexingRecord> conditionOnMasks, 
			final int granularity, final boolean bOnlyIfLoaded, final boolean bOnlyIfDisplayed,
			final RvCanvas3D inThisCanvas, final int nbParentsFromLeafNode, final RvTask task, final int progressWhenDone,
			final Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes, final boolean bParallelWhenPossible) {
		if (getOctree() == null) { return; }

		// Each leaf record is mapped through the default record constructor. The given map
		// collects the nodes loaded temporarily for the search.
		final RvPointSearchParameters pointSearchParams = new RvPointSearchParameters()
				.setDestinationProject(getProject())
				.setIsolationVolumes(getIsolationVolumes()).setExclusionVolumes(getExclusionVolumes())
				.setConditionOnMask(conditionOnMasks)
				.setGranularity(granularity)
				.setTask(task, progressWhenDone)
				.setMapper(IRvSpatialIndexingRecord.Default::new)
				.setLoadNodeMap(temporarilyLoadedOctreeNodes);
		
		getOctree().forEachLeafNodeRecord(whatToDo
				, pointSearchParams
				, bOnlyIfLoaded, bOnlyIfDisplayed
				, inThisCanvas, nbParentsFromLeafNode
				, bParallelWhenPossible);
	}
}

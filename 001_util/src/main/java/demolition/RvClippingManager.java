package demolition;

import algo.IRvRegion;
import algo.octree.RvModel3DOctree;

import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.group.RvGroupStructureEvent;
import app.project.RvProject;
import app.project.RvProjectManager;

import io.project.IRvProject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javafx.util.Pair;

import octree.RvOctreeNode;

import pov.RvLocator;

import rv3D.NotNull;
import rv3D.Nullable;

import tag.object.RvClippingItem;
import tag.object.RvDEItemContainer;

import tuples.Matrices;

import util.RvTranslation;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;

import view.pov.RvPanelPointOfView;

import lorranix.RegionContainer;
import lorranix.RvRegionStructure;
import lorranix.RvVolListManager;

/** a class to add to the project a list of clipping boxes for which points in the cloud are masked */
public class RvClippingManager extends RvVolListManager {
	/** clipping state: either isolated or excluded */
	public enum ClippingState {
		EXCLUDE("ClippingDialog.exclude"),
		ISOLATE("ContextualMenuManager.isolate"),
		NONE("ClippingDialog.none");
		private RvTranslation m_trName;
		ClippingState(String sKey) {
			m_trName = new RvTranslation(sKey);
		}
		public String getName() {
			return m_trName.toString();
		}
		public static ClippingState fromString(String str) {
			// Matching ignores case. Null and any unrecognised text give NONE.
			if(str == null) return ClippingState.NONE;
			switch(str.toLowerCase()) {
			case "exclude":
				return ClippingState.EXCLUDE;
			case "isolate":
				return ClippingState.ISOLATE;
			default:
				return ClippingState.NONE;
			}
		}
	};

	/** predicates that tells what point we accept based on this clipping manager container list */
	public static final Predicate<IRvSpatialIndexingRecord> predicateAlwaysTrue = rec -> true;
	public static final Predicate<IRvSpatialIndexingRecord> predicateAlwaysFalse = rec -> false;
	
	/** create conjunction or disjunction in presence the of isolated clipping boxes?  */
	private IRvRegion.IntersectMode m_intersectMode = IRvRegion.IntersectMode.UNION;

	/** default distance threshold */
	public static final float DEFAULT_THRESHOLD = 0.3F;

	/** create the clipping manager, activate it automatically */
	public RvClippingManager() {
		// The manager is active as soon as it is constructed.
		activate();
	}

	public IRvRegion.IntersectMode getIntersectionMode() {
		return m_intersectMode;
	}
	public void setIntersectionMode(IRvRegion.IntersectMode newMode) {
		m_intersectMode = newMode;
		// Any change of mode affects how every container combines, so a MODIFY event is fired for
		// the whole list.
		fireEventVolumesOp(getContList(), RvVolListManager.CONTAINER_OP.MODIFY);
	}

	/** set state of a clipping box */
	public boolean setState(@Nullable ClippingContainer contClip, @Nullable ClippingState eState) {
		if(contClip == null)
			return false;
		else if(eState == null)
			eState = ClippingState.NONE;
		contClip.setState(eState);
		// Events are fired only for containers that are currently in the list. The state itself is
		// changed even when the container is not in the list.
		if(isInList(contClip)) {
			fireEventVolumesOp(getContList(), RvVolListManager.CONTAINER_OP.MODIFY);
			itemUpdated(contClip, getContList());
		}
		return true;
	}

	@Override
	protected void onUpdateItems(@NotNull List<? extends RegionContainer> items, RvDEItemEvent.Type type) {
		// change in state of some clipping boxes
		List<RegionContainer> modifiedItems = new ArrayList<>();
		boolean bUpdateAllViews = false;
		for(RegionContainer item : items) {
			switch(type) {
			// Only RECALCULATE_SHAPE triggers events and a redraw of all views. Other event types
			// are ignored.
			case RECALCULATE_SHAPE:
				modifiedItems.add(item);
				bUpdateAllViews = true;
				break;
			default:
				break;
			}
		}
		if(!RvUtil.isNullOrEmpty(modifiedItems))
			fireEventVolumesOp(modifiedItems, RvVolListManager.CONTAINER_OP.MODIFY);
		if(bUpdateAllViews) {
			updateAllViews(getContList());
		}
	}

	@Override
	public boolean updateItemsNow(List<RegionContainer> volList) {
		return false;  // ignored
	}

	@Override
	public void onEventItem(RvDEItemEvent event) {
		super.onEventItem(event);
		switch(event.type()) {
		default:
			break;
		}
	}

	@Override
	public void onEventGroup(RvGroupStructureEvent event) {
		super.onEventGroup(event);
		try {
			switch(event.type()) {
			default:
				break;
			}
		} catch(Exception e) {
			Rvlog.logger.error("error in onEventGroup");
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}

	@Override
	protected boolean onUpdatePanel(RvPanelPointOfView pov, boolean bLight) {
		return false;
	}

	@Override
	public String getMetaKey() {
		return "KEY_VOLUME_CLIPPING";
	}

	/** add a region */
	public boolean add(@NotNull IRvRegion region, @NotNull IRvProject project) {
		return add(new ClippingContainer(region, project));
	}
	public boolean add(@NotNull IRvRegion region, @NotNull IRvProject project, ClippingState eState) {
		return add(new ClippingContainer(region, project, eState));
	}

	@Override
	public List<RegionContainer> getContList() {
		return m_contList;
	}

	/** get subset of regions with given state */
	public List<RegionContainer> getVolumeList(ClippingState eState) {
		List<RegionContainer> listConts = getContList();
		ArrayList<RegionContainer> list = new ArrayList<>(listConts.size());
		for(RegionContainer vol : listConts) {
			// A DemoContainer counts for every state except ISOLATE, so it appears in the EXCLUDE
			// and NONE subsets. It never appears in the ISOLATE subset.
			if((vol instanceof ClippingContainer && ((ClippingContainer) vol).m_eState == eState) || (vol instanceof DemoContainer && eState != ClippingState.ISOLATE)) {
				list.add(vol);
			}
		}
		return list;
	}

	/** how many isolation regions */
	public int numIsolated() {
		return getVolumeList(ClippingState.ISOLATE).size();
	}
	/** how many exclusion regions */
	public int numExcluded() {
		return getVolumeList(ClippingState.EXCLUDE).size();
	}

	/** get the list of volumes that participate in exclusion */
	public List<RegionContainer> getDemolishVolumeList() {
		return getVolumeList(ClippingState.EXCLUDE);
	}
	/** get the list of volumes that participate in isolation */
	public List<RegionContainer> getVisualizeVolumeList() {
		return getVolumeList(ClippingState.ISOLATE);
	}
	
	/** unique internal name of the tab in Browser */
	@Override
	public String getBrowserType() {
		return "CLIPPING";
	}
	/** name of the tab in Browser */
	@Override
	public String getBrowserName() {
		return "Clippings";
	}
	/** tooltip for the tab in Browser */
	@Override
	public String getBrowserTip() {
		return "Clippings (isolations/exclusions) of points from the cloud within volumes.";
	}

	@Override
	public boolean addFromDE(RvDEItem item) {
		if(isInDatabase(item) && !isInList(item)) {
			ClippingContainer cont = new ClippingContainer(item, item.getRelatedProject());
			return toggleInList(cont, true);
		}
		return false;
	}

	//-------------------------------------------------------------------------------------------//
	//---------------------------------------- SPAWNING -----------------------------------------//
	//-------------------------------------------------------------------------------------------//

	/** get a predicate that tells if a point shlud be clipped or not (default parms for clipping) */
	public Predicate<IRvSpatialIndexingRecord> getPointPredicate() {
		return getPointPredicate(getContList(), getIntersectionMode(), null, null, null);
	}

	/** get a predicate that tells if a point shlud be clipped or not (specific parms for clipping) */
	public Predicate<IRvSpatialIndexingRecord> getPointPredicate(Predicate<IRvSpatialIndexingRecord> layerPredicate, RvBoundingBox concerningThisArea, RvProject fromThisProject) {
		return getPointPredicate(getContList(), getIntersectionMode(), layerPredicate, concerningThisArea, fromThisProject);
	}

	@Override
	public RvRegionStructure createStructure() {
		return null;
	}

	/** @return true if volume cont states this item should be excluded */
	public boolean isExcluded(IRvRegion region) {
		RegionContainer cont = getFirstContainer(region);
		if(cont instanceof ClippingContainer) {
			// This returns true for any ClippingContainer that is not isolated, and false when the
			// region has no ClippingContainer.
			return !((ClippingContainer) cont).isIsolated();
		}
		return false;
	}
	/** @return true if volume cont states this item should be isolated */
	public boolean isIsolated(IRvRegion region) {
		RegionContainer cont = getFirstContainer(region);
		if(cont instanceof ClippingContainer) {
			return ((ClippingContainer) cont).isIsolated();
		}
		return false;
	}


	//=============================== POINT PREDICATE (STATIC USE) =================================
	//==============================================================================================
	//==============================================================================================

	/** get a predicate that checks if a point (x, y, z) should be kept or excluded based on clipping container list */
	public static Predicate<IRvSpatialIndexingRecord> getPointPredicate(List<RegionContainer> listConts, IRvRegion.IntersectMode intersectionMode, Predicate<IRvSpatialIndexingRecord> layerPredicate) {
		return getPointPredicate(listConts, intersectionMode, layerPredicate, null, null);
	}

	/** ask for a boolean from the point (id, x, y, z) telling if we should use it
	 * @param listConts 'null' keep all points && layers
	 * @param intersectionMode method of aggregating the regions
	 * @param layerPredicate a precomputed predicate from layer or mask settings 
	 * @param concerningThisArea the predicate will be valid only for that area of interest and can return an erroneous value outside, null compute predicate that is valid everywhere (default case)
	 * @param fromThisProject the bounding box in which the concerningThisArea is, null = from data's local frame (default case)
	 * @return null if everything should be kept, or a predicate that tells if a point at given xyz should be kept or excluded
	 */
	public static Predicate<IRvSpatialIndexingRecord> getPointPredicate(List<RegionContainer> listConts, IRvRegion.IntersectMode intersectionMode, Predicate<IRvSpatialIndexingRecord> layerPredicate, @Nullable RvBoundingBox concerningThisArea, RvProject fromThisProject) {
		// A null or empty container list returns the layer predicate as it is, which is null when
		// there is none, and callers treat null as "every point is kept". Containers that are not
		// participating are left out of both lists below.
		if(RvUtil.isNullOrEmpty(listConts)) return layerPredicate;  // no points are clipped
		List<RegionContainer> insideTheseVolumes = new ArrayList<>();
		List<RegionContainer> outsideTheseVolumes = new ArrayList<>();
		for(RegionContainer cont : listConts) {
			if(!cont.isParticipating()) continue;
			if(cont.isIsolated())
				insideTheseVolumes.add(cont);
			else
				outsideTheseVolumes.add(cont);
		}
		return getPointPredicate(insideTheseVolumes, outsideTheseVolumes, intersectionMode, layerPredicate, concerningThisArea, fromThisProject);
	}

	/** get point predicate that accepts (x, y, z) of points which distance to the given item is sufficiently small (< threshold) */
	public static Predicate<IRvSpatialIndexingRecord> getPointPredicateWithinDistance(RvDEItem item, double fThreshold) {
		if(item == null) return null;
		return new Predicate<IRvSpatialIndexingRecord>() {
			@Override
			public boolean test(IRvSpatialIndexingRecord rec) {
				double d = item.distanceTo_raw(rec.getCoordsD());
				// The comparison is strict, so a point exactly at fThreshold is rejected.
				if(d < fThreshold)
					return true;
				return false;
			}
		};
	}

	/** get point predicate that accepts (x, y, z) of points which distance to the given item is sufficiently small (< threshold) */
	public static Predicate<IRvSpatialIndexingRecord> getPointPredicateWithinSignedDistance(RvDEItem item, double inThisNeighborhood, double fThreshold) {
		if(item == null) return null;
		return new Predicate<IRvSpatialIndexingRecord>() {
			@Override
			public boolean test(IRvSpatialIndexingRecord rec) {
				double signedD = item.distanceToSigned_raw(rec.getCoordsD());
				// Points outside the neighbourhood are rejected first. With neighbourhood 1.0 and
				// threshold 0.3, distances -0.2 and 0.2 are accepted, 0.5 is rejected, and 2.0 is
				// rejected.
				if(Math.abs(signedD) > inThisNeighborhood)
					return false;
				else
					if(Math.abs(signedD) < fThreshold)
						return true;
				return false;
			}
		};
	}

	/** get point predicate that accepts (x, y, z) of points farther than a certain signed distance to the given item */
	public static Predicate<IRvSpatialIndexingRecord> getPointPredicateFartherFromSignedDistance(RvDEItem item, double inThisNeighborhood, double fThreshold) {
		if(item == null) return null;
		return new Predicate<IRvSpatialIndexingRecord>() {
			@Override
			public boolean test(IRvSpatialIndexingRecord rec) {
				double signedD = item.distanceToSigned_raw(rec.getCoordsD());
				// With neighbourhood 1.0 and threshold 0.3, a distance of 0.5 or -0.5 is accepted,
				// while 0.2 and 2.0 are rejected.
				if(Math.abs(signedD) > inThisNeighborhood)
					return false;
				else
					if(Math.abs(signedD) > fThreshold)
						return true;
				return false;
			}
		};
	}

	/** get point predicate that accepts (x, y, z) of points contained inside any of the objects
	 * it is a "truth" test, probably quite inefficient
	 * @param insideAnyOfTheseVolumes model octree with contained RvDEItems */
	public static Predicate<IRvSpatialIndexingRecord> getPointPredicateContained(RvModel3DOctree insideAnyOfTheseVolumes) {
		if(insideAnyOfTheseVolumes == null) return null;
		return new Predicate<IRvSpatialIndexingRecord>() {
			@Override
			public boolean test(IRvSpatialIndexingRecord rec) {
				double x = rec.getXD(), y = rec.getYD(), z = rec.getZD();
				List<RvOctreeNode> nodesContainingThisPoint = insideAnyOfTheseVolumes.getNodesContaining(x, y, z);
				// get an exhaustive hash set of objects
				Set<RvDEItem> items = new HashSet<>();
				for(RvOctreeNode node : nodesContainingThisPoint) {
					node.forAllModels(comp -> {
						if(comp instanceof RvDEItem) {
							items.add((RvDEItem) comp);
						}
					});
				}
				// now loop on all objects: there could be some that do not contain the xyz point
				for(RvDEItem item : items) {
					if(item.contains_raw(x, y, z))
						return true;  // ok, we found one
				}
				return false;  // point is not contained in any of the items
			}
		};
	}

	/** ask for a boolean from the point (id, x, y, z) telling if we should use it
	 * @param insideTheseVolumes null keep all points
	 * @param outsideTheseVolumes null clip no points 
	 * @param intersectionMode method of aggregating the regions
	 * @param layerPredicate a layer or mask predicate, null no layer nor mask predicate
	 */
	public static Predicate<IRvSpatialIndexingRecord> getPointPredicate(List<RegionContainer> insideTheseVolumes, List<RegionContainer> outsideTheseVolumes, IRvRegion.IntersectMode intersectionMode, Predicate<IRvSpatialIndexingRecord> layerPredicate) {
		return getPointPredicate(insideTheseVolumes, outsideTheseVolumes, intersectionMode, layerPredicate, null, null);
	}
	/** ask for a boolean from the point (id, x, y, z) telling if we should use it
	 * @param insideTheseVolumes null keep all points
	 * @param outsideTheseVolumes null clip no points 
	 * @param intersectionMode method of aggregating the regions
	 * @param layerPredicate a precomputed predicate from layer or mask settings 
	 * @param concerningThisArea the predicate will be valid only for that area of interest and can return an erroneous value outside, null compute predicate that is valid everywhere (default case)
	 * @param fromThisProject the bounding box in which the concerningThisArea is, null = from data's local frame (default case)
	 */
	public static Predicate<IRvSpatialIndexingRecord> getPointPredicate(List<RegionContainer> insideTheseVolumes, List<RegionContainer> outsideTheseVolumes, IRvRegion.IntersectMode intersectionMode, Predicate<IRvSpatialIndexingRecord> layerPredicate, @Nullable RvBoundingBox concerningThisArea, RvProject fromThisProject) {
		Predicate<IRvSpatialIndexingRecord> resultPredicate = null;
		if(insideTheseVolumes != null) {
			for(RegionContainer cont : insideTheseVolumes) {
				Predicate<IRvSpatialIndexingRecord> predicate = getPointPredicate(cont, ClippingState.ISOLATE, concerningThisArea, fromThisProject);
				// Only the shared constants are recognised here, because the check compares by
				// identity. A lambda that always returns true is still combined like any other
				// predicate. Null and predicateAlwaysTrue add no constraint, so they are skipped.
				if(predicate == null || predicate == predicateAlwaysTrue);
				else if(predicate == predicateAlwaysFalse){
					// Under INTERSECTION, or when there is a single isolation volume, one empty
					// volume leaves no point to keep, so the result is final. Under UNION the
					// empty volume is kept only as a starting value, and OR-ing it with later
					// volumes leaves those volumes unchanged.
					if(intersectionMode == IRvRegion.IntersectMode.INTERSECTION || insideTheseVolumes.size() == 1)
						return predicateAlwaysFalse;  // no point can ever be inside all volumes => no points kept
					else if(resultPredicate == null)
						resultPredicate = predicate;
				} else {
					// Isolation volumes are combined with AND or OR depending on intersectionMode.
					// With UNION, a point inside any one isolation volume passes this stage.
					if(resultPredicate == null)
						resultPredicate = predicate;
					else if(intersectionMode == IRvRegion.IntersectMode.INTERSECTION)
						resultPredicate = resultPredicate.and(predicate);
					else
						resultPredicate = resultPredicate.or(predicate);
				}
			}
		}
		if(outsideTheseVolumes != null) {
			for(RegionContainer cont : outsideTheseVolumes) {
				Predicate<IRvSpatialIndexingRecord> predicate = getPointPredicate(cont, ClippingState.EXCLUDE, concerningThisArea, fromThisProject);
				// Exclusion predicates are always combined with AND, because a point must lie
				// outside every exclusion volume. If one of them is predicateAlwaysFalse, no point
				// can pass, so the method stops early.
				if(predicate == null || predicate == predicateAlwaysTrue);
				else if(predicate == predicateAlwaysFalse)
					return predicateAlwaysFalse;  // no point can ever be outside => no points kept
				else {
					if(resultPredicate == null)
						resultPredicate = predicate;
					else  // exclusion is always a conjunction
						resultPredicate = resultPredicate.and(predicate);
				}
			}
		}
		// here, points that have been kept by isolation/exclusion masks may be excluded by a layer mask
		if(layerPredicate != null) {
			// The layer predicate is applied last and narrows whatever isolation and exclusion
			// produced. If both are null, the result stays null, meaning every point is kept.
			if(layerPredicate == predicateAlwaysFalse)
				return predicateAlwaysFalse;  // no points are kept
			if(resultPredicate == null)
				resultPredicate = layerPredicate;
			else
				resultPredicate = resultPredicate.and(layerPredicate);
		}
		return resultPredicate;
	}

	/** return a predicate that checks if the given point will be excluded by this clipping container
	 * @param cont no clipping if region is null or clipState is none
	 * @param clipState clipping state already computed, ignores the region clip state
	 * @param concerningThisArea the predicate will be valid only for that area of interest and can return an erroneous value outside, null assume predicate valid everywhere (fast)
	 * @param fromThisProject frame in which the concerningThisArea is, null = from data's local frame (default case)
	 */
	private static Predicate<IRvSpatialIndexingRecord> getPointPredicate(@NotNull RegionContainer cont, @NotNull ClippingState clipState, @Nullable RvBoundingBox concerningThisArea, IRvProject fromThisProject) {
		// check if an RvDEItem is attached to the container and get its offset
		Pair<RvDEItem, Matrices.Mat4f> volumeInfo = RvDEItemContainer.getSourceItemInfo(cont);
		// mat = offset
		Matrices.Mat4f matVolumeOffset = volumeInfo != null ? volumeInfo.getValue() : null;
		// mat = from BB project to volume project
		Matrices.Mat4d matFromBBProjectToVolumeProject = RvProjectManager.getTransitionMatrix(fromThisProject, cont.getRelatedProject());
		// mat = from BB project to volume data
		Matrices.Mat4d matFromBBProjectToVolumeData = RvMatrixTransformation.prod(matVolumeOffset, matFromBBProjectToVolumeProject);
		RvDEItem item = volumeInfo != null ? volumeInfo.getKey() : null;
		if(item == null)
			return RvClippingManager.getPointPredicate(cont.getRegion(), clipState, concerningThisArea, matFromBBProjectToVolumeData);
		else
			return RvClippingManager.getPointPredicate(item, clipState, concerningThisArea, matFromBBProjectToVolumeData);
	}

	/** return a predicate that checks if the given point will be excluded by this clipping container
	 * @param volume no clipping if region is null or clipState is none
	 * @param clipState clipping state already computed, ignores the region clip state
	 * @param concerningThisArea the predicate will be valid only for that area of interest and can return an erroneous value outside, null assume predicate valid everywhere (fast)
	 * @param matFromBBToVolumeData the local transform to the bounding box into a volume. Things are clipped in local volume coords && null means pick clipping item from local data coords
	 */
	private static Predicate<IRvSpatialIndexingRecord> getPointPredicate(@NotNull IRvRegion volume, @NotNull ClippingState clipState, @Nullable RvBoundingBox concerningThisArea, @Nullable Matrices.Mat4d matFromBBToVolumeData) {
		if(clipState == ClippingState.NONE)
			return predicateAlwaysTrue;  // no clipping
		boolean bValidArea = RvBoundingBox.isValid(concerningThisArea); 
		// When the area is invalid this flag is false, so every branch below that tests it also
		// checks bValidArea.
		boolean bPossibleIntersection = bValidArea ? volume.intersectsPossiblyBoundingBox(concerningThisArea, matFromBBToVolumeData) : false;
		switch(clipState) {
		case EXCLUDE:
			{
				boolean bBoundingBoxContainedInVolumeForSure = false;
				if(bValidArea && volume.providesFastPreciseIntersection()) {
					// This maps the area into the volume's inner frame, composed with the inverse
					// of the volume transform. The containment test is then made on the
					// transformed bounding box.
					Matrices.Mat4d matFromBBToInner = RvMatrixTransformation.prod(volume.getTransformationMatrixInverseByRef(), matFromBBToVolumeData);
					RvBoundingBox volBBinInner = concerningThisArea.getTransformedBoundingBox(matFromBBToInner);
					bBoundingBoxContainedInVolumeForSure = volume.contains3_raw(volBBinInner) == IRvRegion.IntersectState.INCLUDED;
				}
				// If the whole area lies inside an exclusion volume, every point in it is
				// rejected. The area must be valid for this to happen.
				if(bBoundingBoxContainedInVolumeForSure)
					return predicateAlwaysFalse;  // every point of the area is excluded
				else if(bValidArea && !bPossibleIntersection)
					return predicateAlwaysTrue;  // keep it, no point will be rejected inside the resulting concerningThisArea
				else if(matFromBBToVolumeData == null)
					return volume.negate();
				else
					return (rec) -> !volume.test(rec, matFromBBToVolumeData);
			}
		case ISOLATE:
			// An isolation volume that cannot touch the area accepts none of the points in it. The
			// result is meaningful only inside concerningThisArea.
			if(bValidArea && !bPossibleIntersection)
				return predicateAlwaysFalse;  // ignore it, no point will be accepted inside the resulting concerningThisArea
			else if(matFromBBToVolumeData == null)
				return volume;
			else
				return (rec) -> volume.contains(rec.getCoordsD(), matFromBBToVolumeData);
		default:
			break;
		}
		return predicateAlwaysTrue;
	}
	//==============================================================================================
	//==============================================================================================

	//=================================== EXTERNAL INTERFACES ======================================
	//==============================================================================================
	//==============================================================================================

	/** clip/un-clip the RvClippingItem */
	public boolean clip(ClippingState eState, @NotNull RvClippingItem itemClip) {
		RegionContainer cont = getFirstContainer(itemClip);
		if(cont instanceof ClippingContainer) {
		} else
			add(cont = new ClippingContainer(itemClip, ClippingState.NONE));
		ClippingContainer contClip = (ClippingContainer) cont;
		ClippingState eStateOld = contClip.getClipping();
		return clip(itemClip, eState, eStateOld, contClip);
	}
	/** clipping state changed in clipping manager, must propagate changes to RvClippingItem */
	public boolean onClippingStateChanged(ClippingState eState, @NotNull RvClippingItem itemClip) {
		RegionContainer cont = getFirstContainer(itemClip);
		if(cont instanceof ClippingContainer) {
			ClippingContainer contClip = (ClippingContainer) cont;
			// When the state is already the same, nothing is fired, which avoids sending out
			// events that change nothing.
			if(contClip.getClipping() == eState)
				return false;
			else
				return setState(contClip, eState);
		}
		return false;
	}
	/** clipping item created, add container from it */
	public boolean onClippingItemCreated(@NotNull RvClippingItem itemClip) {
		RegionContainer cont = getFirstContainer(itemClip);
		// A container is added only when none exists for the item, so repeated creation events do
		// not add duplicates.
		if(cont instanceof ClippingContainer) {
		} else {
			return add(itemClip, itemClip.getRelatedProject(), itemClip.getStateSource());
		}
		return false;
	}

	/** isolate a volume item */
	public boolean isolate(RvClippingItem item) {
		return clip(ClippingState.ISOLATE, item);
	}
	/** exclude a volume item */
	public boolean exclude(RvClippingItem item) {
		return clip(ClippingState.EXCLUDE, item);
	}

	/** clip/declip item in given state, performs specific operation regarding the state of the item and its associated cont
	 * @param item item to clip/declip
	 * @param eStateNew new clipping state for that item
	 * @param eStateOld old state of the item
	 * @param contClip the corresponding container (may be null if item is a clip item)
	 * @return whether clip change was legal */
	public boolean clip(RvDEItem item, ClippingState eStateNew, ClippingState eStateOld, ClippingContainer contClip) {
		boolean isClipItem = item instanceof RvClippingItem;
		// A plain item that is not yet clipped gets a new RvClippingItem created in the data, and
		// a container is added for it.
		if(!isClipItem && eStateOld == ClippingState.NONE) {
			// new clipping data item to create
			RvClippingItem itemClip = RvClippingItem.createFromAndAddToDE(item, RvClippingItem.class);
			return add(itemClip, item.getRelatedProject(), eStateNew);
		} else if(!isClipItem && eStateOld == eStateNew) {
			// go back to normal state (remove clipping data item)
			return remove(item);
		} else {
			// When the old and new states are the same, the request acts as a toggle and returns
			// the state to NONE. Otherwise the new state is applied.
			return setState(contClip, eStateOld != eStateNew ? eStateNew : ClippingState.NONE);
		}
	}

    /** Gets an accessor on the layer mask that combines to the layerPredicate, corresponding to a single point record
     *  return the used layer predicate chained with a new one, kept points are those whose id is the locator id
     * @param layerPredicate a predicate regarding the layers, will not be changed
     * @param locator the single layer record used by a locator
     * @param bFilteredWithMask tells if we only accept toggled mask accessors based on
     * @param mask the bit mask to check (at least 1 bit must be set)
     * @return a predicate favorable to the given inputs (preservation of correctness)
     */
    public static Predicate<IRvSpatialIndexingRecord> getLayerAndMaskPredicate(Predicate<IRvSpatialIndexingRecord> layerPredicate, RvLocator locator, boolean bFilteredWithMask, int mask) {
    	return getLayerAndMaskPredicate(layerPredicate, locator, getMaskPredicate(bFilteredWithMask, mask));
    }
    /** Gets an accessor on the layer mask that combines to the layerPredicate, corresponding to a single point record
     *  return the used layer predicate chained with a new one, kept points are those whose id is the locator id
     * @param layerPredicate a predicate regarding the layers, will not be changed
     * @param locator the single layer record used by a locator
     * @param conditionOnMask condition tested on the mask
     * @return a predicate favorable to the given inputs (preservation of correctness)
     */
    public static Predicate<IRvSpatialIndexingRecord> getLayerAndMaskPredicate(Predicate<IRvSpatialIndexingRecord> layerPredicate, RvLocator locator, Predicate<IRvSpatialIndexingRecord> conditionOnMask) {
    	Predicate<IRvSpatialIndexingRecord> layerAndMaskPredicate;
		layerAndMaskPredicate = and(layerPredicate, conditionOnMask);
		if(locator != null) {
			int locID = locator.id();
			if(layerAndMaskPredicate != null)
				layerAndMaskPredicate = layerAndMaskPredicate.and((rec) -> {
    				return rec.getId() == locID;
				});
			else
				layerAndMaskPredicate = (rec) -> {
					if(rec.getId() == locID)
						return true;
					return false;
				};
		}
		return layerAndMaskPredicate;
    }
    /** Gets an accessor on the mask bit that corresponds to a single point record
     * @param bFilteredWithMask is the mask big filtered toggled on
     * @param mask the bit with which we test the field
     * @return a predicate that takes in input anything satisfying the accessor
     */
    public static Predicate<IRvSpatialIndexingRecord> getMaskPredicate(boolean bFilteredWithMask, int mask) {
    	// A record passes when any bit of the mask is set in its fields. When filtering is off,
    	// every record passes.
    	return bFilteredWithMask ? (rec) -> rec.isAnyFieldTrue(mask) : predicateAlwaysTrue;
    }
    /** chains with "and" two tests safely
     * @param condition1 the presumed antecedent predicate (accepted or not)
     * @param condition2 the presumed conclusion predicate (accepted or not if the antecedent was accepted)
     */
    public static Predicate<IRvSpatialIndexingRecord> and(Predicate<IRvSpatialIndexingRecord> condition1, Predicate<IRvSpatialIndexingRecord> condition2) {
    	// Both arguments are reordered so that pred1 is non-null whenever either argument is
    	// non-null. For example, and(null, p) gives pred1 = p and pred2 = null, and the method
    	// returns p.
    	Predicate<IRvSpatialIndexingRecord> pred1 = condition1 != null ? condition1 : condition2;
    	Predicate<IRvSpatialIndexingRecord> pred2 = condition1 != null ? condition2 : condition1;
    	if(pred1 == null)
    		return predicateAlwaysTrue;  // both conditions are null
    	// predicateAlwaysTrue is not chained because it would only add a call per point without
    	// changing the result.
    	if(pred2 != null && pred2 != predicateAlwaysTrue)
    		return pred1.and(pred2);
    	return pred1;
    }
}

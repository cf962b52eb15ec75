package algo.detection;

import algo.detection.RvDetectionProgressInfo.DetectionAction;
import algo.detection.RvDetectionProgressInfo.DetectionState;

import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvElementStatusFlag;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;

import demolition.RvClippingManager;

import io.project.IRvProject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import object.obj3d.volumes.RvGenericCylinderItem;
import object.obj3d.volumes.RvGenericTubeItem;

import octree.RvPointCloudOctreeNode;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvAlgoSettings;

import tuples.Point3;
import tuples.Points;
import tuples.Vectors;

import util.gen.RvTriplet;
import util.geom.RvCartesianSystem;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;

import lorranix.RegionContainer;

/**
 * <b>ALGO : detection of cylinders and tubes in the point cloud.</b><br>
 * A first cylinder is sought around the search pivot (circles detected on parallel slices, see
 * {@link RvAlgoCylinderDetectionGPU}), then it may be stretched along its axis while its surface
 * holds points, and propagated into a tube ({@link RvAlgoTubeDetection}).
 */
public class RvAlgoCylinderDetection {

	/**
	 * What the user asked for a cylinder detection (given as the job's user data).
	 */
	public static class RvAlgoCylinderDetectionUserParameters {
		public boolean bTryToStretch = false;
		public boolean bTryToPropagate = false;
		public boolean bUpdateDEOnTheFly = false;
		public boolean bVerbose = false;
		public boolean bSelectResult = false;

		public Vectors.Vector3d imposedSearchAxis = null;
		public Points.Point3d imposedBoundaryC1 = null;
		public Points.Point3d imposedBoundaryC2 = null;
		public RvProject imposedSearchAxisRefProject = null;
		public RvProject imposedBoundaryC1RefProject = null;
		public RvProject imposedBoundaryC2RefProject = null;

		public RvAlgoCylinderDetectionUserParameters tryToStretch(boolean b) { bTryToStretch = b; return this; }
		public RvAlgoCylinderDetectionUserParameters tryToPropagate(boolean b) { bTryToPropagate = b; return this; }
		public RvAlgoCylinderDetectionUserParameters updateDEOnTheFly(boolean b) { bUpdateDEOnTheFly = b; return this; }
		public RvAlgoCylinderDetectionUserParameters verbose(boolean b) { bVerbose = b; return this; }
		public RvAlgoCylinderDetectionUserParameters selectResult(boolean b) { bSelectResult = b; return this; }

		/**
		 * Imposes the axis and the two end centres of the searched cylinder, each in its project.
		 */
		public RvAlgoCylinderDetectionUserParameters imposedSearchAxis(Vectors.Vector3d axis, Points.Point3d C1, Points.Point3d C2,
				RvProject axisRefProject, RvProject C1RefProject, RvProject C2RefProject) {
			imposedSearchAxis = axis;
			imposedBoundaryC1 = C1;
			imposedBoundaryC2 = C2;
			imposedSearchAxisRefProject = axisRefProject;
			imposedBoundaryC1RefProject = C1RefProject;
			imposedBoundaryC2RefProject = C2RefProject;
			return this;
		}

		void applyTo(RvAlgoDetectionHelperCylinder helper) {
			helper.bTryToStrech = bTryToStretch;
			helper.bTryToPropagate = bTryToPropagate;
			helper.imposedSearchAxis = imposedSearchAxis;
			helper.imposedBoundaryC1 = imposedBoundaryC1;
			helper.imposedBoundaryC2 = imposedBoundaryC2;
			helper.imposedSearchAxisRefProject = imposedSearchAxisRefProject;
			helper.imposedBoundaryC1RefProject = imposedBoundaryC1RefProject;
			helper.imposedBoundaryC2RefProject = imposedBoundaryC2RefProject;
		}
	}

	/**
	 * Relative tolerance on the radius for a point to lie on the surface of a cylinder
	 */
	private static final double SURFACE_TOLERANCE_RATIO = 0.2;

	/**
	 * Stretching stops after this many steps on a side
	 */
	private static final int NB_STRETCH_STEPS_MAX = 200;

	// ////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Detection job of type cylinder: detects a cylinder (or a tube) around the job's pivot and
	 * adds it to the group of the job.
	 * 
	 * @return a message for the user, null if nothing is to be said
	 */
	public static String detectCylinder(@NotNull RvDetectionFactory.RvDetectionJob job, int itemIndex,
			Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes) {
		RvAlgoCylinderDetectionUserParameters param = job.userData instanceof RvAlgoCylinderDetectionUserParameters
				? (RvAlgoCylinderDetectionUserParameters) job.userData : new RvAlgoCylinderDetectionUserParameters();

		RvAlgoDetectionHelperCylinder helper = new RvAlgoDetectionHelperCylinder(job, RvAlgoSettings.useCylRadiusConstraint,
				RvAlgoSettings.cylRadiusAllowedMin, RvAlgoSettings.cylRadiusAllowedMax);
		helper.setSearchPivot(job.pivot, job.pivotRefProject);
		helper.searchTowards = job.pivotTowards;
		helper.setSpatialIndexingHelper(job.spatialIndexingHelper);
		helper.algoResultPath = job.algoResultDirectory;
		param.applyTo(helper);

		RvDetectionProgressInfoTube.fireDetectionEvent(job, DetectionAction.DETECT, DetectionState.ONGOING, null, null);

		RvDEItem item = detectCylinderOrTubeItem(helper, null, job.bFilteredWithMask, job.mask, job.parentGsNode,
				temporarilyLoadedOctreeNodes, param.bUpdateDEOnTheFly, true, true, param.bVerbose, param.bSelectResult, "");
		if (item == null) {
			RvDetectionProgressInfoTube.fireDetectionEvent(job, DetectionAction.DETECT, DetectionState.DONE_FAIL, null, null);
			return param.bVerbose ? "Aucun cylindre détecté" : null;
		}
		item.name((job.name != null ? job.name : "CYLINDER") + "_" + itemIndex, false);
		RvDetectionProgressInfoTube.fireDetectionEvent(job, DetectionAction.DETECT, DetectionState.DONE_SUCCESS, item, null);
		return null;
	}

	/**
	 * Detects a cylinder around the helper's pivot, stretches it if the helper asks so, turns it
	 * into a tube propagated along the pipe if the helper asks so.
	 * 
	 * @param bAddToDE
	 *            : the result is added to the DE under parentGsNode
	 * @param bShowIn3D
	 *            : the result added is shown in 3D views
	 * @return the cylinder or tube, null if none was found
	 */
	public static RvDEItem detectCylinderOrTubeItem(@NotNull RvAlgoDetectionHelperCylinder helper,
			List<RegionContainer> outsideTheseVolumes, boolean bFilteredWithMask, int mask, RvGroupStructureNode parentGsNode,
			Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes, boolean bUpdateDEOnTheFly,
			boolean bAddToDE, boolean bShowIn3D, boolean bVerbose, boolean bSelectResult, @NotNull String logMessagePrefix) {
		RvGenericCylinderItem cyl = detectCylinderBody(helper, outsideTheseVolumes, bFilteredWithMask, mask, 0, true,
				helper.bTryToStrech, null, temporarilyLoadedOctreeNodes, false, bVerbose, false, false, logMessagePrefix);
		if (cyl == null)
			return null;

		RvDEItem result = cyl;
		if (helper.bTryToPropagate) {
			RvGenericTubeItem tube = cyl.createTube(true);
			// the propagation reads the tube's group
			addToDE(tube, parentGsNode, bShowIn3D);
			int nbExtensions = RvAlgoTubeDetection.propagateTubeItem(helper, tube, outsideTheseVolumes, bFilteredWithMask, mask,
					temporarilyLoadedOctreeNodes, bUpdateDEOnTheFly, true, true, logMessagePrefix + "\t");
			if (bVerbose)
				log(helper, logMessagePrefix + "Tube propagation: " + nbExtensions + " extension(s)");
			result = tube;
		} else if (bAddToDE) {
			addToDE(cyl, parentGsNode, bShowIn3D);
		}
		if (bSelectResult && RvSelectionManager.getCurrent() != null)
			RvSelectionManager.getCurrent().selectElement(result);
		return result;
	}

	private static void addToDE(RvDEItem item, RvGroupStructureNode parentGsNode, boolean bShowIn3D) {
		IRvProject project = RvProjectManager.getRelatedProject(parentGsNode);
		if (project == null)
			project = item.getRelatedProject();
		RvDE de = project.getDE();
		de.processAddItem(item, parentGsNode, new RvElementStatusFlag(bShowIn3D, false, false), true, -1, null);
		RvGroupStructure groupStructure = project.getGroupStructure();
		if (groupStructure != null)
			groupStructure.fireEvent(RvDEItemEvent.Type.ITEM_ADDED, parentGsNode, false, item);
	}

	/**
	 * Detects one cylinder around the helper's search pivot: circles are sought on slices of the
	 * points around the pivot, the best circle (axis closest to the pivot, or imposed axis) gives
	 * the cylinder.
	 * 
	 * @param aboutThisRadius
	 *            : expected radius, 0 if unknown
	 * @param bPassingThruPivot
	 *            : the cylinder must pass near the pivot
	 * @param bTryToStretch
	 *            : the cylinder is then stretched on both sides while its surface holds points
	 * @param searchPreferredAxis
	 *            : preferred direction of the axis, null if none
	 * @return the cylinder (not added to the DE), null if none was found
	 */
	public static RvGenericCylinderItem detectCylinderBody(@NotNull RvAlgoDetectionHelperCylinder helper,
			List<RegionContainer> outsideTheseVolumes, boolean bFilteredWithMask, int mask, double aboutThisRadius,
			boolean bPassingThruPivot, boolean bTryToStretch, @Nullable Vectors.Vector3f searchPreferredAxis,
			Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes, boolean bUpdateDEOnTheFly,
			boolean bVerbose, boolean bSaveResults, boolean bSelectResult, @NotNull String logMessagePrefix) {
		RvSpatialIndexingHelper sih = helper.getSpatialIndexingHelper();
		RvProject destProject = helper.getRefProject() != null ? helper.getRefProject() : (sih != null ? sih.getProject() : null);
		Points.Point3d pivot = helper.getSearchPivot(destProject);
		if (sih == null || pivot == null)
			return null;

		// imposed cylinder: its axis is preferred, and no search is made around it
		Points.Point3d C1imposed = helper.getImposedC1(destProject);
		Points.Point3d C2imposed = helper.getImposedC2(destProject);
		Vectors.Vector3f preferredAxis = searchPreferredAxis;
		if (preferredAxis == null && helper.imposedSearchAxis != null)
			preferredAxis = new Vectors.Vector3f(helper.imposedSearchAxis);
		if (preferredAxis == null && C1imposed != null && C2imposed != null)
			preferredAxis = new Vectors.Vector3f(new Vectors.Vector3d(C2imposed.x - C1imposed.x, C2imposed.y - C1imposed.y,
					C2imposed.z - C1imposed.z));
		if (preferredAxis != null)
			preferredAxis.normalize();

		double searchSphereRadius = RvAlgoCylinderDetectionParameters.getAdaptiveSearchDepth(aboutThisRadius, bPassingThruPivot);
		double voxelApproxSize = RvAlgoCylinderDetectionParameters.getAdaptiveVoxelSize(aboutThisRadius);
		List<IRvSpatialIndexingRecord> pts = sih.getNeighborPoints_Adaptive(pivot, destProject, searchSphereRadius, null,
				outsideTheseVolumes, RvClippingManager.getMaskPredicate(bFilteredWithMask, mask), IRvSpatialIndexingRecord.Coord3D::new,
				temporarilyLoadedOctreeNodes, voxelApproxSize, 1, 1);
		if (pts == null || pts.isEmpty()) {
			if (bVerbose)
				log(helper, logMessagePrefix + "No point around the pivot");
			return null;
		}

		// the best circle is the one whose axis passes closest to the pivot
		Function<RvTriplet<Points.Point3d, Vectors.Vector3d, Double>, Double> scoreFunction = circle -> distanceToLine(pivot,
				circle.getFirst(), circle.getSecond());
		double searchHalfAngle = preferredAxis != null ? Math.toRadians(15) : Math.PI / 2;
		RvCylinderSearchResult result = RvAlgoCylinderDetectionGPU.getBestDetectedCircle_UsingGPU(pts, destProject,
				helper.circleSearchParam, pivot, aboutThisRadius, searchSphereRadius, 0, bPassingThruPivot, preferredAxis,
				searchHalfAngle, false, RvAlgoSettings.cylinderLengthAllowedMin, scoreFunction, bVerbose,
				bSaveResults ? helper.algoResultPath : null, "cylinder", helper.messageManager, logMessagePrefix);
		if (result == null || result.itemProposition == null) {
			if (bVerbose)
				log(helper, logMessagePrefix + "No cylinder found around the pivot");
			return null;
		}

		RvGenericCylinderItem cyl = result.itemProposition;
		if (C1imposed != null && C2imposed != null) {
			// the detected radius on the imposed axis
			cyl = createTubeSegment(C1imposed, C2imposed, destProject, cyl.getRadius(false));
		} else if (bTryToStretch) {
			for (int iSide = 0; iSide < 2; iSide++)
				doStretchIncremental_NEW(iSide, cyl, outsideTheseVolumes, sih, bFilteredWithMask, mask, bVerbose,
						bSaveResults ? helper.algoResultPath : null, helper, logMessagePrefix + "\t");
		}
		helper.calculatedCylinder = cyl;
		return cyl;
	}

	/**
	 * Stretches the cylinder on one side (0: first centre, 1: second centre), step by step, while
	 * the next section of its surface holds enough points.
	 * 
	 * @return true if the cylinder was stretched
	 */
	public static boolean doStretchIncremental_NEW(int iSide, @NotNull RvGenericCylinderItem cyl,
			List<RegionContainer> outsideTheseVolumes, @NotNull RvSpatialIndexingHelper sih, boolean bFilteredWithMask, int mask,
			boolean bVerbose, @Nullable Path algoResultPath, @Nullable RvAlgoDetectionHelper helper,
			@NotNull String logMessagePrefix) {
		double radius = cyl.getRadius(false);
		if (!(radius > 0))
			return false;
		Points.Point3d Cside = cyl.getCenter_double(iSide, false);
		Points.Point3d Cother = cyl.getCenter_double(1 - iSide, false);
		Vectors.Vector3d u = new Vectors.Vector3d(Cside.x - Cother.x, Cside.y - Cother.y, Cside.z - Cother.z);
		if (u.length() == 0)
			return false;
		u.normalize();

		double step = Math.max(radius, RvAlgoSettings.cylinderLengthAllowedMin / 2);
		double sliceNbInliersMin = RvAlgoCylinderDetectionParameters.getAdaptiveSliceNbInliers(radius, step);
		double voxelApproxSize = RvAlgoCylinderDetectionParameters.getAdaptiveVoxelSize(radius);
		double searchRadius = Math.sqrt(0.25 * step * step + Math.pow((1 + SURFACE_TOLERANCE_RATIO) * radius, 2));
		Predicate<IRvSpatialIndexingRecord> maskPredicate = RvClippingManager.getMaskPredicate(bFilteredWithMask, mask);
		RvProject project = sih.getProject();

		Points.Point3d Cend = new Points.Point3d(Cside);
		int nbSteps = 0;
		while (nbSteps < NB_STRETCH_STEPS_MAX && !RvAlgoDetectionHelper.isTerminated(helper)) {
			Points.Point3d sliceCenter = new Points.Point3d(Cend.x + 0.5 * step * u.x, Cend.y + 0.5 * step * u.y,
					Cend.z + 0.5 * step * u.z);
			List<IRvSpatialIndexingRecord> pts = sih.getNeighborPoints_Adaptive(sliceCenter, project, searchRadius, null,
					outsideTheseVolumes, maskPredicate, IRvSpatialIndexingRecord.Coord3D::new, null, voxelApproxSize, 1, 1);
			int nbInliers = 0;
			if (pts != null)
				for (IRvSpatialIndexingRecord rec : pts) {
					double vx = rec.getXD() - Cend.x, vy = rec.getYD() - Cend.y, vz = rec.getZD() - Cend.z;
					double along = vx * u.x + vy * u.y + vz * u.z;
					if (along < 0 || along > step)
						continue;
					double toAxis = Math.sqrt(Math.max(vx * vx + vy * vy + vz * vz - along * along, 0));
					if (Math.abs(toAxis - radius) <= SURFACE_TOLERANCE_RATIO * radius)
						nbInliers++;
				}
			if (nbInliers < sliceNbInliersMin)
				break;
			Cend = new Points.Point3d(Cend.x + step * u.x, Cend.y + step * u.y, Cend.z + step * u.z);
			nbSteps++;
		}
		if (nbSteps == 0)
			return false;
		if (iSide == 0)
			cyl.set_DUM(Cend, Cother, radius);
		else
			cyl.set_DUM(Cother, Cend, radius);
		cyl.doneCreating_DUM();
		if (bVerbose && helper != null)
			log(helper, logMessagePrefix + "Side " + iSide + " stretched by " + (nbSteps * step) + " m");
		return true;
	}

	/**
	 * Seeks the next section of a tube beyond its end: from the pivot (the end centre), in the
	 * direction going away from interior (the centre before it).
	 * 
	 * @return the extension, null if none was found
	 */
	public static RvGenericCylinderItem findExistingTubeExtension(@NotNull Points.Point3d pivot, @NotNull Points.Point3d interior,
			double knownRadius, RvProject destProject, RvGroupStructureNode parentGsNode, @NotNull RvAlgoDetectionHelperCylinder helper,
			List<RegionContainer> outsideTheseVolumes, boolean bFilteredWithMask, int mask,
			Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes, int iSide, @Nullable Path algoResultPath,
			@NotNull String logMessagePrefix) {
		Vectors.Vector3d towards = new Vectors.Vector3d(pivot.x - interior.x, pivot.y - interior.y, pivot.z - interior.z);
		if (towards.length() == 0)
			return null;
		towards.normalize();
		return RvAlgoCylinderDetectionGPU.seekExtension_UsingGPU(pivot, towards, Math.toRadians(45), knownRadius,
				helper.getSpatialIndexingHelper(), outsideTheseVolumes, destProject, parentGsNode, bFilteredWithMask, mask, algoResultPath,
				"extension_" + iSide, helper.circleSearchParam, helper.messageManager, logMessagePrefix);
	}

	/**
	 * @return a cylinder between the two centres
	 */
	public static RvGenericCylinderItem createTubeSegment(Points.Point3d C1, Points.Point3d C2, RvProject project, double radius) {
		RvGenericCylinderItem cyl = new RvGenericCylinderItem(null, project);
		cyl.set_DUM(C1, C2, radius);
		cyl.doneCreating_DUM();
		return cyl;
	}

	/**
	 * Circles found on the slices (of thickness sliceThickness, along the local z axis) of the
	 * points in the w x h rectangle of the cartesian system, and the longest straight line of
	 * circles of the same radius.
	 * 
	 * @return null if no circle was found
	 */
	public static RvAlgoTubeResult getCircleDetectionResults(@NotNull RvCartesianSystem cart, double w, double h,
			List<IRvSpatialIndexingRecord> pts, String name, double radiusPropositionIfAny, double radiusMinAllowed,
			double radiusMaxAllowed, @Nullable Point3 passingThruPivot, boolean bPivotCentric, @Nullable Path algoResultPath,
			double sliceThickness, double circleScoreThreshold) {
		if (pts == null || pts.isEmpty())
			return null;
		RvAlgoTubeResult result = new RvAlgoTubeResult(cart, name, w, h,
				RvAlgoCylinderDetectionParameters.getAdaptiveVoxelSize(radiusPropositionIfAny), sliceThickness, pts);
		result.setPivotCentric(bPivotCentric);
		int nbCircles = result.tryFindAllCircles(radiusPropositionIfAny, radiusMinAllowed, radiusMaxAllowed, algoResultPath,
				circleScoreThreshold, passingThruPivot);
		if (nbCircles <= 0)
			return null;
		result.calculateSameRadiusLongestStraightLine(passingThruPivot);
		return result;
	}

	/**
	 * Distance from P to the line (C, u)
	 */
	private static double distanceToLine(Points.Point3d P, Points.Point3d C, Vectors.Vector3d u) {
		Vectors.Vector3d v = new Vectors.Vector3d(P.x - C.x, P.y - C.y, P.z - C.z);
		Vectors.Vector3d cross = new Vectors.Vector3d();
		cross.cross(v, u);
		double len = u.length();
		return len > 0 ? cross.length() / len : v.length();
	}

	private static void log(RvAlgoDetectionHelper helper, String msg) {
		if (helper != null && helper.messageManager != null)
			helper.messageManager.logMessage("DETECTION", msg, true);
		else
			Rvlog.logger.info(msg);
	}
}

/*
 * Fits and detects planes in point clouds. As a mean-square fit model, it describes a plane by
 * three parameters (theta, phi, p). Theta and phi give a frame whose u axis serves as the normal,
 * and p is the plane's offset along u. The residual and partial derivatives defined here feed the
 * inherited Levenberg-Marquardt solver, which doLevenbergMarquardt starts from a point and a
 * normal guess. The static helpers cover detection: detectStructurePlane turns a pivot into
 * project items, detectPossiblePlaneAreas finds locally planar seeds, clusterizeCandidatePlanes
 * groups those seeds into shared planes, and magnetizeIfRelevant snaps near-axis normals onto X, Y
 * or Z.
 */
package algo.detection;

import static util.components.RvProgressBar.incrementProgress;
import static util.components.RvProgressBar.isActionCancelled;
import static util.gen.RvUtil.isNullOrEmpty;
import static util.geom.RvUtilGeom.axisX;
import static util.geom.RvUtilGeom.axisY;
import static util.geom.RvUtilGeom.axisZ;
import static util.geom.RvUtilGeom.deg2rad;

import algo.detection.RvDetectionFactory.RvDetectionJob;
import algo.detection.RvDetectionProgressInfo.DetectionAction;
import algo.detection.RvDetectionProgressInfo.DetectionState;
import algo.primitives.RvAlgoPolygon;
import algo.segmentation.RvGrid2D;
import algo.segmentation.RvSlabDetectionResult;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemHelper;
import app.group.RvGroupStructureNode;
import app.project.RvProject;

import demolition.ClippingContainer;
import demolition.RvClippingManager;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Consumer;

import javafx.util.Pair;

import object.obj3d.lines.RvLineItem;
import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvMeshItem;

import octree.RvPointCloudOctree;
import octree.RvPointCloudOctreeNode;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvAlgoSettings;

import tuples.Point2;
import tuples.Point3;
import tuples.Points.Point2d;
import tuples.Points.Point2f;
import tuples.Points.Point2i;
import tuples.Points.Point3d;
import tuples.Vector3;
import tuples.Vectors.Vector3d;

import util.RvUtilFile;
import util.components.RvProgressBar;
import util.gen.RvAltitudeHistogram;
import util.gen.RvBoundingBox;
import util.gen.RvBoundingBox2D;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvOctreeSpatialIndexingHelper;
import util.indexation.RvPointSearchParameters;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.model.primitives.RvPrimPolygon;
import util.model.primitives.RvPrimitive;
import util.orga.RvConfigurationManager;
import util.pointcloud.RvPointCloudNormalCalculator;

import lorranix.RegionContainer;

public class RvAlgoPlaneDetection extends RvMeanSquareFitParameters {

	/**
	 * Identifier returned by classId() for this fit model.
	 */
	public static final int	classId				= 100004;

	/**
	 * Number of fitted parameters; it is passed to initialize() and sizes the array built by
	 * toStandardParameters.
	 */
	public static final int	searchDim			= 3;

	/**
	 * Positions of theta, phi and p in the parameter array; deriveePartielleFast dispatches on
	 * these same values.
	 */
	public static final int	index_theta			= 0;
	public static final int	index_phi			= 1;
	public static final int	index_p				= 2;

	private static record PlaneResult(@NotNull RvCartesianSystem cartesian, Point2d min, Point2d max) {}

	@Override
	public int classId() {
		return classId;
	}

	/**
	 * Sizes the inherited fit state for the three plane parameters.
	 */
	public RvAlgoPlaneDetection() {
		super();
		this.initialize(searchDim);
	}

	/**
	 * Obtient la dérivée partielle du paramètre i
	 *
	 * @param x
	 * @param y
	 * @param z
	 * @param parameters
	 * @param i
	 * @return
	 */
	@Override
	public double deriveePartielleFast(int i, double x, double y, double z, double[] parameters, double[] supportParams, double D) {

		// Picks the derivative by parameter index; any index outside 0..2 yields 0.
		switch (i) {
		case index_theta:
			return deriveeThetaPlaneFast(x, y, z, parameters, supportParams, D);
		case index_phi:
			return deriveePhiPlaneFast(x, y, z, parameters, supportParams, D);
		case index_p:
			return deriveePPlaneFast(x, y, z, parameters, supportParams, D);
		default:
			return 0;
		}
	}

	@Override
	public double distanceSigneeFast(double x, double y, double z, double[] parameters, double[] supportParams, double D) {
		// Residual of the plane model: D minus the offset p. When D is the u projection given by
		// distanceToCenter, this is the signed distance from the plane u·P = p. For example, with
		// D = 5 and p = 4.5 it is 0.5.
		return D - parameters[index_p];
	}

	@Override
	public double distanceToCenter(double x, double y, double z, double[] parameters, double[] supportParams) {
		// Reads the u axis from support slots 0..2; the dot product is the same u·P projection
		// that defines p in toStandardParameters, e.g. u=(0,0,1) and point (2,3,5) give 5.
		double ux = supportParams[0];
		double uy = supportParams[1];
		double uz = supportParams[2];

		return x * ux + y * uy + z * uz;
	}

	/**
	 * Calcul des paramètres de support (repère) à partir de theta et phi
	 *
	 */
	@Override
	public double[] calculateSupportParameters(double[] parameters) {
		// Rebuilds the frame from theta and phi only, so p never affects the support parameters.
		return RvAlgoCylinderLevenbergMarquardt.getCartesianSystemSupportParameters(parameters[0], parameters[1]);
	}

	/**
	 * Obtient la dérivée partielle vis à vis de theta de la distance signee au
	 * plan
	 * Version rapide
	 *
	 * @param x
	 * @param y
	 * @param z
	 * @return
	 */
	private static double deriveeThetaPlaneFast(double x, double y, double z, double[] parameters, double[] supportParams, double D) {
		// The theta derivative is the point's projection onto the v axis stored in slots 3..5;
		// parameters and D are not read here.
		double vx = supportParams[3];
		double vy = supportParams[4];
		double vz = supportParams[5];

		double PscalV = RvUtilGeom.produitScalaire(x, y, z, vx, vy, vz);
		return PscalV;
	}

	/**
	 * Obtient la dérivée partielle vis à vis de phi de la distance signee au
	 * plan
	 * Version rapide
	 *
	 * @param x
	 * @param y
	 * @param z
	 * @return
	 */
	private static double deriveePhiPlaneFast(double x, double y, double z, double[] parameters, double[] supportParams, double D) {
		// Slots 6..8 hold the w axis and slot 13 holds sin(theta); the phi derivative is
		// sin(theta) times P·w, so it is 0 whenever sin(theta) is 0.
		double wx = supportParams[6];
		double wy = supportParams[7];
		double wz = supportParams[8];

		double sinTheta = supportParams[13];

		double PscalW = RvUtilGeom.produitScalaire(x, y, z, wx, wy, wz);
		return sinTheta * PscalW;
	}

	/**
	 * Obtient la dérivée partielle vis à vis de p de la distance signée au
	 * plan
	 *
	 * @param x
	 * @param y
	 * @param z
	 * @return
	 */
	private static double deriveePPlaneFast(double x, double y, double z, double[] parameters, double[] supportParams, double D) {
		// Since the residual is D - p, its derivative in p is the constant -1 for every point.
		return -1;
	}

	public static RvMeanSquareFitParameters doLevenbergMarquardt(Point3d aPointOnThePlane, Vector3d aNormalEstimates, List<IRvSpatialIndexingRecord> pts, short[] pointsActifs) {
		// Returns null before any fitting when the seed point, the normal estimate or the point
		// list is missing or empty.
		if (aPointOnThePlane == null || aNormalEstimates == null || RvUtil.isNullOrEmpty(pts))
			return null;

		RvMeanSquareFitParameters param = new RvAlgoPlaneDetection();
		// Seeds theta, phi and p from the point and the normal estimate, so the solver starts from
		// that guess.
		double[] parametresInitiaux = toStandardParameters(
				aPointOnThePlane.x, aPointOnThePlane.y, aPointOnThePlane.z,
				aNormalEstimates.x, aNormalEstimates.y, aNormalEstimates.z);
		param.setParameters(parametresInitiaux);

		// The score array is sized to pts and handed to the solver; the caller receives only the
		// model object, whose parameters hold the fit.
		double[] pointsScores = new double[pts.size()];
		param.methodeLevenbergMarquardt(pts, pointsActifs, pointsScores);
		return param;
	}

	/**
	 * 
	 * @param px
	 * @param py
	 * @param pz
	 * @param towardsx
	 * @param towardsy
	 * @param towardsz
	 * @return theta, phi, p
	 */
	public static double[] toStandardParameters(//
			double px, double py, double pz, double towardsx, double towardsy, double towardsz//
	) {
		double[] params = new double[searchDim];
		// Builds the frame from the direction vector; slots 16 and 17 give its theta and phi, and
		// slots 0..2 give its u axis.
		double[] supportParams = RvAlgoCylinderLevenbergMarquardt.getCartesianSystemSupportParameters(towardsx, towardsy, towardsz);

		double theta = supportParams[16];
		double phi = supportParams[17];

		double ux = supportParams[0];
		double uy = supportParams[1];
		double uz = supportParams[2];

		params[index_theta] = theta;
		params[index_phi] = phi;
		// p is the plane's offset along u: if u is (0,0,1) and the point is (1,2,3), then p = 3,
		// i.e. the plane z = 3.
		params[index_p] = px * ux + py * uy + pz * uz;

		return params;
	}

	public static String detectStructurePlane(//
			RvDetectionJob job, //
			RvSpatialIndexingHelper sih, //
			Point3d pivot, //
			Vector3d pivotTowards, //
			RvProject pivotRefProject, //
			int searchPointsNbAncestorsFromLeaf, //
			boolean bFilteredWithMask, //
			int mask, //
			Path algoResultPath, //
			Object specificData, //
			RvGroupStructureNode parentGsNode, //
			int ctr //
	) {

		// Helper defaults: no holes, free-form contour, no textures, trusted pivot and a search
		// restricted to the pivot; the specificData options below can override each of them.
		boolean bDetectHole = false;
		boolean bRectangular = false;
		boolean bWithTexture = false;
		RvAlgoDetectionHelperPlanarSurface helper = new RvAlgoDetectionHelperPlanarSurface(job);
		helper.setSearchPivot(pivot, pivotRefProject);
		helper.searchTowards = pivotTowards;
		helper.setSpatialIndexingHelper(sih);
		helper.algoResultPath = algoResultPath;
		helper.setTrustPivot(true);
		helper.setWithHoles(bDetectHole);
		helper.setRectangular(bRectangular);
		helper.setCreateTextures(bWithTexture);
		helper.setUsePanoForTextures(RvAlgoSettings.planeWithTextureHQ);
		helper.setRestrictedToPivot(true);
		// No exclusion volumes are used, neither for detection nor for the fit of line items.
		List<RegionContainer> exclusionVolumes = null;

		// Display and reporting defaults, each overridable through specificData.
		boolean bUpdateOnTheFly = true;
		boolean bInformAppState = true;
		boolean bVerbose = false;
		boolean bShowIn3D = true;
		boolean bShowInPovView = true;
		boolean bShowInTopView = false;
		boolean bSelectResult = false;

		Vector3d imposedNormal = null;

		// When specificData is a String, it is parsed into key/value options; keys match
		// case-insensitively, and unknown keys are ignored.
		if (specificData instanceof String) {
			RvConfigurationManager paramMgr = RvDEItemHelper.parseItemParameters((String) specificData);
			if (paramMgr != null) {
				Set<Entry<Object, Object>> set = paramMgr.getiterableSet();
				for (Entry<Object, Object> entry : set) {
					String tag = (String) entry.getKey();
					String valStr = (String) entry.getValue();
					switch (tag.toLowerCase()) {
					case "updateonthefly":
						// A boolean option is true when the key has no value or the value is
						// exactly "1"; any other value, such as "true" or "yes", gives false.
						bUpdateOnTheFly = valStr == null || "1".equals(valStr);
						break;
					case "informappstate":
						bInformAppState = valStr == null || "1".equals(valStr);
						break;
					case "verbose":
						bVerbose = valStr == null || "1".equals(valStr);
						break;
					case "showin3d":
						bShowIn3D = valStr == null || "1".equals(valStr);
						break;
					case "showinpovview":
						bShowInPovView = valStr == null || "1".equals(valStr);
						break;
					case "showintopview":
						bShowInTopView = valStr == null || "1".equals(valStr);
						break;
					case "select":
						bSelectResult = valStr == null || "1".equals(valStr);
						break;

					case "usingpanofortexture":
					case "texturehq":
						helper.setUsePanoForTextures(valStr == null || "1".equals(valStr));
						break;
					case "createtextures":
						helper.setCreateTextures(valStr == null || "1".equals(valStr));
						break;
					case "rectangular":
						helper.setRectangular(valStr == null || "1".equals(valStr));
						break;
					case "withholes":
						helper.setWithHoles(valStr == null || "1".equals(valStr));
						break;
					case "restrictedtopivot":
						helper.setRestrictedToPivot(valStr == null || "1".equals(valStr));
						break;
					case "trustpivot":
						helper.setTrustPivot(valStr == null || "1".equals(valStr));
						break;
					case "surfacethreshold":
						// Numeric options need a value that parses as a double after trimming; a
						// malformed value throws NumberFormatException out of this method.
						helper.surfaceThreshold = Double.parseDouble(valStr.trim());
						break;
					case "searchhalfthickness":
						helper.searchHalfThickness = Double.parseDouble(valStr.trim());
						break;
					case "imposednormal":
						// The normal is written as three numbers separated by spaces, e.g. "0 0
						// 2", which becomes the unit vector (0,0,1) after normalization.
						String[] strSplit = valStr.trim().split(" ");
						double nx = Double.parseDouble(strSplit[0].trim());
						double ny = Double.parseDouble(strSplit[1].trim());
						double nz = Double.parseDouble(strSplit[2].trim());
						imposedNormal = new Vector3d(nx, ny, nz);
						imposedNormal.normalize();
						break;
					default:
						break;
					}
				}
			}
		}
		// The helper's imposed normal is replaced only when the option was given.
		if (imposedNormal != null) {
			helper.imposedNormal = imposedNormal;
		}

		// Fallback item name, e.g. Plane_7 for ctr 7; the temporary detection uses the same name
		// prefixed with tmp_.
		String itemNameDefault = "Plane_" + ctr;
		// Without a parent node there is no destination project, and the created items are then
		// not introduced into any group.
		RvProject destProject = parentGsNode != null ? parentGsNode.getRelatedProject() : null;

		// The mask predicate filters points only when bFilteredWithMask is set. The result carries
		// the polygons and possibly a temporary mesh item, which is deleted further down.
		RvSlabDetectionResult slabMgrInParentGroupProject = helper.detectPolygonWithHoles(searchPointsNbAncestorsFromLeaf, exclusionVolumes, //
				RvClippingManager.getMaskPredicate(bFilteredWithMask, mask), bUpdateOnTheFly, bInformAppState, parentGsNode, "tmp_" + itemNameDefault);

		// A null result ends the run early: the progress bar is hidden and a message is returned
		// only in verbose mode; no DONE_FAIL event is fired on this path.
		if (slabMgrInParentGroupProject == null) {
			RvProgressBar.undisplay(helper.progressBar);
			Rvlog.logger.error("AUCUNE STRUCTURE DETECTEE");
			return bVerbose ? "Aucune structure détectée" : null;
		}

		List<RvPrimPolygon> primPolysInParentGroupProject = slabMgrInParentGroupProject.getResultPolygons();
		if (!RvUtil.isNullOrEmpty(primPolysInParentGroupProject)) {
			double approxAreaFound = 0;
			for (RvPrimPolygon primPoly : primPolysInParentGroupProject) {
				// The slab result is attached as metadata before the temporary item is built; the
				// metadata of the primitive used for the final item is cleared before that item is
				// created.
				primPoly.metadataset.addMetadata("slabMgr", slabMgrInParentGroupProject);

				// This temporary item serves only to compute fit results when the polygon becomes
				// a line item; it is not introduced into the project here.
				RvDEItem itemtmp = primPoly.createDEItem(true, null, destProject, false, false);
				RvMeanSquareFitParameters fitResults = null;
				if (itemtmp instanceof RvLineItem) {
					Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes = new HashMap<>();
					// The fit uses the helper's spatial index and the same mask filter as the
					// detection.
					fitResults = ((RvLineItem) itemtmp).computeFitResults(helper.getSpatialIndexingHelper(), exclusionVolumes, bFilteredWithMask, mask);
					RvPointCloudOctreeNode.unloadNodes(temporarilyLoadedOctreeNodes);
				}

				// The contour areas of all polygons add up to the area reported with the
				// DONE_SUCCESS event.
				approxAreaFound += RvAlgoPolygon.getArea(primPoly.getContour(false));

				if (helper.createTextures() && bInformAppState) {
					// Moves the bar by half of the helper's progress range, e.g. from 40 to 50
					// with a range of 20, and announces the TEXTURING step as ongoing.
					int progressAtStart = (int) RvProgressBar.getProgress(helper.progressBar);
					RvProgressBar.setProgress(helper.progressBar, progressAtStart + 0.5 * helper.progressRange);
					if (helper.progressBar != null)
						helper.progressBar.setIndeterminate(false);

					RvDetectionProgressInfoPlane progressInfo = new RvDetectionProgressInfoPlane(job);
					progressInfo.setAction(DetectionAction.TEXTURING);
					progressInfo.setUserData(null);
					progressInfo.setState(DetectionState.ONGOING);
					RvDetectionFactory.fireEvent(new RvDetectionEvent(progressInfo));
				}

				// Texturing needs a non-null parentGsNode, because its project receives the
				// textured primitive; without texturing, the polygon itself is used.
				RvPrimitive resultPrimInParentGroupProject = helper.createTextures() ? RvAlgoTexture.createTexturedPrimitive(primPoly, parentGsNode.getRelatedProject(), helper, true/*bCreateInRelatedProject*/) : primPoly;
				if (resultPrimInParentGroupProject.metadataset != null)
					resultPrimInParentGroupProject.metadataset.removeAll();

				// Ids are not assigned automatically when the item is created.
				boolean bAutosetId = false;
				RvDEItem item = resultPrimInParentGroupProject.createDEItem(true, RvAppState.getCurrent(), destProject, bAutosetId);
				if (helper.createTextures() && item instanceof RvMeshItem) {
					((RvMeshItem) item).setDeportDescriptionInAttachedFile_DUM(true);
				}

				// Keeps the polygon's own name when it has one; otherwise it uses the Plane_ctr
				// fallback.
				item.name(RvUtil.isNullOrEmpty(primPoly.getName()) ? itemNameDefault : primPoly.getName(), false);

				if (fitResults != null) {
					// Fit parameters are stored as text in the item's metadata under
					// meanSquareFitParameters.
					item.addMetadata("meanSquareFitParameters", fitResults.toString(), false);
				}

				// A non-null destProject implies a non-null parentGsNode, so the item can join the
				// parent group; the DE and the group structure are fetched first.
				if (destProject != null) {
					destProject.getDE();
					destProject.getGroupStructure();
					item.introduceToDE(parentGsNode.getItemGroup(), null, bShowIn3D, bShowInPovView, bShowInTopView, true/*makeItemSubItemOfGroup*/);
					if (bSelectResult) {
						RvSelectionManager.getCurrent().selectElement(item);
					}
				}

				Rvlog.logger.debug("Done creating item " + item.getName());
			}

			// A single DONE_SUCCESS event reports the summed area once all polygons are processed.
			if (bInformAppState) {
				RvDetectionProgressInfoPlane progressInfo = new RvDetectionProgressInfoPlane(job);
				progressInfo.setAction(DetectionAction.DETECT);
				progressInfo.setUserData(null);
				progressInfo.setState(DetectionState.DONE_SUCCESS);
				progressInfo.setArea(approxAreaFound);
				RvDetectionFactory.fireEvent(new RvDetectionEvent(progressInfo));
			}
		}

		// The slab result's temporary mesh item, if any, is deleted whether or not polygons were
		// found.
		RvMeshItem meshItemTmp = slabMgrInParentGroupProject.meshItem;
		if (meshItemTmp != null) {
			List<RvDEItem> itemsToDelete = new ArrayList<>();
			itemsToDelete.add(meshItemTmp);
			RvAppState.getCurrent().processChangeInApplication(RvAppState.OperationType.DELETE_ITEMS, itemsToDelete);
		}

		// An empty polygon list counts as failure: the progress bar is hidden, DONE_FAIL is fired
		// when reporting is on, and the message is returned in verbose mode.
		if (RvUtil.isNullOrEmpty(primPolysInParentGroupProject)) {
			RvProgressBar.undisplay(helper.progressBar);
			Rvlog.logger.error("AUCUNE STRUCTURE DETECTEE");
			if (bInformAppState) {
				RvDetectionProgressInfoPlane progressInfo = new RvDetectionProgressInfoPlane(job);
				progressInfo.setAction(DetectionAction.DETECT);
				progressInfo.setState(DetectionState.DONE_FAIL);
				RvDetectionFactory.fireEvent(new RvDetectionEvent(progressInfo));
			}
			return bVerbose ? "Aucune structure détectée" : null;
		}
		// Success returns null, as a non-verbose failure does; only the fired events tell the two
		// cases apart.
		return null;

	}

	@Override
	public int nbPointsMinRequired() {
		// Minimum number of points this three-parameter plane fit accepts.
		return 5;
	}

	public static List<RvPointCloudNormalCalculator> detectPossiblePlaneAreas(RvProject project, @NotNull RvOctreeSpatialIndexingHelper octreeSIH, //
			double searchRadiusForNormal, int nbPtsMinForNormal, double voxelSize, //
			int useSeedsFromThisDepth, int useSeedsToThisDepthIncluded, @Nullable RvProgressBar progressBar, double dedicatedProgressRange) {

		// Only seeds whose local normal score is below this bound are kept as plane candidates.
		double scoreLimit = 1e-6;

		RvPointCloudOctree octree = octreeSIH.getOctree();
		RvBoundingBox octreeBB = octree != null ? octree.getOctreeBoundingBox(true) : null;
		// A missing octree or an invalid box consumes the whole progress share and returns null,
		// unlike the no-seed case, which returns an empty list.
		if (!RvBoundingBox.isValid(octreeBB)) {
			incrementProgress(progressBar, dedicatedProgressRange);
			return null;
		}
		RvBoundingBox embeddingBB = new RvBoundingBox(octreeBB);
		// The octree box is enlarged by a 0.5 margin and used as the isolation volume for the seed
		// search, so the octree's points fall inside it.
		double marginBB = 0.5;
		embeddingBB.enhance(marginBB);

		RvGenericBoxItem embeddingBox = new RvGenericBoxItem(null, project);
		embeddingBox.set_DUM(embeddingBB);
		embeddingBox.doneCreating_DUM();

		List<RegionContainer> insideTheseVolumes = new ArrayList<>();
		insideTheseVolumes.add(new ClippingContainer(embeddingBox));
		List<RegionContainer> outsideTheseVolumes = null;

		List<RvPointCloudNormalCalculator> planeCandidates = new ArrayList<>();

		RvPointSearchParameters pointSearchParams = new RvPointSearchParameters()//
				.setDestinationProject(null)//
				.setIsolationVolumes(insideTheseVolumes)//
				.setExclusionVolumes(outsideTheseVolumes)//
				.setConditionOnMask(null)//
				.setGranularity(1)//
				.setTask(null, 0)//
				.setMapper(IRvSpatialIndexingRecord.Default::new)//
				.setLoadNodeMap(null);//
		// Seeds are records taken from octree depths useSeedsFromThisDepth through
		// useSeedsToThisDepthIncluded.
		List<IRvSpatialIndexingRecord> searchPivots = octreeSIH.getSpatialIndexingRecords(pointSearchParams, useSeedsFromThisDepth, useSeedsToThisDepthIncluded);
		if (isNullOrEmpty(searchPivots)) {
			incrementProgress(progressBar, dedicatedProgressRange);
			return planeCandidates;
		}

		// Each seed consumes an equal share of the range; for example, a range of 30 over 120
		// seeds advances 0.25 per seed.
		double unitProgress = dedicatedProgressRange / searchPivots.size();

		int ctr = 0;
		for (IRvSpatialIndexingRecord rec : searchPivots) {
			ctr++;

			// Cancelling returns the candidates gathered so far.
			if (isActionCancelled(progressBar)) {
				incrementProgress(progressBar, dedicatedProgressRange);
				return planeCandidates;
			}
			Rvlog.logger.debug("Processing seed n° " + ctr + " / " + searchPivots.size());
			// Grows a region around the seed to estimate its normal, barycenter and planarity
			// score.
			RvPointCloudNormalCalculator calculator = RvPointCloudNormalCalculator.calculateLocalNormalUsingRegionGrowth(octreeSIH, rec.getCoordsD(), rec.getId(), searchRadiusForNormal, nbPtsMinForNormal, voxelSize);
			if (calculator != null && calculator.normal != null && calculator.score < scoreLimit) {
				planeCandidates.add(calculator);
			}

			incrementProgress(progressBar, unitProgress);
		}
		return planeCandidates;
	}

	public static Map<RvCartesianSystem, List<RvPointCloudNormalCalculator>> clusterizeCandidatePlanes(//
			@NotNull List<RvPointCloudNormalCalculator> planeCandidates, double distanceThreshold, int nbResultsMin, boolean bMagnetizeWithCanonicalAxes) {

		// Normals within 4 degrees of each other, sign ignored, count as the same plane; 1 degree
		// is the tolerance for snapping to a canonical axis.
		double colinearityAngularThreshold = deg2rad(4f);
		double colinearityAngularThresholdCos = Math.cos(colinearityAngularThreshold);
		double colinearityCanoAxis = deg2rad(1f);
		double colinearityCanoAxisCos = Math.cos(colinearityCanoAxis);

		int nbCandidates = planeCandidates.size();
		// indexTab[i] is -1 for a group root; otherwise it holds the index of the root of i's
		// group, and a root always has a lower index than its members.
		int[] indexTab = new int[nbCandidates];

		for (int i = 0; i < nbCandidates; i++) {
			indexTab[i] = -1;
		}

		for (int i = 0; i < nbCandidates; i++) {
			RvPointCloudNormalCalculator candidate1 = planeCandidates.get(i);
			// The last candidate has no later partner to compare with.
			if (i == nbCandidates - 1)
				break;
			for (int j = i + 1; j < nbCandidates; j++) {
				RvPointCloudNormalCalculator candidate2 = planeCandidates.get(j);

				// Comparaison de la normale
				boolean bSameNormal = RvUtilGeom.areSimilar(candidate1.normal, candidate2.normal, colinearityAngularThresholdCos, true/*bIgnoreSign*/);
				if (bSameNormal) {
					// Comparaison du point sur le plan
					double distToPlane = RvUtilGeom.distanceAuPlan(candidate1.barycenter, candidate2.barycenter, candidate2.normal);
					if (distToPlane > distanceThreshold)
						continue;

					// Je n'ai pas encore été affecté à un groupe
					if (indexTab[j] != -1)
						continue;

					// Etablissement lien entre les deux
					int smallestI = indexTab[i];
					// Links j to the root of i's group, so j joins the first group that matches
					// it; later matches for j are skipped by the check above.
					if (smallestI != -1) {
						boolean bDone = false;
						// Each assigned entry points directly at a root, so this walk stops after
						// its first check.
						while (!bDone) {
							if (indexTab[smallestI] == -1) {
								bDone = true;
								break;
							}
							smallestI = indexTab[smallestI];
						}
						indexTab[j] = smallestI;
					} else {
						indexTab[j] = i;
					}
				}
			}
		}

		// Roots come before their members in index order, so each member finds its root's list
		// already created.
		Map<Integer, List<RvPointCloudNormalCalculator>> mapCalculators = new HashMap<>();

		for (int i = 0; i < nbCandidates; i++) {
			List<RvPointCloudNormalCalculator> calculators;
			if (indexTab[i] == -1) {
				calculators = new ArrayList<>();
				mapCalculators.put(i, calculators);
			} else {
				calculators = mapCalculators.get(indexTab[i]);
			}
			calculators.add(planeCandidates.get(i));
		}

		Map<RvCartesianSystem, List<RvPointCloudNormalCalculator>> mapPlanes = new HashMap<>();

		for (Entry<Integer, List<RvPointCloudNormalCalculator>> entry : mapCalculators.entrySet()) {
			List<RvPointCloudNormalCalculator> calculators = entry.getValue();
			// Groups with fewer than nbResultsMin candidates are dropped; for example, a pair is
			// dropped when nbResultsMin is 3.
			if (RvUtil.isNullOrEmpty(calculators) || calculators.size() < nbResultsMin)
				continue;

			List<Point3d> points = new ArrayList<>();
			for (RvPointCloudNormalCalculator calculator : calculators) {
				points.add(calculator.barycenter);
			}

			// Fits one plane through the group's barycenters; groups whose fit fails or yields
			// invalid values are skipped.
			RvPointCloudNormalCalculator meanPlane = RvPointCloudNormalCalculator.getLocalNormal(points, 0, false/*bNeedsHeavyProcessToCheckResult*/);
			if (meanPlane == null || RvUtil.isSomethingWrongWith(meanPlane.normal) || RvUtil.isSomethingWrongWith(meanPlane.barycenter)) {
				continue;
			}

			boolean bFusion = false;
			// A group whose mean plane matches an existing plane in both normal and distance is
			// merged into it instead of becoming a new entry.
			for (Entry<RvCartesianSystem, List<RvPointCloudNormalCalculator>> entryPlane : mapPlanes.entrySet()) {
				RvCartesianSystem cart = entryPlane.getKey();
				List<RvPointCloudNormalCalculator> attachedResults = entryPlane.getValue();

				// Comparaison de la normale
				boolean bSameNormal = RvUtilGeom.areSimilar(meanPlane.normal, cart.axisZ(), colinearityAngularThresholdCos, true/*bIgnoreSign*/);
				if (!bSameNormal)
					continue;

				// Comparaison du point sur le plan
				double distToPlane = RvUtilGeom.distanceAuPlan(meanPlane.barycenter, cart.getOrigin(), cart.axisZ());
				if (distToPlane > distanceThreshold)
					continue;

				// OK, on fusionne
				attachedResults.addAll(calculators);
				// The plane is refitted through all barycenters of the merged list.
				List<Point3d> points2 = new ArrayList<>();
				for (RvPointCloudNormalCalculator result : attachedResults) {
					points2.add(result.barycenter);
				}

				RvPointCloudNormalCalculator meanPlane2 = RvPointCloudNormalCalculator.getLocalNormal(points2, 0, false/*bNeedsHeavyProcessToCheckResult*/);
				if (meanPlane2 == null || RvUtil.isSomethingWrongWith(meanPlane2.normal) || RvUtil.isSomethingWrongWith(meanPlane2.barycenter)) {
					// If the refit fails, the lists stay merged, the plane keeps its previous
					// frame, and the search moves on to the next plane; if no other plane matches,
					// the group also becomes a new plane.
					continue;
				}

				// Snapping to an axis happens only on merges; a plane created from a single group
				// keeps its fitted normal.
				if (bMagnetizeWithCanonicalAxes) {
					meanPlane2.normal = magnetizeIfRelevant(meanPlane2.normal, colinearityCanoAxisCos, true/*bIgnoreSign*/);
				}
				// The merged plane's frame takes the refitted normal as its vertical axis and the
				// refitted barycenter as its origin.
				cart.setVerticalAxis(meanPlane2.normal, true);
				cart.setOrigin(meanPlane2.barycenter);

				bFusion = true;
				break;
			}

			if (!bFusion) {
				// A new plane gets a frame built from the group's mean normal and barycenter, and
				// is keyed by that frame in the result map.
				RvCartesianSystem cartesian = new RvCartesianSystem();
				cartesian.setVerticalAxis(meanPlane.normal, true);
				cartesian.setOrigin(meanPlane.barycenter);
				mapPlanes.put(cartesian, calculators);
			}
		}

		return mapPlanes;
	}

	public static Vector3d magnetizeIfRelevant(@NotNull Vector3 vec, double colinearityAxisCos, boolean bIgnoreSign) {
		// Axes are tested in X, Y, Z order, and the first similar one wins.
		for (Vector3 axis : new Vector3[] { axisX(), axisY(), axisZ() }) {
			if (RvUtilGeom.areSimilar(vec, axis, colinearityAxisCos, bIgnoreSign)) {
				Vector3d result = axis.toVector3d();
				// With the sign ignored, the positive axis is returned, e.g. (0.01,-0.9999,0)
				// gives (0,1,0); otherwise the axis is negated when its dot product with vec is
				// not positive.
				if (bIgnoreSign)
					return result;

				if (RvUtilGeom.produitScalaire(vec, axis) > 0f)
					return result;

				result.negate();
				return result;
			}
		}
		// A vector that is close to no axis comes back unchanged as a Vector3d.
		return vec.toVector3d();
	}

	/**
	 * Takes a thin slice of points about 1 unit above a floor or below a ceiling and rasterizes it
	 * into a 0.1 grid. It then detects 2D segments, saves a debug image, and adds the segments as
	 * line items to the active group.
	 */
	@Deprecated
	private static void detectWalls_USING_SEGMENT_DETECTION(@NotNull RvGenericBoxItem horizontalSurface, //
			@NotNull RvSpatialIndexingHelper spatialIndexingHelper) {

		double voxelApproxSize = 0.1;
		double offsetFromSurface = 1.0;
		double marginBB = 0.5;
		double altiSlice = 0.5;

		RvProject project = horizontalSurface.getRelatedProject();

		Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes = new HashMap<>();

		// si sol ou plafond, on calcule quel offset retenir, sinon inutile
		int offsetDir = 0;
		// Only floors (type 1) and ceilings (type 2), as classified from the surface name, are
		// handled; any other surface returns at once.
		byte sType = RvAltitudeHistogram.getHorizontalType(horizontalSurface.name());
		switch (sType) {
		case 1: // sol
			offsetDir = 1;
			break;
		case 2: // plafond
			offsetDir = -1;
			break;
		default:
			break;
		}

		if (offsetDir == 0)
			return;

		RvBoundingBox bb = horizontalSurface.getBoundingBox();

		// Y is vertical here. For a floor whose top is at y=2, the slice spans y from 3 to 3.5;
		// for a ceiling it spans y from 1 to 1.5. In both cases x and z extend 0.5 beyond the
		// surface.
		RvBoundingBox offsetedBB = new RvBoundingBox();
		offsetedBB.add(//
				bb.min().x - marginBB, //
				bb.max().y + offsetDir * offsetFromSurface, //
				bb.min().z - marginBB//
		);
		offsetedBB.add(//
				bb.max().x + marginBB, //
				bb.max().y + offsetDir * offsetFromSurface + altiSlice, //
				bb.max().z + marginBB//
		);

		RvGenericBoxItem offsetedBox = new RvGenericBoxItem(horizontalSurface.appState(), horizontalSurface.getRelatedProject());
		offsetedBox.set_DUM(offsetedBB);
		offsetedBox.doneCreating_DUM();

		List<RegionContainer> insideTheseVolumes = new ArrayList<>();
		insideTheseVolumes.add(new ClippingContainer(offsetedBox));

		RvPointSearchParameters pointSearchParams = new RvPointSearchParameters()//
				.setDestinationProject(project)//
				.setIsolationVolumes(insideTheseVolumes)//
				.setExclusionVolumes(null)//
				.setConditionOnMask(RvClippingManager.getMaskPredicate(false/*bConstraintOnMask*/, 0/*mask*/))//
				.setGranularity(1)//
				.setTask(null, 0)//
				.setMapper(IRvSpatialIndexingRecord.Coord3D::new)//
				.setLoadNodeMap(temporarilyLoadedOctreeNodes)//
		;

		// Points are sampled at about one per 0.1 voxel inside the slice; octree nodes loaded for
		// this are tracked so they can be unloaded at the end.
		List<IRvSpatialIndexingRecord> records = spatialIndexingHelper.getVoxelPoints(pointSearchParams, voxelApproxSize, 1/*selfLevel*/);
		if (isNullOrEmpty(records))
			return;

		double alti = offsetedBB.center().y;

		// Local frame centred on the slice with Y as its vertical axis, so local X and Y are the
		// horizontal plane coordinates.
		RvCartesianSystem cartesian = new RvCartesianSystem();
		cartesian.setOrigin(offsetedBB.center());
		cartesian.setVerticalAxis(axisY(), false);

		RvBoundingBox2D bb2d = new RvBoundingBox2D();
		List<Point2d> pointsCart = new ArrayList<>();
		for (IRvSpatialIndexingRecord rec : records) {
			double x = rec.getXD();
			double y = rec.getYD();
			double z = rec.getZD();

			double xcart = cartesian.getLocalX(x, y, z);
			double ycart = cartesian.getLocalY(x, y, z);
			pointsCart.add(new Point2d(xcart, ycart));

			bb2d.add(xcart, ycart);
		}

		bb2d.inflate(marginBB);
		Point2f min = new Point2f(bb2d.min());

		// Cell counts truncate: a 4.37 span gives 43 cells of 0.1, and a span shorter than one
		// cell gives zero and stops here.
		int nbCellsU = (int) (bb2d.lengthX() / voxelApproxSize);
		int nbCellsV = (int) (bb2d.lengthY() / voxelApproxSize);

		if (nbCellsU == 0 || nbCellsV == 0) {
			return;
		}

		// Images go to a GC_DETECTION folder in the project's DE directory, which is created if
		// absent.
		Path algoResultPath = Paths.get(project.getDEDirectory(), "GC_DETECTION");
		RvUtilFile.ensureFolderExists(algoResultPath);

		RvGrid2D grid = new RvGrid2D(min, nbCellsU, nbCellsV, voxelApproxSize, false);
		grid.setSourceData(pointsCart, RvGrid2D.POINT_FORMAT_XY, null, false, true/*bUsingVoxelCenterAsReference*/);

		List<Pair<Point3, Point3>> detectedSegments = new ArrayList<>();
		// Segment ends are mapped from grid coordinates back to the frame's local coordinates
		// here, then to global coordinates when the line items are built.
		List<RvAlgoLine2d> detectedSegmentsInLocalGrid = grid.detectSegmentsInLocalGrid_POC();
		if (!isNullOrEmpty(detectedSegmentsInLocalGrid)) {
			for (RvAlgoLine2d algoLine : detectedSegmentsInLocalGrid) {
				Point2d P1local = algoLine.getMinP1();
				Point2d P2local = algoLine.getMinP2();

				Point3d P1 = grid.toSourceCoordinateSystem(P1local);
				Point3d P2 = grid.toSourceCoordinateSystem(P2local);

				detectedSegments.add(new Pair<>(P1, P2));
			}
		}

		boolean bInvertY = false;
		// Draws each segment's points as 3-pixel red dots centred on their grid cell; with
		// bInvertY false, rows are not flipped.
		Consumer<BufferedImage> otherThingsToDrawAfterwards = image -> {
			if (RvUtil.isNullOrEmpty(detectedSegmentsInLocalGrid))
				return;

			Graphics2D g2d = image.createGraphics();
			for (RvAlgoLine2d algoLine : detectedSegmentsInLocalGrid) {
				// dessiner les points de la ligne en rouge
				g2d.setPaint(Color.RED);
				List<Point2> points = algoLine.getPoints();
				if (isNullOrEmpty(points))
					continue;
				for (Point2 localPoint : points) {
					Point2i index = grid.getConcernedCellIndex(localPoint.xd(), localPoint.yd());

					int ixTopLeft = index.x - 1;
					int iyTopLeft = bInvertY ? image.getHeight() - 1 - index.y - 1 : index.y - 1;
					g2d.fillOval(ixTopLeft, iyTopLeft, 3, 3);
				}
			}
			g2d.dispose();
		};

		// The file name carries the slice centre height with one decimal.
		Path filePath = algoResultPath.resolve("PLAN " + RvUtil.getStringScalar(alti, 1) + " m.png");
		grid.saveTopologyImage(filePath, 50, bInvertY, otherThingsToDrawAfterwards);

		if (!RvUtil.isNullOrEmpty(detectedSegments)) {
			for (Pair<Point3, Point3> segment : detectedSegments) {
				Point3 P1local = segment.getKey();
				Point3 P2local = segment.getValue();

				RvLineItem seg = new RvLineItem(RvAppState.getCurrent(), project);
				List<Point3d> vertices = new ArrayList<>();
				Point3d P1 = cartesian.localToGlobal(P1local.xd(), P1local.yd(), P1local.zd());
				Point3d P2 = cartesian.localToGlobal(P2local.xd(), P2local.yd(), P2local.zd());
				vertices.add(P1);
				vertices.add(P2);

				seg.setGeometry_DUM(vertices);
				seg.doneCreating_DUM();
				// Each segment becomes a two-vertex line item in the current project's unlocked
				// active group.
				RvDEItemGroup grp = RvDE.getNotLockedCurrentProjectActiveGroup();
				seg.introduceToDE(grp, null);
			}
		}

		// Releases the octree nodes loaded by the voxel search.
		RvPointCloudOctreeNode.unloadNodes(temporarilyLoadedOctreeNodes);
	}

}

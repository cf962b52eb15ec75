package gallerix.epr2;

import algo.IRvRegion;
import algo.detection.RvCircleSearchElement;
import algo.detection.RvCircleSearchResult;
import algo.detection.RvPointSetResults;
import algo.segmentation.RvCell2D;
import algo.segmentation.RvGrid2D;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.site.RvTransformations;

import demolition.ClippingContainer;
import demolition.RvClippingManager;

import event.RvContextMenuEvent;

import io.project.IRvProject;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.AbstractAction;
import javax.swing.Action;

import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvGenericCylinderItem;
import object.obj3d.volumes.RvMeshItem;

import octree.RvOctreeContext;
import octree.RvOctreeNode;
import octree.RvPointCloudOctree;
import octree.RvPointCloudOctreeNode;

import rv3D.NotNull;

import tasks.RvTask;

import tuples.Point3;
import tuples.Points;
import tuples.Vectors;

import util.RvDebug;
import util.RvMutable;
import util.RvUtilFile;
import util.components.RvProgressBar;
import util.components.popup.IRvMenuItem;
import util.gen.RvBoundingBox;
import util.gen.RvBoundingBox2D;
import util.gen.RvHistogram;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.graphics.RvColorHelper;
import util.images.RvUtilImage;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvPointSearchParameters;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;
import util.model.primitives.RvPrimitive;

import lorranix.RegionContainer;

/**
 * Rebar cage built from a point-cloud octree: holds two nappes (inferior at index 0, superior at
 * index 1), an inner coordinate system and the approximate cage size, and runs detection of the
 * bars by circle search in slices.
 */
public class FerraillageCage extends FerraillageElement
{
	// ===========================================================================
	//                          ENUM
	// ===========================================================================
	public static enum DetectionMethod
	{
		/**
		 * Selected through the constant detectionMethod; launchDetectionTask_POC builds the
		 * circle-analysis task for this value.
		 */
		DETECT_CIRCLES,
		/**
		 * Selected through the constant detectionMethod; launchDetectionTask_POC builds the
		 * segment-analysis task for this value.
		 */
		DETECT_SEGMENTS,
	}
	// ===========================================================================
	//                          CONSTANTS
	// ===========================================================================
	public static final DetectionMethod detectionMethod = DetectionMethod.DETECT_CIRCLES;
	/**
	 * The slice box built in identifySliceCircles uses sliceInterval as its thickness, not this
	 * value, so the two must be changed together to keep slices 5cm thick.
	 */
	public static final double sliceSize = 0.05d; // slice in the direction of the cage pole axis : 5cm large
	/**
	 * Also the spacing of results given to setSliceCircleResult_POC. Example: a 1.0m extent gives
	 * ceil(1.0/0.05)+1 = 21 slices.
	 */
	public static final double sliceInterval = 0.05d; // search circles every 5 cm along the cage pole axis
	public static final double voxelApproxSize = 0.002d; // to approximate the position of a reinforcing bar in the nappe, search for the presence of points in cells of 2mm : this will allow to isolate the rebar
	public static final double cellSize = 0.002d; // 1st step of the research of circles in the slice of voxel : 2mm x 2mm
	/**
	 * Thickness of a nappe along the local Z axis. Also used as the margin that widens the slice
	 * box (half of it each side) and as the band that sorts circles into the inf or sup nappe.
	 */
	public static final double epaisseurNappe = 0.15d;
	public static final double radiusMaxInMeterDefault = 0.04d;
	/**
	 * Filled once in the static block; the list object itself is final but its content is still
	 * mutable.
	 */
	public static final List<Points.Point2d> allowedRadiusRanges = new ArrayList<>();
	/**
	 * Largest upper bound of allowedRadiusRanges, computed in the static block.
	 */
	public static final double radiusMaxAllowed;
	public static final int nbCellsMinPerForm = 20;
	public static final double radiusMinAllowed = 0.01d;
	/**
	 * Example: 1e-4 m is 0.1mm, the largest dispersion allowed for the points of a form to be
	 * accepted as a circle.
	 */
	public static final double circleScoreThreshold = 1e-4d; // the score is in m : 1e-4d means +/- 0.1mm : this is the max dispersion of all identified pixel
	public static final int circleSearchNbPointsMin = 10;

	/**
	 * Passed to calculateHistogramData as the integration range of the depth histogram.
	 */
	private static final int integralRange = 5;

	/**
	 * Passed with histoPicMethod to calculateHistogramData to prune the peaks of the depth
	 * histogram.
	 */
	private static final double histoPicPruneRatio = 0.1d;
	private static final RvHistogram.PicIdentificationMethod histoPicMethod;

	// ===========================================================================
	//                          FIELDS
	// ===========================================================================
	public static final int NAPPE_INF_INDEX = 0;
	/**
	 * getNappe maps any index other than NAPPE_INF_INDEX to this nappe.
	 */
	public static final int NAPPE_SUP_INDEX = 1;
	private final RvOctreeContext m_octreeContext;
	private RvCartesianSystem m_srcInnerSystem;
	private RvCartesianSystem m_innerCentricSystem;
	private final FerraillageStructure m_ferraillageStructure;
	/**
	 * Always holds two nappes, filled in the constructor, indexed by NAPPE_INF_INDEX and
	 * NAPPE_SUP_INDEX.
	 */
	private final FerraillageNappe[] m_nappes = new FerraillageNappe[2];
	/**
	 * Set true just before a detection task starts and back to false in its finisher.
	 */
	private boolean m_isBusyProcessing;
	// géométrie approximée
	private double m_widthCage; // mesurée selon axe U
	private double m_heightCage; // mesurée selon axe V
	private double m_depthTotal; // mesurée selon axe Z
	private Point3 m_pivotNappe1;
	private Point3 m_pivotNappe2;
	/**
	 * Relative to the origin of m_innerCentricSystem; set by identifyNappesAndCouches.
	 */
	private double m_depthInf; // mesurée selon axe Z => depth of the slice in which to identify circle for the nappe inferior
	private double m_depthSup; // mesurée selon axe Z => depth of the slice in which to identify circle for the nappe superior
	/**
	 * Key is the diameter in whole millimetres, truncated. Example: 0.0125m gives 12.
	 */
	private final Map<Integer, List<RvGenericCylinderItem>> m_mapDesignCylindersPerDiameterMilli;
	private Path m_algoResultRootPath;

	// ===========================================================================
	//                          STATIC INITIALIZATION
	// ===========================================================================
	static
	{
		// static definition (not to be reinstantiated) of allowed radius for rebars in walls
		allowedRadiusRanges.add(new Points.Point2d(radiusMinAllowed, radiusMaxInMeterDefault));

		// radius max is taken as the max for all allowed ranges
		double rMax = -1d;
		// The list is filled just above, so this guard only matters if that line is removed; rMax
		// then falls back to the default.
		if (!RvUtil.isNullOrEmpty(allowedRadiusRanges))
		{
			for (Points.Point2d radiusRange : allowedRadiusRanges)
			{
				if (radiusRange.y > rMax)
					rMax = radiusRange.y;
			}
		}
		// -1 means no range was read; the default maximum is used instead.
		if (rMax == -1d)
			rMax = radiusMaxInMeterDefault;
		radiusMaxAllowed = rMax;

		histoPicMethod = RvHistogram.PicIdentificationMethod.PERCENT_THRESHOLD;
	}
	public RvOctreeContext getOctreeContext() { return m_octreeContext; }
	public IRvProject getOctreeContextProject()
	{
		return m_octreeContext == null ? null : m_octreeContext.getProject();
	}
	public FerraillageStructure getStructure() { return m_ferraillageStructure; }
	/**
	 * Index 0 gives the inferior nappe; every other value gives the superior one.
	 */
	public FerraillageNappe getNappe(int iSide)
	{
		return (iSide == NAPPE_INF_INDEX) ? m_nappes[0] : m_nappes[1];
	}
	public boolean isBusyProcessing()
	{
		return m_isBusyProcessing;
	}
	/**
	 * Clears the design cylinders, cached sizes and pivots so that isInnerSystemValid returns
	 * false until initializeInnerSystem runs again.
	 */
	public void resetInnerSystem()
	{
		m_mapDesignCylindersPerDiameterMilli.clear();

		m_srcInnerSystem = new RvCartesianSystem();
		m_innerCentricSystem = new RvCartesianSystem();

		m_widthCage = 0.0d;
		m_heightCage = 0.0d;
		m_depthTotal = 0.0d;
		m_depthInf = 0.0d;
		m_depthSup = 0.0d;
		m_pivotNappe1 = null;
		m_pivotNappe2 = null;
	}
	/**
	 * True only when there is a point-cloud start node, both systems exist, and none of the three
	 * dimensions is zero. A reset cage fails the dimension check.
	 */
	public boolean isInnerSystemValid()
	{
		if (m_octreeContext == null)
			return false;

		RvOctreeNode octreeStartNode = m_octreeContext.getStartNode();
		// The bound variable is unused; only the type test matters.
		if (!(octreeStartNode instanceof RvPointCloudOctreeNode node))
			return false;

		if (m_srcInnerSystem == null || m_innerCentricSystem == null)
			return false;

		if (m_widthCage == 0.0d || m_heightCage == 0.0d || m_depthTotal == 0.0d)
			return false;

		return true;
	}

	// ===========================================================================
	//                          CONSTRUCTOR
	// ===========================================================================
	public FerraillageCage(@NotNull final RvOctreeContext octreeContext
						, final RvCartesianSystem srcInnerSystem
	)
	{
		// The nappes are created before m_octreeContext is assigned, and they receive the
		// parameter directly.
		m_nappes[NAPPE_INF_INDEX] = new FerraillageNappe(octreeContext, NAPPE_INF_INDEX, "Nappe inférieure");
		m_nappes[NAPPE_SUP_INDEX] = new FerraillageNappe(octreeContext, NAPPE_SUP_INDEX, "Nappe supérieure");

		m_octreeContext = octreeContext;
		// May be null; initializeInnerSystem then derives the system from the point cloud.
		m_srcInnerSystem = srcInnerSystem;

		m_ferraillageStructure = new FerraillageStructure();
		m_mapDesignCylindersPerDiameterMilli = new HashMap<>();
	}
	public void setNappePivotPoints(Point3 P1, Point3 P2)
	{
		m_pivotNappe1 = P1;
		m_pivotNappe2 = P2;
	}
	/**
	 * Derives the inner systems and the cage size from the points of the start node. Returns false
	 * when the start node is not a point cloud or the box is invalid, for example when there are
	 * no points.
	 */
	public boolean initializeInnerSystem()
	{
		RvBoundingBox innerBB;

		RvOctreeNode octreeStartNode = m_octreeContext.getStartNode();
		if (octreeStartNode instanceof RvPointCloudOctreeNode pcstartnode)
		{
			if (m_srcInnerSystem == null)
			{
				// the vertical axis is the axis along which the point cloud is the thinnest
				RvBoundingBox bb = new RvBoundingBox();
				// First pass: global bounding box, only used to pick the thinnest axis when no
				// source system was given.
				pcstartnode.forAllPoints(rec -> bb.add(rec.getCoordsD()), 1, false);
				if (!RvBoundingBox.isValid(bb))
					return false;

				// Ties keep the earlier axis, in the order X, Y, Z.
				double minLength = bb.lengthX();
				Vectors.Vector3d axis = RvUtilGeom.axisX();
				if (bb.lengthY() < minLength)
				{
					minLength = bb.lengthY();
					axis = RvUtilGeom.axisY();
				}
				if (bb.lengthZ() < minLength)
				{
					minLength = bb.lengthZ();
					axis = RvUtilGeom.axisZ();
				}

				m_srcInnerSystem = new RvCartesianSystem();
				// The thinnest extent becomes the vertical (local Z) axis, so the cage depth is
				// measured along it.
				m_srcInnerSystem.setVerticalAxis(axis, true);
				m_srcInnerSystem.setOrigin(bb.center());
			}

			innerBB = new RvBoundingBox();
			// Second pass: the box in local coordinates, which gives the real width, height and
			// depth of the cage along its own axes.
			pcstartnode.forAllPoints(rec -> innerBB.add(m_srcInnerSystem.globalToLocal(rec.getCoordsD())), 1, false);
			if (!RvBoundingBox.isValid(innerBB))
				return false;

			m_innerCentricSystem = new RvCartesianSystem(m_srcInnerSystem);
			// Same axes as the source system, but the origin is moved to the box center, so local
			// coordinates run from -size/2 to +size/2.
			m_innerCentricSystem.setOrigin(m_srcInnerSystem.localToGlobal(innerBB.center()));

			m_widthCage = innerBB.lengthX();
			m_heightCage = innerBB.lengthY();
			m_depthTotal = innerBB.lengthZ();
			return true;
		}

		return false;
	}
	/**
	 * Creates the folder and then empties it, so earlier results under this path are removed. Null
	 * turns debug output off.
	 */
	public void setAlgoResultRootPath(Path algoResultRootPath)
	{
		m_algoResultRootPath = algoResultRootPath;
		if (m_algoResultRootPath != null)
		{
			RvUtilFile.ensureFolderExists(m_algoResultRootPath);
			RvUtilFile.ensureEmptyDirectory(m_algoResultRootPath, false);
		}
	}

	// ===========================================================================
	//                          METHODS
	// ===========================================================================
	private static List<RvGenericCylinderItem> identifyCylinders(@NotNull final RvDEItem item
																	, Predicate<RvGenericCylinderItem> conditionOnCylinder
																	, Path algoresultPath
	)
	{
		List<RvGenericCylinderItem> cylindersFound = new ArrayList<>();
		Consumer<RvGenericCylinderItem> action = cyl -> {
			// A null predicate accepts every cylinder.
			if (conditionOnCylinder != null && !conditionOnCylinder.test(cyl))
				return;

			// The copy keeps only the two centers, the radius and the name, so later changes do
			// not touch the source item.
			RvGenericCylinderItem cylCopy = new RvGenericCylinderItem(null, cyl.getRelatedProject());
			cylCopy.setName(cyl.name(), false);
			// for simplification : only build from C0, C1 and radius
			cylCopy.set_DUM(cyl.getCenter_double(0, false), cyl.getCenter_double(1, false), cyl.getRadius(false));
			cylCopy.doneCreating_DUM();
			cylindersFound.add(cylCopy);
		};

		// TODO : when dealing with nested items, we should convert all submitted items into points which coords are not translated any more,
		//   then use octree and kd-tree directly (parcourir arbre en appliquant matrice de transformation, each item has a translation matrix to World)
		if (item instanceof RvGenericCylinderItem cyl)
		{
			action.accept(cyl);
		}
		else if (item instanceof RvMeshItem mesh)
		{
			RvPrimIndexedMesh prim = mesh.getMesh();
			Map<String, List<RvPrimitive>> mapClusterPrims = prim.identifyPrimitives_SIMPLE(algoresultPath);
			if (mapClusterPrims != null)
			{
				List<RvPrimitive> primsCyl = mapClusterPrims.get("CYLINDER");
				if (!RvUtil.isNullOrEmpty(primsCyl))
				{
					for (RvPrimitive newPrim : primsCyl)
					{
						// The name of the source mesh is given to each new item.
						RvDEItem newItem = newPrim.createDEItem(true, RvAppState.getCurrent(), item.getRelatedProject(), true, false);
						newItem.setName(item.name(), false);

						if (newItem instanceof RvGenericCylinderItem cyl)
							action.accept(cyl);
					}
				}
			}
		}

		for (RvGenericCylinderItem cyl : cylindersFound)
			cyl.addMetadata("RELATED ITEM ID", item.id(), false);

		return cylindersFound;
	}
	/**
	 * Collects every cylinder under rootNode whose axis is close to perpendicular to the cage Z
	 * axis, and groups them by diameter in millimetres. m_innerCentricSystem must already be set.
	 */
	public void identifyDesignCylinders(@NotNull final RvGroupStructureNode rootNode)
	{
		Rvlog.debugs("setReferenceTheoricStructure : identify cylinders in Design CAD data");
		Path algoResultPath = m_algoResultRootPath != null ? m_algoResultRootPath.resolve("CYLINDER IDENTIFICATION") : null;

		List<RvGenericCylinderItem> allTheCylinders = new ArrayList<>();

		// 0.1 on the absolute dot product keeps axes within about 84 degrees or more of Z, so bars
		// lying in the nappe plane are kept.
		double scalThreshold = 1d - 0.9d;
		Predicate<RvGenericCylinderItem> conditionOnCylinder = cyl -> {
			double scal = RvUtilGeom.produitScalaire(cyl.getAxis(false), m_innerCentricSystem.axisZ());
			if (Math.abs(scal) < scalThreshold)
				return true;

			return false;
		};
		Consumer<RvDEItem> action = item -> {
			List<RvGenericCylinderItem> cylsThisItem = identifyCylinders(item, conditionOnCylinder, algoResultPath);
			if (!RvUtil.isNullOrEmpty(cylsThisItem))
				allTheCylinders.addAll(cylsThisItem);
		};

		// find all item/mesh that might contain cylinders
		// for each, launch the inner method
		rootNode.forAllItemsRecursive(action);

		Rvlog.debugs("setReferenceTheoricStructure : identify all diameters");
		// Replaces any earlier content, including cylinders read through parseLine.
		m_mapDesignCylindersPerDiameterMilli.clear();
		allTheCylinders.forEach(cyl -> {
			// Truncation: a 0.0129m diameter goes into the 12mm key.
			int diamMilli = (int) (cyl.getDiameter(false) * 1000.0f);
			List<RvGenericCylinderItem> cylsThisDiam = m_mapDesignCylindersPerDiameterMilli.get(diamMilli);
			if (cylsThisDiam == null)
			{
				cylsThisDiam = new ArrayList<>();
				m_mapDesignCylindersPerDiameterMilli.put(diamMilli, cylsThisDiam);
			}

			cylsThisDiam.add(cyl);
		});

		Rvlog.debugs("setReferenceTheoricStructure : found " + m_mapDesignCylindersPerDiameterMilli.size() + " diameters :");
		for (Map.Entry<Integer, List<RvGenericCylinderItem>> entry : m_mapDesignCylindersPerDiameterMilli.entrySet())
		{
			int diamMilli = entry.getKey();
			List<RvGenericCylinderItem> cyls = entry.getValue();

			Rvlog.debugs("   - " + diamMilli + " mm : " + cyls.size() + " cylinders");
		}
	}
	/**
	 * Rebuilds the tree from scratch: root, then the two nappes, then their U and V bar axes, then
	 * each bar.
	 */
	public void createFerraillageStructure(final IRvProject project)
	{
		FerraillageNappe nappeInf = m_nappes[0];
		FerraillageNappe nappeSup = m_nappes[1];

		m_ferraillageStructure.setProject(project);
		FerraillageStructureNode root = m_ferraillageStructure.root();
		root.removeAll();

		// --- niveau nappes
		FerraillageStructureNode fsnodeNappeInf = new FerraillageStructureNode(m_ferraillageStructure, nappeInf);
		root.addChild(fsnodeNappeInf);
		FerraillageStructureNode fsnodeNappeSup = new FerraillageStructureNode(m_ferraillageStructure, nappeSup);
		root.addChild(fsnodeNappeSup);

		// --- niveau axe U/V barres
		FerraillageStructureNode fsnode_nappeInfAxisBarresU = new FerraillageStructureNode(m_ferraillageStructure, nappeInf.getAxisBarres(RvCartesianSystem.AxisIndex.U));
		fsnodeNappeInf.addChild(fsnode_nappeInfAxisBarresU);
		FerraillageStructureNode fsnode_nappeInfAxisBarresV = new FerraillageStructureNode(m_ferraillageStructure, nappeInf.getAxisBarres(RvCartesianSystem.AxisIndex.V));
		fsnodeNappeInf.addChild(fsnode_nappeInfAxisBarresV);
		FerraillageStructureNode fsnode_nappeSupAxisBarresU = new FerraillageStructureNode(m_ferraillageStructure, nappeSup.getAxisBarres(RvCartesianSystem.AxisIndex.U));
		fsnodeNappeSup.addChild(fsnode_nappeSupAxisBarresU);
		FerraillageStructureNode fsnode_nappeSupAxisBarresV = new FerraillageStructureNode(m_ferraillageStructure, nappeSup.getAxisBarres(RvCartesianSystem.AxisIndex.V));
		fsnodeNappeSup.addChild(fsnode_nappeSupAxisBarresV);

		// --- niveau des barres
		nappeInf.getAxisBarres(RvCartesianSystem.AxisIndex.U).forAllBarres(barre -> fsnode_nappeInfAxisBarresU.addChild(new FerraillageStructureNode(m_ferraillageStructure, barre)));
		nappeInf.getAxisBarres(RvCartesianSystem.AxisIndex.V).forAllBarres(barre -> fsnode_nappeInfAxisBarresV.addChild(new FerraillageStructureNode(m_ferraillageStructure, barre)));
		nappeSup.getAxisBarres(RvCartesianSystem.AxisIndex.U).forAllBarres(barre -> fsnode_nappeSupAxisBarresU.addChild(new FerraillageStructureNode(m_ferraillageStructure, barre)));
		nappeSup.getAxisBarres(RvCartesianSystem.AxisIndex.V).forAllBarres(barre -> fsnode_nappeSupAxisBarresV.addChild(new FerraillageStructureNode(m_ferraillageStructure, barre)));
	}
	/**
	 * The order matters: cylinders are collected, then registered on the bar axes, and only then
	 * is the tree built from those bars.
	 */
	public void setReferenceTheoricStructure____(@NotNull final RvGroupStructureNode rootNode)
	{
		identifyDesignCylinders(rootNode);
		registerDesignCylinders();
		createFerraillageStructure(rootNode.getRelatedProject());
	}
	public void registerDesignCylinders()
	{
		FerraillageNappe nappeInf = m_nappes[0];
		FerraillageNappe nappeSup = m_nappes[1];

		// par défaut, auto-adjustment
		nappeInf.getAxisBarres(RvCartesianSystem.AxisIndex.U).registerFrom(m_mapDesignCylindersPerDiameterMilli, true, true);
		nappeInf.getAxisBarres(RvCartesianSystem.AxisIndex.V).registerFrom(m_mapDesignCylindersPerDiameterMilli, true, true);
		nappeSup.getAxisBarres(RvCartesianSystem.AxisIndex.U).registerFrom(m_mapDesignCylindersPerDiameterMilli, true, true);
		nappeSup.getAxisBarres(RvCartesianSystem.AxisIndex.V).registerFrom(m_mapDesignCylindersPerDiameterMilli, true, true);
	}
	/**
	 * Places the inf and sup nappe planes along Z, then asks each nappe to build its grid and find
	 * its couches. Returns false without a project, or when the depth is infinite and no pivots
	 * are set.
	 */
	public boolean identifyNappesAndCouches(boolean bDeleteIsolatedCells
										, boolean bDeleteLightWeightCells
										, boolean bIdentifyAsBuiltPositions)
	{
		boolean bCreateRepresentations = true;

		RvPointCloudOctree octree = m_octreeContext.getOctree();
		RvProject project = octree.getProject();
		if (project == null)
			return false;

		// Without both pivots the two nappe depths come from the first and last peaks of a depth
		// histogram; with pivots they come from the pivots themselves.
		if (m_pivotNappe1 == null || m_pivotNappe2 == null)
		{
			// identifier la position de la nappe sup et de la nappe inf selon Z
			if (m_depthTotal == +Double.POSITIVE_INFINITY)
				return false;

			RvDEItem embeddingBoxItem = getBoundingGeometry();
			ClippingContainer embeddingBoxContainer = new ClippingContainer(embeddingBoxItem);
			List<RegionContainer> insideTheseVolumes = new ArrayList<>();
			insideTheseVolumes.add(embeddingBoxContainer);

			RvPointSetResults pointSetResults = new RvPointSetResults(octree.getSpatialIndexingHelper()
																	, insideTheseVolumes
																	, IRvSpatialIndexingRecord.ColoredCoord3D::new);

			int sideHistoSize = 500;
			// The histogram has an odd number of bins centered on the origin. Example: 500 gives
			// 1001 bins, so a 0.30m depth gives steps of about 0.0003m.
			int histoSize = 2 * sideHistoSize + 1;
			double histoStep = m_depthTotal / histoSize;
			pointSetResults.calculateHistogramData(m_innerCentricSystem
												, histoStep
												, sideHistoSize
												, integralRange
												, 0.0, 0.0
												, true
												, histoPicMethod
												, histoPicPruneRatio);
			if (m_algoResultRootPath != null)
			{
				pointSetResults.getGlobalHistogram().saveHistogram(m_algoResultRootPath.resolve("histo").toString());
				pointSetResults.getGlobalPicHistogram().saveHistogram(m_algoResultRootPath.resolve("histo_peaks").toString());
			}

			RvHistogram picHisto = pointSetResults.getGlobalPicHistogram();
			int[] picHistoTab = picHisto.getHistogram();
			// If no peak is found these stay at their sentinels, and the depths computed below are
			// then far outside the cage.
			int indInf = Integer.MAX_VALUE;
			for (int i = 0; i < picHistoTab.length; i++)
			{
				if (picHistoTab[i] > 0)
				{
					indInf = i;
					break;
				}
			}
			int indSup = Integer.MIN_VALUE;
			for (int i = picHistoTab.length - 1; i >= 0; i--)
			{
				if (picHistoTab[i] > 0)
				{
					indSup = i;
					break;
				}
			}

			// Converts a bin index to a signed depth. Example: bin 600 with step 0.0003 gives
			// (600-500)*0.0003 = 0.03m.
			m_depthInf = (indInf - sideHistoSize) * histoStep;
			m_depthSup = (indSup - sideHistoSize) * histoStep;
		}
		else
		{
			double depth1 = m_innerCentricSystem.getLocalZ(m_pivotNappe1);
			double depth2 = m_innerCentricSystem.getLocalZ(m_pivotNappe2);
			double margeErreur = 0.2; // 0.2 means we have a -20% up to +20% range
			// Each pivot is taken as a nappe surface and moved inward by 0.3 of the thickness.
			// Example: (0.5-0.2)*0.15 = 0.045m.
			m_depthInf = Math.min(depth1, depth2) + (0.5 - margeErreur) * epaisseurNappe;
			m_depthSup = Math.max(depth1, depth2) - (0.5 - margeErreur) * epaisseurNappe;
		}

		// Copies of the inner system moved along Z to each nappe depth; the nappes work in these
		// local frames.
		RvCartesianSystem cartesianInf = new RvCartesianSystem(m_innerCentricSystem);
		cartesianInf.setOrigin(RvUtilGeom.additionne(m_innerCentricSystem.origin(), m_innerCentricSystem.axisZ(), m_depthInf));
		RvCartesianSystem cartesianSup = new RvCartesianSystem(m_innerCentricSystem);
		cartesianSup.setOrigin(RvUtilGeom.additionne(m_innerCentricSystem.origin(), m_innerCentricSystem.axisZ(), m_depthSup));

		m_nappes[0].calculateGridAndIdentifyCouches(cartesianInf, m_widthCage, m_heightCage, bDeleteIsolatedCells, bDeleteLightWeightCells, bIdentifyAsBuiltPositions);
		m_nappes[1].calculateGridAndIdentifyCouches(cartesianSup, m_widthCage, m_heightCage, bDeleteIsolatedCells, bDeleteLightWeightCells, bIdentifyAsBuiltPositions);

		// display the points colored according to the nappes and the detected segments
		octree.setSrcDisplayedColorAdjuster(getSrcDisplayedColorAdjuster(true
																	, FerraillageModule.isDisplayAlongAxisConcerned(RvCartesianSystem.AxisIndex.U)
																	, FerraillageModule.isDisplayAlongAxisConcerned(RvCartesianSystem.AxisIndex.V))
		);

		if (bCreateRepresentations)
		{
			m_nappes[0].getRepresentation().introduceToDE(project.getDE().getActiveGroup(true), null);
			m_nappes[1].getRepresentation().introduceToDE(project.getDE().getActiveGroup(true), null);
		}

		return true;
	}
	/**
	 * Returns a per-point color function: grey outside both nappes, green brightness by depth
	 * inside a nappe, and pure green for points near a detected segment when that display is asked
	 * for. The nappe systems are read once, so it must be rebuilt after the nappes move.
	 */
	public Function<IRvSpatialIndexingRecord, Integer> getSrcDisplayedColorAdjuster(boolean bDisplayAsBuiltDetection, boolean forAxisU, boolean forAxisV)
	{
		// TODO : AS BUILT DETECTION : get each nappeInf or nappeSup from the AS BUILT STRUCTURE

		RvCartesianSystem cartesianInf = m_nappes[NAPPE_INF_INDEX].getCartesianSystem();
		RvCartesianSystem cartesianSup = m_nappes[NAPPE_SUP_INDEX].getCartesianSystem();

		Function<IRvSpatialIndexingRecord, Integer> srcDisplayedColorAdjuster = rec -> {
			final int srcCol = rec.getColor();
			int srcGrey = RvUtilImage.rgbToGrey(srcCol);
			int adjustedCol = RvColorHelper.RgbToInt(srcGrey, srcGrey, srcGrey);

			Points.Point3d coord = rec.getCoordsD();
			final double offsetFromCenterInf = cartesianInf.getLocalZ(coord);
			final double offsetFromCenterSup = cartesianSup.getLocalZ(coord);

			// Distance from the bottom face of the inf nappe band; it goes negative below it.
			final double offsetFromSurfaceInf = offsetFromCenterInf + epaisseurNappe / 2d; // can be negative
			final double offsetFromSurfaceSup = (-offsetFromCenterSup) + epaisseurNappe / 2d; // can be negative

			final double intensityRatioInf = 1d - offsetFromSurfaceInf / epaisseurNappe; // from 1 (on the inf surface) to 0 (on the sup surface)
			final double intensityRatioSup = 1d - offsetFromSurfaceSup / epaisseurNappe; // from 0 (on the inf surface) to 1 (on the sup surface)

			// In grid cells: a point within 4 cells of a segment index counts as close to that
			// segment.
			final int histoOffsetThreshold = 4;
			
			// seulement si la coordonnée est à l'intérieur de l'epaisseur de la nappe
			if (Math.abs(offsetFromCenterInf) < epaisseurNappe / 2d
			|| Math.abs(offsetFromCenterSup) < epaisseurNappe / 2d)
			{
				FerraillageNappe nappe;
				int intensity255;
				RvCartesianSystem cartesian;
				// When a point lies in both bands, the inf nappe wins.
				if (Math.abs(offsetFromCenterInf) < epaisseurNappe / 2d)
				{
					nappe = m_nappes[NAPPE_INF_INDEX];
					// Clamped because intensityRatio leaves [0,1] outside the band. The ratio
					// stays within about 0..1 here, which gives about 0..250.
					intensity255 = Math.max(0, Math.min((int) (250d * intensityRatioInf), 255)); // from 250 (on the inf surface) to 0 (on the sup surface)
					cartesian = cartesianInf;
				}
				else
				{
					nappe = m_nappes[NAPPE_SUP_INDEX];
					intensity255 = Math.max(0, Math.min((int) (250d * intensityRatioSup), 255)); // from 0 (on the inf surface) to 250 (on the sup surface)
					cartesian = cartesianSup;
				}

				boolean bDisplayAsABDetection = false;
				if (bDisplayAsBuiltDetection)
				{
					double u = cartesian.getLocalX(coord);
					double v = cartesian.getLocalY(coord);

					Points.Point2i cellIndex = nappe.getTopoGrid().getConcernedCellIndex(u, v);
					RvMutable.Boolean bCloseToASegment = new RvMutable.Boolean(false);
					if (forAxisU)
						nappe.forAllSegmentPositions(RvCartesianSystem.AxisIndex.U, index -> {
							if (!bCloseToASegment.get()
								&& Math.abs(cellIndex.x - index) <= histoOffsetThreshold)
							{
								bCloseToASegment.set(true);
							}
						});
					// V is only checked when U found no match, so U has priority.
					if (forAxisV && !bCloseToASegment.get())
						nappe.forAllSegmentPositions(RvCartesianSystem.AxisIndex.V, index -> {
							if (!bCloseToASegment.get()
								&& Math.abs(cellIndex.y - index) <= histoOffsetThreshold)
							{
								bCloseToASegment.set(true);
							}
						});
					bDisplayAsABDetection = bCloseToASegment.get();
				}

				// Near a segment, red and blue are set to zero so the point shows in green at its
				// depth intensity.
				adjustedCol = RvColorHelper.RgbToInt(bDisplayAsABDetection ? 0 : intensity255
													, intensity255
													, bDisplayAsABDetection ? 0 : intensity255);
			}

			return adjustedCol;
		};

		return srcDisplayedColorAdjuster;
	}
	@Override
	public RvCartesianSystem getCartesianSystem()
	{
		return m_innerCentricSystem;
	}

	/**
	 * Only launches when a task exists for detectionMethod. m_isBusyProcessing stays true until
	 * the task's finishing step runs, which then calls then.
	 */
	public void launchDetectionTask_POC(Runnable then)
	{
		RvTask task = null;
		switch(detectionMethod)
		{
		case DETECT_CIRCLES:
			task = getDetectionFromCircleAnalysisTask_POC();
			break;
		case DETECT_SEGMENTS:
			task = getDetectionFromSegmentsAnalysisTask_POC();
			break;
		default:
			break;
		}

		if (task != null)
		{
			Runnable finisher = () -> {
				m_isBusyProcessing = false;
				if (then != null)
					then.run();
			};

			m_isBusyProcessing = true;
			task.setStepToProceedWhenDone(finisher);
			task.execute();
		}
	}
	/**
	 * Visits the inf nappe bars, then the sup ones. A null action is ignored.
	 */
	public void forAllBarres(Consumer<FerraillageBarre> action)
	{
		if (action == null)
			return;

		for (FerraillageNappe nappe : m_nappes)
			nappe.forAllBarres(action);
	}

	private RvTask getDetectionFromSegmentsAnalysisTask_POC()
	{
		RvTask task = new RvTask(RvAppState.getCurrent() != null ? RvAppState.getCurrent().mainProgressBar() : null) {
			@Override
			public Integer doInBackground() {

				super.doInBackground();

				RvProgressBar progressBar = getProgressBar();
				if (progressBar != null)
				{
					// register the cancellation callback for the progress bar
					Action action = new AbstractAction("") {
						@Override
						public void actionPerformed(ActionEvent e)
						{
							cancelMe();
						}
					};
					progressBar.setCancelAction(action);
				}

				RvProgressBar.prepareAndDisplay(progressBar, "DETECT FERRAILLAGE", 0.0d);
				if (progressBar != null)
					progressBar.setIndeterminate(false);

				// --- build the result group
				String rootGroupName = "POC_CAGE_SEGMENTS";
				RvProject project = m_octreeContext.getProject();
				RvGroupStructureNode parentGsNode = RvGroupStructureNode.createGroup(
																RvAppState.getCurrent()
																, rootGroupName
																, project.getDE().getDefaultGroup().getGroupStructureNode()
																, true
																, true
																, new Date()
				);

				// --- prepare debug data
				Path algoResultPath = m_algoResultRootPath != null ? m_algoResultRootPath.resolve("NAPPES") : null;
				// algoResultPath may be null here when no root path is set; it is passed to the
				// folder helpers as is.
				RvUtilFile.ensureFolderExists(algoResultPath);
				RvUtilFile.ensureEmptyDirectory(algoResultPath, false);

				// Each nappe detects its bars before the tube structures are created from the
				// results.
				for (int i = 0; i < 2; i++)
				{
					FerraillageNappe nappe = m_nappes[i];
					nappe.detectBarres_POC(algoResultPath);
				}

				// build the rv representation from the result group to the result parent group
				m_nappes[NAPPE_INF_INDEX].createTubeStructure("NAPPE INF", parentGsNode, null/*createFromAsBuiltData*/);
				m_nappes[NAPPE_SUP_INDEX].createTubeStructure("NAPPE SUP", parentGsNode, null/*createFromAsBuiltData*/);

				Rvlog.debugs("DONE");
				RvProgressBar.undisplay(getProgressBar());
				return null;
			}
		};

		return task;
	}
	/**
	 * Builds the background task that cuts the cage into slices along two perpendicular
	 * directions, finds circles in each slice and turns them into tubes.
	 */
	private RvTask getDetectionFromCircleAnalysisTask_POC()
	{
		RvTask task = new RvTask(RvAppState.getCurrent() != null ? RvAppState.getCurrent().mainProgressBar() : null) {
			@Override
			public Integer doInBackground() {

				super.doInBackground();

				RvProgressBar progressBar = getProgressBar();
				if (progressBar != null)
				{
					// register the cancellation callback for the progress bar
					Action action = new AbstractAction("") {
						@Override
						public void actionPerformed(ActionEvent e)
						{
							cancelMe();
						}
					};
					progressBar.setCancelAction(action);
				}

				RvProgressBar.prepareAndDisplay(progressBar, "DETECT FERRAILLAGE", 0.0d);
				if (progressBar != null)
					progressBar.setIndeterminate(false);

				// --- build the search centric cartesian systems
				Points.Point3d orig = m_innerCentricSystem.getOrigin();
				RvCartesianSystem[] searchCentricCartesians = new RvCartesianSystem[2];
				String[] axisRealStr = new String[2];
				Color[] colors = new Color[2];
				RvCartesianSystem.AxisIndex[] nappeAxisIndX = new RvCartesianSystem.AxisIndex[2];
				RvCartesianSystem.AxisIndex[] nappeAxisIndY = new RvCartesianSystem.AxisIndex[2];
				RvBoundingBox[] bbUVN = new RvBoundingBox[2];

				// axe X : u selon Z, v selon Y, n selon X
				Vectors.Vector3d u = m_innerCentricSystem.axisZ_double();
				Vectors.Vector3d v = m_innerCentricSystem.axisY_double();
				v.negate();
				searchCentricCartesians[0] = new RvCartesianSystem(orig, u, v, true, true);
				axisRealStr[0] = "X";
				colors[0] = Color.RED;
				bbUVN[0] = new RvBoundingBox(m_depthInf, -m_heightCage / 2d, -m_widthCage / 2d
										   , m_depthSup, m_heightCage / 2d, m_widthCage / 2d);
				nappeAxisIndX[0] = RvCartesianSystem.AxisIndex.U;
				nappeAxisIndY[0] = RvCartesianSystem.AxisIndex.V;

				// axe Y si sens trigo : u selon Z, v selon X, n selon Y
				v = m_innerCentricSystem.axisX_double();
				searchCentricCartesians[1] = new RvCartesianSystem(orig, u, v, true, true);
				axisRealStr[1] = "Y";
				colors[1] = Color.GREEN;
				bbUVN[1] = new RvBoundingBox(m_depthInf, -m_widthCage / 2d, -m_heightCage / 2d
										   , m_depthSup, m_widthCage / 2d, m_heightCage / 2d);
				nappeAxisIndX[1] = RvCartesianSystem.AxisIndex.V;
				nappeAxisIndY[1] = RvCartesianSystem.AxisIndex.U;

				// --- build the result group
				String rootGroupName = "POC_CAGE_CIRCLES";
				RvProject project = m_octreeContext.getProject();
				RvGroupStructureNode parentGsNode = RvGroupStructureNode.createGroup(
																RvAppState.getCurrent()
																, rootGroupName
																, project.getDE().getDefaultGroup().getGroupStructureNode()
																, true
																, true
																, new Date()
				);

				// --- process search of circles
				// prepare context for point loading
				Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedNodes = new HashMap<>();

				// search circles by slices
				int nbTotalSlices = 0;
				// First pass only counts slices so the progress bar can reach 100% over both axes.
				for (int i = 0; i < searchCentricCartesians.length; i++)
				{
					// idx axe selon N local = remplacé dans bbUVN pour bien avoir l'étendue selon l'axe N
					double lengthAlongAxis = bbUVN[i].lengthZ();
					int nbSlices = (int) Math.ceil(lengthAlongAxis / sliceInterval) + 1;
					nbTotalSlices += nbSlices;
				}
				int nbSlicesProcessed = 0;
				for (int i = 0; i < searchCentricCartesians.length; i++)
				{
					// Kept across the slices of one axis, restarted for each axis.
					RvCircleSearchResult.SliceCircleResult[] previousSliceCirclesPerNappe = null;
					RvCartesianSystem centricCart = searchCentricCartesians[i];
					String axisStr = axisRealStr[i];

					Path algoResultPath = m_algoResultRootPath != null ? m_algoResultRootPath.resolve("SLICES ALONG " + axisStr) : null;
					RvUtilFile.ensureFolderExists(algoResultPath);
					RvUtilFile.ensureEmptyDirectory(algoResultPath, false);

					double lengthAlongAxis = bbUVN[i].lengthZ();

					int nbSlices = (int) Math.ceil(lengthAlongAxis / sliceInterval) + 1;

					RvCircleSearchResult.SliceCircleResult[] sliceResultsNappeInf = new RvCircleSearchResult.SliceCircleResult[nbSlices];
					RvCircleSearchResult.SliceCircleResult[] sliceResultsNappeSup = new RvCircleSearchResult.SliceCircleResult[nbSlices];

					for (int in = 0; in < nbSlices; in++)
					{
						nbSlicesProcessed++;
						setProgress((int) Math.min(((double) (100 * nbSlicesProcessed)) / ((double) nbTotalSlices), 100d));

						Rvlog.debugs("AXIS " + axisStr + " : processing slice n°" + (in + 1) + " / " + nbSlices);

						double nThisSlice = bbUVN[i].zmin() + in * sliceInterval;

						RvCircleSearchResult.SliceCircleResult[] sliceResultsParNappe = identifySliceCircles(
								  centricCart
								, nThisSlice
								, axisStr
								, bbUVN[i]
								, allowedRadiusRanges
								, previousSliceCirclesPerNappe
								, algoResultPath
								, parentGsNode
								, temporarilyLoadedNodes
						);

						// A null result also clears the previous circles for the next slice.
						previousSliceCirclesPerNappe = sliceResultsParNappe;
						if (sliceResultsParNappe != null)
						{
							sliceResultsNappeInf[in] = sliceResultsParNappe[0];
							sliceResultsNappeSup[in] = sliceResultsParNappe[1];
						}

						// TODO POST-DETECTION TASK : for the same axis :
						//   before creating the segments, order from right to left (selon axisY) and bottom to up (selon axisX)
						//     => order the list of reinforcing bars for the detected nappeSup or nappeInf along the perpendicular direction
						//   order allow to build segments between successive points, but only if they form a sequence
						//   create the list of segments from these sequences
						//   extend the segments at start and end point to find the first and the last circle of the next slices
						//     => avoid readding an already found rebar (need to check a distance threshold to see if on an extension we reach the 1st circle of another sequence)
					}

					// Each nappe receives its own slice results for this axis.
					m_nappes[NAPPE_INF_INDEX].setSliceCircleResult_POC(sliceResultsNappeInf, nappeAxisIndX[i], sliceInterval, true/*propagateOnSegmentItems*/);
					m_nappes[NAPPE_SUP_INDEX].setSliceCircleResult_POC(sliceResultsNappeSup, nappeAxisIndX[i], sliceInterval, true/*propagateOnSegmentItems*/);
				}

				// --- build the rv representation from the result group to the result parent group
				m_nappes[NAPPE_INF_INDEX].createTubeStructure("NAPPE INF", parentGsNode, null/*createFromAsBuiltData*/);
				m_nappes[NAPPE_SUP_INDEX].createTubeStructure("NAPPE SUP", parentGsNode, null/*createFromAsBuiltData*/);

				// --- reset context of point loading
				if (!RvUtil.isNullOrEmpty(temporarilyLoadedNodes))
					RvPointCloudOctreeNode.unloadNodes(temporarilyLoadedNodes);

				Rvlog.debugs("DONE");
				RvProgressBar.undisplay(getProgressBar());
				return null;
			}
		};

		return task;
	}
	// TODO : maybe use a Recorder<ColorCoord3D> which would be a more efficient context to fetch data than SpatialIndexingHelper
	private RvCircleSearchResult.SliceCircleResult[] identifySliceCircles(@NotNull final RvCartesianSystem centricCart
													, double nThisSlice
													, String axisStr
													, RvBoundingBox bbUVN
													, List<Points.Point2d> withinTheseRadiusRanges
													, RvCircleSearchResult.SliceCircleResult[] previousSliceCirclesPerNappe
													, Path algoResultPath
													, RvGroupStructureNode parentGsNode
													, Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedNodes)
	{
		// Only gives a stop point for debugging one slice; it has no effect.
		if ("X".equals(axisStr) && Math.abs(nThisSlice + 1.877148d) < 0.001d)
			RvDebug.doNothing();

		RvPointCloudOctree octree = m_octreeContext.getOctree();
		RvProject project = octree.getProject();
		RvSpatialIndexingHelper sih = octree.getSpatialIndexingHelper();

		Vectors.Vector3d axisN = centricCart.axisZ_double();
		RvCartesianSystem sliceCartesian = new RvCartesianSystem(centricCart);
		// The slice frame has the same axes, moved along n to the start of this slice.
		sliceCartesian.setOrigin(RvUtilGeom.additionne(centricCart.getOrigin(), axisN, nThisSlice));

		// clip the slice with a box volume, then project the returned points in the slice plane
		List<RegionContainer> insideVols = new ArrayList<>();
		double minU = bbUVN.min().x;
		double minV = bbUVN.min().y;
		double maxU = bbUVN.max().x;
		double maxV = bbUVN.max().y;

		// The box is widened by half a nappe thickness on each side along u, so bars centered on
		// the nappe planes are fully inside.
		double margin =  +epaisseurNappe / 2d;
		RvGenericBoxItem sliceBox = RvGenericBoxItem.createBox(centricCart, project
							, minU - margin
							, minV
							, nThisSlice
							, maxU + margin
							, maxV
							, nThisSlice + sliceInterval
		);
		insideVols.add(new ClippingContainer(sliceBox));

		// fetch samples that are located inside these volumes
		// Recherche grossière : voxelisation 2mm x 2mm => on recherche la présence d'au moins UN point
		RvPointSearchParameters pointSearchParams = new RvPointSearchParameters()
		.setDestinationProject(project)
		.setIsolationVolumes(insideVols)
		.setExclusionVolumes(null)
		.setConditionOnMask(RvClippingManager.getMaskPredicate(false, 0))
		.setGranularity(1)
		.setTask(null, 0)
		.setMapper(IRvSpatialIndexingRecord.Coord3D::new)
		.setLoadNodeMap(temporarilyLoadedNodes);
		// One point per 2mm voxel is kept, which thins the cloud before the 2D grid is built.
		List<IRvSpatialIndexingRecord> records = sih.getVoxelPoints(pointSearchParams
																	, voxelApproxSize
																	, 1);
		// No points in the slice gives a null result.
		if (RvUtil.isNullOrEmpty(records))
			return null;

		// project along this slice axis n
		List<IRvSpatialIndexingRecord> ptsProj = new ArrayList<>();
		List<Integer> pointsSrcIndices = new ArrayList<>();
		for (int k = 0; k < records.size(); k++)
		{
			IRvSpatialIndexingRecord rec = records.get(k);
			double x = rec.getXD();
			double y = rec.getYD();
			double z = rec.getZD();
			// Points are projected onto the slice plane by keeping only local X and Y;
			// pointsSrcIndices keeps the index of each source record.
			ptsProj.add(new IRvSpatialIndexingRecord.SimpleCoord2D(sliceCartesian.getLocalX(x, y, z), sliceCartesian.getLocalY(x, y, z)));
			pointsSrcIndices.add(k);
		}

		String sliceName = "slice " + axisStr + " at " + ((int) (nThisSlice * 1000.0d)) + "mm";

		// Recherche fine des circles : pas de 2mm x 2mm
		// planar projection with vectors u and v
		double width = maxU - minU + epaisseurNappe; // on prend large (epaisseurNappe en +) pour bien composer les cellules
		double height = maxV - minV;

		Points.Point2d minUV = new Points.Point2d(minU - margin, minV);
		// Example: a 0.45m width gives ceil(0.45/0.002)+3 = 228 cells.
		int nbCellsU = (int) Math.ceil(width / cellSize) + 3; // +3 pour avoir une marge de cellules
		int nbCellsV = (int) Math.ceil(height / cellSize) + 3; // +3 pour avoir une marge de cellules
		RvGrid2D grid = new RvGrid2D(minUV
								, nbCellsU
								, nbCellsV
								, cellSize
								, false
		);

		grid.setSourceData(ptsProj
				, RvGrid2D.POINT_FORMAT_XY
				, null
				, false
				, true
		);
		// Closes one-cell holes so that a bar broken by a gap stays a single form.
		grid.fillUnitGapsAndReIdentifyDistinctForms();

		// False, so the block below does not run.
		boolean bCheckUnconsistantForms = false;

		// The search accepts radii up to 1.5 times the configured maximum. Example: 1.5*0.04 =
		// 0.06m.
		final double radiusMaxAllowedFinal = 1.5d * radiusMaxAllowed;
		if (bCheckUnconsistantForms)
		{
			// simple check : drop forms whose bounding box is invalid or longer than twice the allowed radius
			List<Integer> unconsistantForms = new ArrayList<>();
			Consumer<List<RvCell2D>> actionOnForm = formCells -> {

				RvBoundingBox2D formBB = new RvBoundingBox2D();
				int formId = -1;
				for (RvCell2D cell : formCells)
				{
					formId = cell.getFormIndex();

					Points.Point2d center = grid.getCellCenter(cell);
					formBB.add(center.x - cellSize / 2.0d, center.y - cellSize / 2.0d);
					formBB.add(center.x + cellSize / 2.0d, center.y + cellSize / 2.0d);
				}
				if (!RvBoundingBox2D.isValid(formBB))
				{
					unconsistantForms.add(formId);
				}
				else if (!RvBoundingBox2D.isValid(formBB)
						||formBB.lengthMax() > 2 * radiusMaxAllowedFinal)
				{
					unconsistantForms.add(formId);
				}
			};

			grid.forAllForms(actionOnForm);
			grid.removeForms(unconsistantForms);
		}

		// isolate circles and find their center
		if (RvUtil.isNullOrEmpty(grid.distinctForms()))
			return null;

		// found circles
		Map<RvCircleSearchElement, List<RvCircleSearchElement>> classesDEquivalence = new HashMap<>();
		// Used when merging circles into equivalence classes by how close their radii are.
		double ratioClasseDEquivalenceDeltaRadius = 0.1d;
		for (Map.Entry<Integer, List<RvCell2D>> entry : grid.distinctForms().entrySet())
		{
			List<RvCell2D> formCells = entry.getValue();

			List<Integer> pointIndices = grid.getPointIndices(formCells);
			if (RvUtil.isNullOrEmpty(pointIndices))
				continue;

			RvCircleSearchElement circleInfo = RvCircleSearchResult.checkIfFormIsCircle(formCells
					, sliceCartesian
					, ptsProj
					, pointsSrcIndices
					, circleScoreThreshold
					, radiusMinAllowed
					, radiusMaxAllowedFinal
					, circleSearchNbPointsMin
			);
			// When the form is not accepted as a circle, a circle from the previous slice that
			// encloses it is reused, else its bounding box gives a rough circle if it is small
			// enough, else the form is dropped.
			if (circleInfo == null)
			{
				// if this form is related to a circle found before
				// (at top or bottom of this current form), we use that circle
				RvBoundingBox2D formBBinCart = new RvBoundingBox2D();
				for (int index : pointIndices)
				{
					IRvSpatialIndexingRecord ptProj = ptsProj.get(index);
					formBBinCart.add(ptProj.getXD(), ptProj.getYD());
				}
				if (!RvBoundingBox2D.isValid(formBBinCart))
					continue;

				Points.Point2d approxCenter = formBBinCart.center();
				double approxRadius = 0.5d * formBBinCart.lengthMax();

				// TODO : CHECK 3 cercles qui se suivent
				//    (input, circles[][] : extends slices and previously found slices)
				//
				// SI short form (easy conditions based on form box => maybe should directly use the bounding box too) :
				//   - No circle at left and right
				//     No circle diagonal top + bottom => No circle directly top bottom
				//     SI NO to any of above : (it is a circle but mask doesn't know it)
				//       test if all other conditions are met (no isolated couple among closest couples check)
				//       then register this full circle selon directly top bottom
				//   - circle at left and/or right
				//     Only need to test radius : if within radiusRange
				//       => rely on TOP and DOWN circles
				//       checks if each direction tested (at left, at right OR directly top bottom) gives the same center with threshold score
				//       checks a coherency on padding : radiusAtTest - padding AND radiusTopDownAvg - padding must be < radiusRange.x
				//       then register this full circle
				//
				// SI long form (opposite conditions : at least 2 out of 3 of left, right and directly top bottom)
				//   - check if >= 2 out of 3 out exist AND diametral connections between previous circles (left+right / top+bottom / diag TL+BR / diag TR+BL)
				//     if (HL+HR) AND (VT+VB) ok => register full circle (well centered if coherent score between all possible connections)
				//     if TL+BR  // exactly xxTL + xxxxBR
				//       OR TR+BL // exactly xxxxTR + xxBL
				//       => find top and bottom that are relative to these diagonals
				//          (check if top and bottom + one of the side circle forms a coherent circle : no isolation + score OK)
				//          register just a good circle for diagonal connections
				//     else register closest couple circles
				RvCircleSearchElement prevCseFound = null;
				if (previousSliceCirclesPerNappe != null)
				{
					// prévoir de se servir de l'empreinte des couvercles ou sous-couvercles (en + simple)
					double inflate = 0.01d;
					// Both nappes are searched; a match in the sup results replaces one from the
					// inf results.
					for (int i = 0; i < previousSliceCirclesPerNappe.length; i++)
					{
						RvCircleSearchResult.SliceCircleResult prevScr = previousSliceCirclesPerNappe[i];
						if (prevScr != null)
						{
							Predicate<RvCircleSearchElement> condition = cse -> {
								RvBoundingBox2D prevBBinflated = new RvBoundingBox2D();
								prevBBinflated.add(cse.cu - cse.r - inflate, cse.cv - cse.r - inflate);
								prevBBinflated.add(cse.cu + cse.r + inflate, cse.cv + cse.r + inflate);

								// on vérifie si le "curved" form courant se loge bien à l'intérieur de la bb du cercle trouvé avant
								if (prevBBinflated.contains3_raw(formBBinCart) == IRvRegion.IntersectState.INCLUDED)
									return true;

								return false;
							};

							List<Integer> retainedIndices = prevScr.getFilteredCircleIndices(condition);
							if (!RvUtil.isNullOrEmpty(retainedIndices)
								&& retainedIndices.size() >= 1)
							{
								// NB : pour l'instant, on se contente de récupérer le premier cercle retenu
								prevCseFound = prevScr.getCircle(retainedIndices.get(0));
							}
						}
					}
				}

				if (prevCseFound != null)
				{
					Rvlog.debugs("Found a 'not circle' form that could be related to a previous circle");

					// case where a circle is near
					circleInfo = new RvCircleSearchElement(sliceCartesian
							, prevCseFound.cu
							, prevCseFound.cv
							, prevCseFound.r
							, null, null);
				}
				else if (approxRadius < radiusMaxAllowedFinal)
				{
					Rvlog.debugs("TODO : case of a 'not circle' form that couldn't be related to a previous circle");

					circleInfo = new RvCircleSearchElement(sliceCartesian
							, approxCenter.x
							, approxCenter.y
							, approxRadius
							, null, null);
				}
			}

			if (circleInfo != null)
			{
				// determine if it is a class of equivalence
				// register it in the result map
				RvCircleSearchResult.registerInResultMap(circleInfo, classesDEquivalence, ratioClasseDEquivalenceDeltaRadius);
			}
		}

		// Only the first element of each equivalence class is kept.
		List<RvCircleSearchElement> circlesFoundThisSlice = new ArrayList<>();
		for (Map.Entry<RvCircleSearchElement, List<RvCircleSearchElement>> entry : classesDEquivalence.entrySet())
			circlesFoundThisSlice.add(entry.getKey());

		if (algoResultPath != null)
			RvCircleSearchResult.saveGridCircleSearchResult(grid, circlesFoundThisSlice, -1.0d, circleScoreThreshold, algoResultPath, sliceName);

		// -- collecting circles information to build the result items
		if (RvUtil.isNullOrEmpty(circlesFoundThisSlice))
			return null;

		List<RvCircleSearchElement> circlesFoundThisSliceNappeInf = new ArrayList<>();
		List<RvCircleSearchElement> circlesFoundThisSliceNappeSup = new ArrayList<>();
		for(RvCircleSearchElement cse : circlesFoundThisSlice)
		{
			// Circles in the middle band, more than one thickness from either edge, belong to no
			// nappe and are dropped.
			if (cse.cu < minU + epaisseurNappe) // son u est à moins de 15cm du minU => c'est un cercle de la nappe inf
			{
				circlesFoundThisSliceNappeInf.add(cse);
			}
			else if (cse.cu > maxU - epaisseurNappe)// son u est à moins de  15cm du maxU => c'est un cercle de la nappe sup
			{
				circlesFoundThisSliceNappeSup.add(cse);
			}
		}

		RvCircleSearchResult.SliceCircleResult[] sliceResultsParNappe = new RvCircleSearchResult.SliceCircleResult[2];
		sliceResultsParNappe[NAPPE_INF_INDEX] = new RvCircleSearchResult.SliceCircleResult(circlesFoundThisSliceNappeInf);
		sliceResultsParNappe[NAPPE_SUP_INDEX] = new RvCircleSearchResult.SliceCircleResult(circlesFoundThisSliceNappeSup);

		return sliceResultsParNappe;
	}

	/**
	 * Reads one "KEY:: value" line written by write. Unknown keys are ignored. Pivot and cylinder
	 * coordinates are converted from real to motor coordinates, which is the inverse of write.
	 */
	public void parseLine(@NotNull String line)
	{
		String[] keyVal = line.split("::");
		if (RvUtil.isNullOrEmpty(keyVal) || keyVal.length == 0)
			return;

		String key = keyVal[0].trim();
		String val = keyVal.length > 1 ? keyVal[1].trim() : "";

		String[] coordRealStr;
		Points.Point3d pivot;
		switch(key)
		{
		case "SRC_INNER_SYSTEM":
			if (m_srcInnerSystem == null)
				m_srcInnerSystem = new RvCartesianSystem();
			m_srcInnerSystem.setFromString(val);
			break;
		case "INNER_CENTRIC_SYSTEM":
			if (m_innerCentricSystem == null)
				m_innerCentricSystem = new RvCartesianSystem();
			m_innerCentricSystem.setFromString(val);
			break;
		case "WIDTH":
			m_widthCage = Double.parseDouble(val);
			break;
		case "HEIGHT":
			m_heightCage = Double.parseDouble(val);
			break;
		case "DEPTH":
			m_depthTotal = Double.parseDouble(val);
			break;
		case "DEPTH_INF":
			m_depthInf = Double.parseDouble(val);
			break;
		case "DEPTH_SUP":
			m_depthSup = Double.parseDouble(val);
			break;
		case "PIVOT1":
		case "PIVOT2":
			coordRealStr = val.split(" ");
			// Expects three numbers separated by single spaces; fewer throws an exception.
			pivot = RvTransformations.realToMotor(new Points.Point3d(Double.parseDouble(coordRealStr[0].trim())
															, Double.parseDouble(coordRealStr[1].trim())
															, Double.parseDouble(coordRealStr[2].trim())
			));
			if ("PIVOT1".equals(key))
				m_pivotNappe1 = pivot;
			else
				m_pivotNappe2 = pivot;
			break;
		case "DESIGN_CYLINDER":
			String[] splitStr = val.split(",");
			// Format: diameter in mm, C1, C2, radius and an optional name. Lines with fewer than
			// four fields are skipped.
			if (splitStr.length >= 4)
			{
				int diamMilli = Integer.parseInt(splitStr[0].trim());

				coordRealStr = splitStr[1].trim().split(" ");
				Points.Point3d C1 = RvTransformations.realToMotor(new Points.Point3d(Double.parseDouble(coordRealStr[0].trim())
																	, Double.parseDouble(coordRealStr[1].trim())
																	, Double.parseDouble(coordRealStr[2].trim())
				));

				coordRealStr = splitStr[2].trim().split(" ");
				Points.Point3d C2 = RvTransformations.realToMotor(new Points.Point3d(Double.parseDouble(coordRealStr[0].trim())
																	, Double.parseDouble(coordRealStr[1].trim())
																	, Double.parseDouble(coordRealStr[2].trim())
				));

				double radius = Double.parseDouble(splitStr[3].trim());

				String name = splitStr.length > 4 ? splitStr[4].trim() : "";
				RvGenericCylinderItem cyl = new RvGenericCylinderItem(null, (RvProject) getOctreeContextProject());
				cyl.name(name, false);
				cyl.set_DUM(C1, C2, radius);
				cyl.doneCreating_DUM();

				// Appends to existing entries, so reading the same file twice duplicates
				// cylinders.
				List<RvGenericCylinderItem> cylsThisDiam = m_mapDesignCylindersPerDiameterMilli.get(diamMilli);
				if (cylsThisDiam == null)
				{
					cylsThisDiam = new ArrayList<>();
					m_mapDesignCylindersPerDiameterMilli.put(diamMilli, cylsThisDiam);
				}

				cylsThisDiam.add(cyl);
			}
			break;
		}
	}

	/**
	 * Writes the state read back by parseLine. Both systems must be set. Pivots are only written
	 * when both exist.
	 */
	public void write(@NotNull PrintWriter out)
	{
		out.println("SRC_INNER_SYSTEM:: " + m_srcInnerSystem.getAsString());
		out.println("INNER_CENTRIC_SYSTEM:: " + m_innerCentricSystem.getAsString());

		out.println("WIDTH:: " + RvUtil.getStringScalar(m_widthCage));
		out.println("HEIGHT:: " + RvUtil.getStringScalar(m_heightCage));
		out.println("DEPTH:: " + RvUtil.getStringScalar(m_depthTotal));

		out.println("DEPTH_INF:: " + RvUtil.getStringScalar(m_depthInf));
		out.println("DEPTH_SUP:: " + RvUtil.getStringScalar(m_depthSup));
		if (m_pivotNappe1 != null && m_pivotNappe2 != null)
		{
			out.println("PIVOT1:: " + RvUtil.getStringCoords(RvTransformations.motorToReal(m_pivotNappe1.toPoint3d())));
			out.println("PIVOT2:: " + RvUtil.getStringCoords(RvTransformations.motorToReal(m_pivotNappe2.toPoint3d())));
		}

		// write design cylinders grouped by diameter
		for (Map.Entry<Integer, List<RvGenericCylinderItem>> entry : m_mapDesignCylindersPerDiameterMilli.entrySet())
		{
			int diamMilli = entry.getKey();
			List<RvGenericCylinderItem> cyls = entry.getValue();
			if (RvUtil.isNullOrEmpty(cyls))
				continue;

			for (RvGenericCylinderItem cyl : cyls)
			{
				// the coordinates are written in the Real System
				String strC1 = RvUtil.getStringCoords(RvTransformations.motorToReal(cyl.getCenter(0, false)));
				String strC2 = RvUtil.getStringCoords(RvTransformations.motorToReal(cyl.getCenter(1, false)));
				String strRadius = RvUtil.getStringScalar(cyl.getRadius(false));

				out.println("DESIGN_CYLINDER:: " + diamMilli
						+ ", " + strC1 + ", " + strC2
						+ ", " + strRadius
						+ ", " + cyl.name()
				);
			}
		}
	}

	@Override
	public Collection<IRvMenuItem> getContextualMenuItems(@NotNull RvContextMenuEvent e)
	{
		RvAppState appState = RvAppState.getCurrent();
		if (appState == null)
			return Collections.emptyList();

		Rvlog.errors("FerraillageCage : getContextualMenuItems TODO");

		// TODO : create the analysis menu here
		// TODO : give capability to compare with theoric / asbuilt

		return Collections.emptyList();
	}
	@Override
	public String type()
	{
		return "cage";
	}
	@Override
	public RvDEItem getBoundingGeometry()
	{
		// Box centered on the inner system with half-sizes along each axis.
		RvGenericBoxItem embeddingBoxItem = RvGenericBoxItem.createBox(m_innerCentricSystem
											, m_octreeContext.getOctree().getProject()
											, m_widthCage / 2d
											, m_heightCage / 2d
											, m_depthTotal / 2d
											, ""
											, -1f
											, false, false, false
											, false, false
		);

		return embeddingBoxItem;
	}
	@Override
	public Set<RvDEItem> getAttachedItems()
	{
		Set<RvDEItem> items = new HashSet<>();
		for(FerraillageNappe nappe : m_nappes)
		{
			Set<RvDEItem> itemsThisNappe = nappe.getAttachedItems();
			if (!RvUtil.isNullOrEmpty(itemsThisNappe))
				items.addAll(itemsThisNappe);
		}

		return items;
	}

	/**
	 * Runs one multi-element task over the bars of both nappes that allow detection under the two
	 * flags.
	 */
	@Override
	public void processAutoDetection(boolean bIgnoreIfAlreadyDetected, boolean bIgnoreIfManuallyAdjusted, RvProgressBar progressBar, double dedicatedProgressRange, Runnable then)
	{
		List<FerraillageElement> barresToProcess = new ArrayList<>();
		forAllBarres(barre -> {
			if (barre.allowsUseOfDetectionTask(bIgnoreIfAlreadyDetected, bIgnoreIfManuallyAdjusted))
				barresToProcess.add(barre);
		});

		RvTask task = getMultiElementsDetectionTask(barresToProcess
				, "DETECT CAGE"
				, progressBar
				, dedicatedProgressRange
				, then);
		task.execute();
	}
	@Override
	public boolean isConcerned(@NotNull FerraillageConfig.ComplianceCriteria criteria)
	{
		switch (criteria)
		{
		case NB_SPACING_NC_U:
		case NB_SPACING_NC_V:
			return true;
		default:
			return false;
		}
	}
	@Override
	public FerraillageConfig.ComplianceLevel getComplianceLevel(@NotNull FerraillageConfig.ComplianceCriteria criteria)
	{
		if (!isConcerned(criteria))
			return FerraillageConfig.ComplianceLevel.COMPLIANCE_NOT_ASKED;

		return getComplianceLevel(criteria
								, Arrays.asList(m_nappes));
	}
	@Override
	public double calculateCriteriaValue(@NotNull FerraillageConfig.ComplianceCriteria criteria)
	{
		if (!isConcerned(criteria))
			return 0.0d;

		switch (criteria)
		{
		case NB_SPACING_NC_U:
		case NB_SPACING_NC_V:
			// total number of non-compliances of both nappes
			return m_nappes[0].calculateCriteriaValue(criteria) + m_nappes[1].calculateCriteriaValue(criteria);

		default:
			return Double.POSITIVE_INFINITY;
		}
	}
	@Override
	public boolean hasAsBuiltData()
	{
		// Needs as-built data in both nappes.
		if (m_nappes[0].hasAsBuiltData()
				&& m_nappes[1].hasAsBuiltData())
			return true;

		return false;
	}
}

/*
 * Turns a project's point cloud into plane-detection work and segmentation items. A histogram of
 * point altitudes along one axis finds candidate planes. When the site structure is used, each
 * candidate is matched to the nearest key-plan ground level below it. A detection job is then
 * built for each plane and filed under its own group, and all jobs run in one task. When that task
 * ends, any result groups left without items are deleted. Smaller helpers wrap an item or its
 * clone in a segmentation item, and a slab test projects the cloud onto an X/Z grid and saves its
 * dense regions as an image.
 */
package tag.object;

import static util.geom.RvUtilGeom.axisX;
import static util.geom.RvUtilGeom.axisY;
import static util.geom.RvUtilGeom.axisZ;

import algo.detection.RvDetectionFactory;
import algo.detection.RvDetectionFactory.RvDetectionJob;
import algo.detection.RvDetectionTask;
import algo.segmentation.RvCell2D;
import algo.segmentation.RvGrid2D;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;

import demolition.ClippingContainer;
import demolition.RvClippingManager;

import java.awt.Color;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import object.obj3d.volumes.RvGenericBoxItem;

import octree.RvPointCloudOctree;
import octree.RvPointCloudOctreeNode;

import rv3D.NotNull;

import settings.RvAlgoSettings;

import tasks.RvTask;

import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Vector3;
import tuples.Vectors.Vector3d;

import util.RvDebug;
import util.RvMutable;
import util.RvUtilFile;
import util.components.RvProgressBar;
import util.gen.RvAltitudeHistogram;
import util.gen.RvAltitudeHistogram.HorizontalPlaneInfo;
import util.gen.RvBoundingBox;
import util.gen.RvBoundingBox2D;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.images.ImageFileExt;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvOctreeSpatialIndexingHelper;
import util.indexation.RvPointSearchParameters;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;

import lorranix.RegionContainer;

public class RvSegmentationItemHelper {
	
	/**
	 * Returns null when the item is null, its bounding box is invalid, or no box can be built from
	 * it. Otherwise the box is grown by offset and wrapped in a new segmentation item, which is
	 * finalised and has its shape marked obsolete so it gets rebuilt.
	 */
	public static RvSegmentationItem createEmbeddingSegmentationItem(RvDEItem item, double offset) {
		if(item==null) {
			return null;
		}
		RvBoundingBox itemBB = item.getBoundingBox();
		if(!RvBoundingBox.isValid(itemBB)) {
			return null;
		}
		itemBB.enhance(offset);

		RvGenericBoxItem boite = RvGenericBoxItem.createBox(itemBB, item.getRelatedProject());
		if(boite==null) {
			return null;
		}
		RvSegmentationItem newItem = new RvSegmentationItem(RvAppState.getCurrent(), boite);
		newItem.doneCreating_DUM();
		newItem.makeShapeObsolete();
		return newItem;
	}
	
	@SuppressWarnings("unused")
	public static boolean doLevelDetectionFromSiteStructure(@NotNull RvProject project, boolean bCreateClippings, String rootGroupName, double step, 
			double voxelApproxSize, double levelSurfaceThreshold, double tinySurfaceThreshold, int halfIntegralRange,
			double searchHalfThickness, boolean bCreateTextures) {
		boolean bPOC_analyseHistogramme = true;
		boolean bRestrictedToPivot = false;
		boolean bTrustPivot = true;
		boolean bWithHoles = true;
		boolean bVerbose = true;
		boolean bTestOnly = false;
		boolean bAlsoOrphans = false;
		boolean bQualifyHorizontalType = true;
		Vector3d axis = axisY();
		// All algorithm output for this run goes under one folder in the project's DE directory,
		// which is created if needed and then emptied.
		Path rootResultPath = Paths.get(project.getDEDirectory(), "HORIZONTAL PLANE DETECTION");
		if(rootResultPath!=null) {
			RvUtilFile.ensureFolderExists(rootResultPath);
			RvUtilFile.ensureEmptyDirectory(rootResultPath, false);
		}
		/* Find or create DE gs node that will contain all results */
		RvGroupStructureNode parentGsNode = project.getGroupStructure().getFirstGroupNodeByName(rootGroupName, false);
		// The root group is reused by name when it exists; otherwise it is created under the
		// default group of the DE.
		if(parentGsNode==null) {
			parentGsNode = RvGroupStructureNode.createGroup(RvAppState.getCurrent(), rootGroupName, project.getDE().getDefaultGroup().getGroupStructureNode(), true, true, new Date());
		}
		
		RvSiteStructure siteStructure = project.getRelatedSiteStructure();
		if(siteStructure==null) {
			return false;
		}
		// Returns null when two key plans share the same altitude in millimetres. That case and an
		// empty result both stop the run here.
		List<HorizontalPlaneInfo> groundLevels = getGroundLevels(siteStructure);
		if(RvUtil.isNullOrEmpty(groundLevels)) {
			return false;
		}
		int nbLevels = groundLevels.size();
		
		List<HorizontalPlaneInfo> planeInfosDetectedFromOctree = bPOC_analyseHistogramme ? detectHorizontalPlanes(project, axis, bQualifyHorizontalType, 
				step, halfIntegralRange, voxelApproxSize, levelSurfaceThreshold, rootResultPath) : null;
		
		
		// Index -1 holds the planes that match no level, and each other key is an index into
		// groundLevels. A null or empty plane list gives an empty map, so the next check returns
		// false.
		Map<Integer, List<HorizontalPlaneInfo>> mapPlanesPerLevel = associatePlanesWithSiteStructure(groundLevels, planeInfosDetectedFromOctree);
		if(mapPlanesPerLevel.size()==0) {
			return false;
		}
		List<RvDetectionJob> jobsToPerform = new ArrayList<RvDetectionJob>();
		
		RvProgressBar progressBar = RvAppState.getCurrent()!=null ? RvAppState.getCurrent().mainProgressBar() : null;
		
		if(bTestOnly) {
			double offsetAlti = 0;
			RvGroupStructureNode gsNodeTest = RvGroupStructureNode.createGroup(RvAppState.getCurrent(), "TEST PLANE DETECTION", parentGsNode, true, true, new Date());
			// Test mode bypasses the histogram results and builds a single job at a fixed pivot.
			RvDetectionJob job = createHorizontalPlaneDetectionJob(new Point3d(-18.47, -0.02 + offsetAlti, 3.31), axis, gsNodeTest, 
					searchHalfThickness, bRestrictedToPivot, bCreateTextures, bTrustPivot, bWithHoles, tinySurfaceThreshold, bVerbose);
			jobsToPerform.add(job);
		}
		
		else {
			if(bAlsoOrphans) {
				// Planes that match no level are only turned into jobs when orphans are enabled,
				// and they are then placed in their own "UNKNOWN LEVEL" group.
				List<HorizontalPlaneInfo> orphanPlanes = mapPlanesPerLevel.get(-1);
				if(!RvUtil.isNullOrEmpty(orphanPlanes)) {
					RvGroupStructureNode gsNode = RvGroupStructureNode.createGroup(RvAppState.getCurrent(), "UNKNOWN LEVEL", parentGsNode, true, true, new Date());
					List<RvDetectionJob> jobsToPerformThisLevel = createHorizontalPlanes(orphanPlanes, axis, gsNode, step, searchHalfThickness, 
							bRestrictedToPivot, bCreateTextures, bTrustPivot, bWithHoles, tinySurfaceThreshold, bVerbose, rootResultPath);
					if(!RvUtil.isNullOrEmpty(jobsToPerformThisLevel)) {
						jobsToPerform.addAll(jobsToPerformThisLevel);
					}
				}
			}
			for(int i=0; i<nbLevels; i++) {
				HorizontalPlaneInfo groundLevel = groundLevels.get(i);
				List<HorizontalPlaneInfo> planesThisLevel = mapPlanesPerLevel.get(i);
				// A level group is created only for levels that received at least one plane, so
				// groups stay one-to-one with non-empty levels. createHorizontalPlanes returns
				// null without an octree helper, and the emptiness check also covers that case.
				if(!RvUtil.isNullOrEmpty(planesThisLevel)) {
					RvGroupStructureNode gsNode = RvGroupStructureNode.createGroup(RvAppState.getCurrent(), groundLevel.name(), parentGsNode, true, true, new Date());
					List<RvDetectionJob> jobsToPerformThisLevel = createHorizontalPlanes(planesThisLevel, axis, gsNode, step, searchHalfThickness, 
							bRestrictedToPivot, bCreateTextures, bTrustPivot, bWithHoles, tinySurfaceThreshold, bVerbose, rootResultPath);
					if(!RvUtil.isNullOrEmpty(jobsToPerformThisLevel)) {
						jobsToPerform.addAll(jobsToPerformThisLevel);
					}
				}
			}
		}
		
		RvTask task = createDetectionTask("Détection des plans du GC", jobsToPerform, progressBar, parentGsNode);
		task.execute();
		
		return true;
	}

	/**
	 * Crée la tâche réalisant les jobs de détection ; une fois terminée, elle supprime les groupes vides
	 * @param name nom de la tâche
	 * @param jobsToPerform jobs de détection à réaliser
	 * @param progressBar
	 * @param parentGsNode noeud contenant les résultats
	 * @return la tâche créée
	 */
	private static RvTask createDetectionTask(String name, @NotNull List<RvDetectionJob> jobsToPerform, 
			RvProgressBar progressBar, @NotNull RvGroupStructureNode parentGsNode) {
		// The cleanup runs only after the task has finished its jobs, because only then does each
		// group's final content exist. It works on the item group behind the result node.
		RvTask task = new RvDetectionTask(jobsToPerform, name, progressBar, null);
		RvDEItemGroup parentGroup = parentGsNode.getItemGroup();
		Runnable finisher = () -> {
			List<RvDEItemGroup> emptyGroupsToDelete = new ArrayList<RvDEItemGroup>();
		
			// Walks every descendant group of the result root. A group is skipped when one of its
			// ancestors is already in the delete list, which keeps the list to the topmost empty
			// groups found so far.
			parentGroup.forAllChildrenRecursive((group) -> {
				boolean bAlreadyRegistered = false;
				for(RvDEItemGroup groupToDelete : emptyGroupsToDelete) {
					if(group.hasAncestor(groupToDelete)) {
						bAlreadyRegistered = true;
						break;
					}
				}
				if(!bAlreadyRegistered && !group.hasItemsRecursive()) {
					emptyGroupsToDelete.add(group);
				}
			});
			// Nothing is deleted when the node has no related project or DE.
			RvDE concernedDE = parentGsNode.getRelatedProject()!=null ? parentGsNode.getRelatedProject().getDE() : null;
			if(concernedDE!=null) {
				concernedDE.forceDeleteGroups(emptyGroupsToDelete);
			}
		};
		task.setStepToProceedWhenDone(finisher);
		return task;
	}
	
	@SuppressWarnings("unused")
	public static boolean doPlaneDetectionAlongAxis(@NotNull RvProject project, boolean bCreateClippings, String rootGroupName, @NotNull RvCartesianSystem.AxisIndex axisInd, double step, 
			double voxelApproxSize, double levelSurfaceThreshold, double tinySurfaceThreshold, int halfIntegralRange,
			double searchHalfThickness, boolean bCreateTextures) {
		boolean bPOC_analyseHistogramme = true;
		boolean bRestrictedToPivot = false;
		boolean bTrustPivot = true;
		boolean bWithHoles = true;
		boolean bVerbose = true;
		boolean bQualifyHorizontalType = false;
		Vector3d axis;
		String axisRealStr = "";
		// Only V, or any index not listed, uses the Y axis and asks the histogram to qualify each
		// plane's horizontal type. The string is the label used in group names and in the output
		// folder name.
		switch(axisInd) {
		case U:
			axis = axisX();
			axisRealStr = "x";
			break;
		case V:
		default:
			axis = axisY();
			axisRealStr = "z";
			bQualifyHorizontalType = true;
			break;
		case W:
			axis = axisZ();
			axisRealStr = "y";
			break;
		}
		Path rootResultPath = Paths.get(project.getDEDirectory(), "PLANE DETECTION ALONG AXIS " + axisRealStr);
		if(rootResultPath!=null) {
			RvUtilFile.ensureFolderExists(rootResultPath);
			RvUtilFile.ensureEmptyDirectory(rootResultPath, false);
		}
		/* Find or create DE gs node that will contain all results */
		RvGroupStructureNode parentGsNode = project.getGroupStructure().getFirstGroupNodeByName(rootGroupName, false);
		if(parentGsNode==null) {
			parentGsNode = RvGroupStructureNode.createGroup(RvAppState.getCurrent(), rootGroupName, project.getDE().getDefaultGroup().getGroupStructureNode(), true, true, new Date());
		}
		
		List<HorizontalPlaneInfo> planeInfosDetectedFromOctree = bPOC_analyseHistogramme ? detectHorizontalPlanes(project, axis, bQualifyHorizontalType, 
				step, halfIntegralRange, voxelApproxSize, levelSurfaceThreshold, rootResultPath) : null;
		if(planeInfosDetectedFromOctree==null) {
			return false;
		}
				
		List<RvDetectionJob> jobsToPerform = new ArrayList<RvDetectionJob>();
		
		RvProgressBar progressBar = RvAppState.getCurrent()!=null ? RvAppState.getCurrent().mainProgressBar() : null;
		
		for(HorizontalPlaneInfo plane : planeInfosDetectedFromOctree) {
			// Altitudes are stored in whole millimetres. For example, altiMilli 2450 gives 2.45,
			// which is then formatted to one decimal for the group name.
			double altiGround = plane.altiMilli()/1000D;
			String name = "WALLS at " + axisRealStr + " = " + RvUtil.getStringDistance(altiGround, 1);
			RvGroupStructureNode gsNode = RvGroupStructureNode.createGroup(RvAppState.getCurrent(), name, parentGsNode, true, true, new Date());
			List<RvDetectionJob> jobsToPerformThisLevel = createHorizontalPlanes(Arrays.asList(plane), axis, gsNode, step, searchHalfThickness, 
					bRestrictedToPivot, bCreateTextures, bTrustPivot, bWithHoles, tinySurfaceThreshold, bVerbose, rootResultPath);
			if(!RvUtil.isNullOrEmpty(jobsToPerformThisLevel)) {
				jobsToPerform.addAll(jobsToPerformThisLevel);
			}
		}
		
		RvTask task = createDetectionTask("Détection des murs du GC suivant l'axe " + axisRealStr, jobsToPerform, progressBar, parentGsNode);
		task.execute();
		
		return true;
	}

	/**
	 * Associe chaque plan détecté au niveau de sol le plus proche situé en dessous (avec une tolérance de 200 mm).
	 * Les plans sans niveau associé sont rangés sous l'index -1.
	 */
	private static Map<Integer, List<HorizontalPlaneInfo>> associatePlanesWithSiteStructure(
			@NotNull List<HorizontalPlaneInfo> groundLevels, @NotNull List<HorizontalPlaneInfo> planeInfosDetectedFromOctree) {
		// The tolerance moves each ground level 200 mm down, so a floor detected slightly under
		// its key plan still belongs to it.
		int underTheGroundMilliThreshold = 200;
		Map<Integer, List<HorizontalPlaneInfo>> mapPlanesPerLevel = new HashMap<Integer, List<HorizontalPlaneInfo>>();
		int nbLevels = groundLevels.size();
		if(!RvUtil.isNullOrEmpty(planeInfosDetectedFromOctree)) {
			// Each plane goes to the level with the smallest strictly positive offset above the
			// lowered ground. For example, with levels at 0 and 3000 mm, a plane at 2900 gives
			// offsets 3100 and 100 and goes to level 1. A plane at -200 gives an offset of 0,
			// which is not positive, so it falls to -1.
			for(HorizontalPlaneInfo planeInfo : planeInfosDetectedFromOctree) {
				int altiMilli = planeInfo.altiMilli();
				int levelIndex = -1;
				int offsetMin = Integer.MAX_VALUE;
				for(int i=0; i<nbLevels; i++) {
					HorizontalPlaneInfo groundLevel = groundLevels.get(i);
					int groundAltiMilli = groundLevel.altiMilli();
					int underTheGroundAltiMilli = groundAltiMilli - underTheGroundMilliThreshold;
					int offset = altiMilli - underTheGroundAltiMilli;
					if(offset > 0 && offset < offsetMin) {
						offsetMin = offset;
						levelIndex = i;
					}
				}
				List<HorizontalPlaneInfo> lst = mapPlanesPerLevel.get(levelIndex);
				if(lst==null) {
					lst = new ArrayList<RvAltitudeHistogram.HorizontalPlaneInfo>();
					mapPlanesPerLevel.put(levelIndex, lst);
				}
				lst.add(planeInfo);
			}
			return mapPlanesPerLevel;
		}
		return mapPlanesPerLevel;
	}
	
	/**
	 * Builds one detection job per plane, each under a sub-group named after the plane's type
	 * prefix and altitude. Returns null when the main acquisition is not indexed by an octree.
	 */
	private static List<RvDetectionJob> createHorizontalPlanes(@NotNull List<HorizontalPlaneInfo> planes, 
			@NotNull Vector3 imposedNormal, @NotNull RvGroupStructureNode gsNode,
			double altitudeStep, double searchHalfThickness, boolean bRestrictedToPivot, boolean bCreateTextures, 
			boolean bTrustPivot, boolean bWithHoles, double tinySurfaceThreshold, boolean bVerbose, Path rootResultPath) {
		RvProject project = gsNode.getRelatedProject();
		RvSpatialIndexingHelper sih = project.getSpatialIndexingHelper(project.getMainAcquisitionKey());
		if(!(sih instanceof RvOctreeSpatialIndexingHelper)) {
			return null;
		}
		RvOctreeSpatialIndexingHelper helper = (RvOctreeSpatialIndexingHelper) sih;
		List<RvDetectionJob> jobsToPerform = new ArrayList<RvDetectionJob>();
		// Middle height of the cloud, the same for every plane.
		double midY = helper.getOctree().getOctreeBoundingBox(true).center().y;
		for(HorizontalPlaneInfo plane : planes) {
			double altiGround = plane.altiMilli()/1000D;
			String name = RvAltitudeHistogram.getPrefixWithTypeInfo(plane.type()) + " at " + RvUtil.getStringDistance(altiGround, 1);
			RvGroupStructureNode altiGsNode = RvGroupStructureNode.createGroup(RvAppState.getCurrent(), name, gsNode, true, true, new Date());
			
			// Plane types 1 and 2 get two shades of gray, and every other type gets a lighter
			// gray. The colour is applied to the sub-group's item group.
			Color col = plane.type() == 1 ? Color.LIGHT_GRAY 
					: plane.type() == 2 ? Color.GRAY : new Color(225, 225, 225);
			if(col!=null) {
				altiGsNode.getItemGroup().setColor(col, true, false);
			}
			RvBoundingBox2D boundsUV = plane.boundsUV();
			// The bounds hold X and Z whatever the axis, and the altitude is measured along the
			// imposed normal, so it goes on that coordinate. A wall (normal X or Z) has no height in
			// the bounds: its pivot takes the middle height of the cloud.
			Point3d searchPivot = imposedNormal.xd() != 0 ? new Point3d(altiGround, midY, boundsUV.center().y)
					: imposedNormal.zd() != 0 ? new Point3d(boundsUV.center().x, midY, altiGround)
					: new Point3d(boundsUV.center().x, altiGround, boundsUV.center().y);
			RvDetectionJob job = createHorizontalPlaneDetectionJob(searchPivot, imposedNormal, altiGsNode, 
					searchHalfThickness, bRestrictedToPivot, bCreateTextures, bTrustPivot, bWithHoles, tinySurfaceThreshold, bVerbose);
			// Each job writes its results to a sub-folder of the run folder named like its group.
			// Planes with the same prefix and the same altitude rounded to one decimal therefore
			// share a folder.
			job.algoResultDirectory = rootResultPath.resolve(name);
			jobsToPerform.add(job);
		}
		return jobsToPerform;
	}
	


	/**
	 * Encodes the options as one comma-separated key:value string. For example:
	 * "trustpivot:1,restrictedToPivot:0,createTextures:1,searchHalfThickness:0.05,surfaceThreshold:1.0,withHoles,verbose,imposedNormal:0.0
	 * 1.0 0.0". withHoles and verbose are bare flags that appear only when set. imposedNormal is
	 * always last and has no trailing comma.
	 */
	private static RvDetectionJob createHorizontalPlaneDetectionJob(@NotNull Point3d searchPivot, 
			@NotNull Vector3 imposedNormal, @NotNull RvGroupStructureNode gsNode,
			double searchHalfThickness, boolean bRestrictedToPivot, boolean bCreateTextures, 
			boolean bTrustPivot, boolean bWithHoles, double surfaceThreshold, boolean bVerbose) {
		RvProject project = gsNode.getRelatedProject();
		RvSpatialIndexingHelper sih = project.getSpatialIndexingHelper(project.getMainAcquisitionKey());
		if(!(sih instanceof RvOctreeSpatialIndexingHelper)) {
			return null;
		}
		RvOctreeSpatialIndexingHelper helper = (RvOctreeSpatialIndexingHelper) sih;
		String detectionParams = "trustpivot:" + 			(bTrustPivot ? "1" : "0") + ",";
		detectionParams        = detectionParams + "restrictedToPivot:" + 		(bRestrictedToPivot ? "1" : "0") + ",";
		detectionParams        = detectionParams + "createTextures:" + 			(bCreateTextures ? "1" : "0") + ",";
		detectionParams        = detectionParams + "searchHalfThickness:" + 	searchHalfThickness + ",";
		detectionParams        = detectionParams + "surfaceThreshold:" + 		surfaceThreshold + ",";
		
		if(bWithHoles) {
			detectionParams    =   detectionParams + "withHoles,"; 
		}
		if(bVerbose) {
			detectionParams    = detectionParams + "verbose,";
		}
		String imposedNormalStr = 								"imposedNormal:" + imposedNormal.xd() + " " + imposedNormal.yd() + " " + imposedNormal.zd();
		detectionParams        = detectionParams + imposedNormalStr;
		Path rootResultPath = null;
		// The job is given no result directory here, and callers that need one set
		// algoResultDirectory afterwards.
		RvDetectionJob job = RvDetectionFactory.createJob(2, "[noname]", null, 
				searchPivot, project, detectionParams, null, null, gsNode, rootResultPath, null, "", 
				0, 0);
		return job;
	}


	/**
	 * Creates, for each plane with valid bounds, a thin box around it and adds it to the group.
	 * When bCreateClippings is set, a clipping built from the box is added instead of the box
	 * itself. Planes whose box cannot be built are skipped.
	 */
	private static void createBasicPlaneItems(@NotNull List<HorizontalPlaneInfo> planes, @NotNull RvGroupStructureNode gsNode,
			double altitudeStep, boolean bCreateClippings) {
		RvProject project = gsNode.getRelatedProject();
		RvSpatialIndexingHelper sih = project.getSpatialIndexingHelper(project.getMainAcquisitionKey());
		if(!(sih instanceof RvOctreeSpatialIndexingHelper)) {
			return;
		}
		RvOctreeSpatialIndexingHelper helper = (RvOctreeSpatialIndexingHelper) sih;
		for(HorizontalPlaneInfo plane : planes) {
			double altiGround = plane.altiMilli()/1000D;
			String name = RvAltitudeHistogram.getPrefixWithTypeInfo(plane.type()) + " at " + RvUtil.getStringDistance(altiGround, 1);
			RvDEItem box = getEmbeddingBox(project, plane, name, altitudeStep);
			if(box==null) {
				continue;
			}
			RvDEItem itemClip = bCreateClippings ? RvClippingItem.createClipping(box, false, RvClippingManager.ClippingState.NONE) : box;
			itemClip.introduceToDE(gsNode.getItemGroup(), null, false, false, false, true);
		}
	}	
	
	/**
	 * Builds an altitude histogram of the octree along the axis and extracts the planes from it.
	 * It returns null, never an empty list, when there is no octree index, no valid bounds, no
	 * histogram, or no plane found.
	 */
	private static List<HorizontalPlaneInfo> detectHorizontalPlanes(@NotNull RvProject project, @NotNull Vector3 axis, boolean bQualifyHorizontalType, double altitudeStep, 
			int halfIntegralRange, double voxelApproxSize, double levelSurfaceThreshold, Path saveAlgoResultPath) {
		RvSpatialIndexingHelper sih = project.getSpatialIndexingHelper(project.getMainAcquisitionKey());
		if(!(sih instanceof RvOctreeSpatialIndexingHelper)) {
			return null;
		}
		RvOctreeSpatialIndexingHelper octreeSIH = (RvOctreeSpatialIndexingHelper) sih;
		RvPointCloudOctree octree = octreeSIH.getOctree();
		if(octree==null) {
			return null;
		}
		RvBoundingBox octreeBB = octree.getOctreeBoundingBox(true);
		if(!RvBoundingBox.isValid(octreeBB)) {
			return null;
		}

		// The integration window always has an odd width centred on a bin. For example, a
		// halfIntegralRange of 2 gives 5 bins.
		int integralRange = 2 * halfIntegralRange + 1;
		RvAltitudeHistogram altiHisto = new RvAltitudeHistogram(octree, axis, bQualifyHorizontalType, altitudeStep, 
				integralRange, voxelApproxSize, levelSurfaceThreshold, saveAlgoResultPath);
		if(altiHisto.getHistogram()==null) {
			return null;
		}
		List<HorizontalPlaneInfo> planesFound = altiHisto.identifyAndClassifyHorizontalPlanes();
		if(RvUtil.isNullOrEmpty(planesFound)) {
			return null;
		}
		
		return planesFound;
	}
	
	/** 
	 * Retourne les niveaux de sol (dans le repère des données) selon la structure de site (c'est à dire les keyplans).
	 * Les niveaux sont ordonnés par altitude croissante
	 * @param siteStructure
	 * @return null si deux keyplans ont la même altitude
	 */
	private static List<HorizontalPlaneInfo> getGroundLevels(@NotNull RvSiteStructure siteStructure) {
		List<HorizontalPlaneInfo> levelGroundAltiMilliList = new ArrayList<HorizontalPlaneInfo>();
		RvMutable.Boolean bFoundPb = new RvMutable.Boolean(false);
		Predicate<RvSiteStructureNode> whatToDo = (ssnode) -> {
			// Once a duplicate has been seen, every later node is answered with false and the
			// result is discarded anyway.
			if(bFoundPb.get()) {
				return false;
			}
			if(ssnode.typeEnum()==RvSiteStructureNode.TypeNodeSS.KEYPLAN) {
				int levelGroundAltiMilli = (int) (1000 * ssnode.getDefaultAltitudeInDataSystem());
				for(HorizontalPlaneInfo plane : levelGroundAltiMilliList) {
					if(plane.altiMilli() == levelGroundAltiMilli) {
						bFoundPb.set(true);
						return false;
					}
				}
				// Sorted insertion: the new level goes before the first higher altitude, or at the
				// end. For example, inserting 1500 into [0, 3000] gives [0, 1500, 3000].
				HorizontalPlaneInfo plane = new HorizontalPlaneInfo(ssnode.name(), (byte) 1, levelGroundAltiMilli, 0, 0, 0, null);
				int index=-1;
				for(int i=0; i<levelGroundAltiMilliList.size(); i++) {
					if(levelGroundAltiMilli < levelGroundAltiMilliList.get(i).altiMilli()) {
						index=i;
						break;
					}
				}
				if(index!=-1) {
					levelGroundAltiMilliList.add(index, plane);
				}
				else {
					levelGroundAltiMilliList.add(plane);
				}
			}
			return true;
		};
		siteStructure.getRoot().forAllNodesRecursiveIncludingMe(whatToDo);
		if(bFoundPb.get()) {
			return null;
		}
		return levelGroundAltiMilliList;
	}

	/**
	 * Builds a box spanning the plane's bounds in X and Z and centred on its altitude in Y. For
	 * example, altiMilli 3000 with a thickness of 0.1 spans Y from 2.95 to 3.05. Returns null for
	 * invalid bounds.
	 */
	private static RvGenericBoxItem getEmbeddingBox(@NotNull RvProject project, @NotNull HorizontalPlaneInfo planeInfo, 
			String name, double thickness) {
		RvBoundingBox2D  bbuv = planeInfo.boundsUV();
		if(!RvBoundingBox2D.isValid(bbuv)) {
			return null;
		}
		double alti = planeInfo.altiMilli()/1000D;
		RvGenericBoxItem box = new RvGenericBoxItem(null, project);
		RvBoundingBox bb = new RvBoundingBox();
		bb.add(new Point3d(bbuv.min().x, alti - 0.5*thickness, bbuv.min().y));
		bb.add(new Point3d(bbuv.max().x, alti + 0.5*thickness, bbuv.max().y));
		box.set_DUM(bb);
		box.doneCreating_DUM();
		box.setName(name, false);
		return box;
	}

	public static RvSegmentationItem copyAndCreateFromAndAddToDEAndSelect(@NotNull RvDEItem itemSource) {
		RvDE relatedDE = itemSource.getRelatedDE();
		// A locked or missing active group falls back to the default group. The method gives up
		// only when no group exists at all.
		RvDEItemGroup grp = relatedDE.getActiveGroup(true);
		if((grp==null) || grp.isLocked()) {
			grp = relatedDE.getDefaultGroup();
		}
		if(grp==null) {
			return null;
		}
		// The segmentation is built on a hidden clone named with the " Reference2" suffix rather
		// than on the source item. The source is then hidden and the new item selected, so only
		// the segmentation stays visible.
		RvDEItem itemRefClone = RvDE.copyItem(itemSource, itemSource.name() + " Reference2");
		itemRefClone.setDrawnAll(false,  false);
		String name = itemSource.getName() + " Segmentation";
		RvSegmentationItem itemNew = createFromAndAddToDE(itemRefClone, name, grp);
		itemSource.setDrawnAll(false, true);
		RvSelectionManager.getCurrent().selectElement(itemNew);
		return itemNew;
	}
	
	/**
	 * The item is named and finalised, and its shape marked obsolete, before it is introduced into
	 * the group, so it enters the DE already complete. The two debug lines log both bounding boxes
	 * for comparison.
	 */
	public static RvSegmentationItem createFromAndAddToDE(@NotNull RvDEItem itemSource, String name, @NotNull RvDEItemGroup grp) {
		RvSegmentationItem newItem = new RvSegmentationItem(RvAppState.getCurrent(), itemSource);
		newItem.name(name, false);
		newItem.doneCreating_DUM();
		newItem.makeShapeObsolete();
		newItem.introduceToDE(grp, null, true, false, false, true);
		Rvlog.logger.debug("Reference item BB \t= " + itemSource.getBoundingBox() );
		Rvlog.logger.debug("New item BB \t\t= " + newItem.getBoundingBox() );
		return newItem;
	}
	
	
	/**
	 * Projects every point of the octree onto an X/Z grid, keeps the cells that hold enough
	 * points, groups them into distinct forms, and saves the result as a PNG. It does nothing when
	 * there is no octree index or no valid bounds.
	 */
	public static void POC_Carottage(@NotNull RvProject project) {
		RvSpatialIndexingHelper sih = project.getSpatialIndexingHelper(project.getMainAcquisitionKey());
		if(!(sih instanceof RvOctreeSpatialIndexingHelper)) {
			return;
		}
		RvOctreeSpatialIndexingHelper octreeSIH = (RvOctreeSpatialIndexingHelper) sih;
		RvPointCloudOctree octree = octreeSIH.getOctree();
		if(octree==null) {
			return;
		}
		RvBoundingBox octreeBB = octree.getOctreeBoundingBox(true);
		if(!RvBoundingBox.isValid(octreeBB)) {
			return;
		}
		Point3d minBB = octreeBB.min();
		double slabSize = RvAlgoSettings.searchSlabSize; // epaisseur typique de la tranche sur laquelle on travaille
		double voxelApproxSize = slabSize / 3D;
		double width = octreeBB.lengthX();
		double height = octreeBB.lengthZ();
		double cellSize = voxelApproxSize;
		// Three extra cells, with the origin moved one cell below the minimum, keep border points
		// inside the grid. For example, 10 m with 0.125 m cells gives 80 + 3 = 83 cells.
		int nbCellsX = (int) Math.ceil(width/cellSize) + 3;
		int nbCellsY = (int) Math.ceil(height/cellSize) + 3;
		RvGrid2D grid = new RvGrid2D(new Point2d(minBB.x - cellSize, minBB.z - cellSize), 
				nbCellsX, nbCellsY, cellSize, false);
		RvGenericBoxItem embeddingBox = RvGenericBoxItem.createBox(octreeBB, project);
		List<RegionContainer> insideVols = new ArrayList<RegionContainer>();
		insideVols.add(new ClippingContainer(embeddingBox)); // volume d'isolation
		List<RegionContainer> outsideVols = null; // volume d'exclusion
		Consumer<IRvSpatialIndexingRecord> actionOnRetainedPoint = (rec) -> {
			// Only X and Z are kept, so the vertical coordinate is projected out.
			grid.addPoint(rec.getXD(), rec.getZD(), -1, 0);
		};
		Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedNodes = new HashMap<RvPointCloudOctreeNode, RvPointCloudOctreeNode>();
	
		RvPointSearchParameters pointSearchParams = new RvPointSearchParameters()
				.setDestinationProject(sih.getProject())
				.setIsolationVolumes(insideVols)
				.setExclusionVolumes(outsideVols)
				.setConditionOnMask(null)
				.setGranularity(1)
				.setTask(null, 0)
				.setMapper(IRvSpatialIndexingRecord.Default::new)
				.setLoadNodeMap(temporarilyLoadedNodes);

		// The search loads octree nodes as needed and records them in the map, so they can be
		// unloaded right after the traversal.
		sih.forEachVoxelPoint(actionOnRetainedPoint, pointSearchParams, false, false, null, voxelApproxSize, 0, false);
	
		if(temporarilyLoadedNodes != null) {
			RvPointCloudOctreeNode.unloadNodes(temporarilyLoadedNodes);
		}
		// Les cellules contiennent maintenant leur population de points
		int nbPointsMinPerCell = (int) (8D/voxelApproxSize); // nombre minimal de points pour considérer qu'une cellule est dense
		int nbCellsMinPerForm = (int) (12D/voxelApproxSize); // nombre minimal de cellules pour retenir une forme
		List<RvCell2D> unconsistantCells = new ArrayList<RvCell2D>(); // cellules ayant trop peu de points
		grid.forAllCells((cell) -> {
			List<Integer> pointIndices = cell.getPoints();
			if(RvUtil.isNullOrEmpty(pointIndices) || (pointIndices.size()<nbPointsMinPerCell)) {
				unconsistantCells.add(cell);
			}
			else {
				RvDebug.doNothing();
			}
		});
		// Sparse cells are removed before forms are identified, so they cannot join two dense
		// regions. Forms with too few cells are then pruned.
		grid.removeCells(unconsistantCells);
		grid.identifyDistinctForms();
		grid.pruneDistinctForms(nbCellsMinPerForm); 
		Path algoResultPath = Paths.get(project.getDEDirectory(), "TEST CAROTTAGE");
		RvUtilFile.ensureFolderExists(algoResultPath);
		// The name records the settings used. For example, the values above give
		// "carottage_125mm_64pts_96cells.png".
		String fileName = "carottage_" + ((int) (voxelApproxSize*1000D)) + "mm_" + nbPointsMinPerCell + "pts_" + nbCellsMinPerForm + "cells";
		Path resultPath = algoResultPath.resolve(fileName + ImageFileExt.PNG.getDotExt());
		grid.saveTopologyImage(resultPath.toString(), 50);
	}
}

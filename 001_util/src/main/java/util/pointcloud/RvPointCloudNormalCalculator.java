/*
 * Fits a local surface normal and barycenter to a point-cloud neighbourhood and returns them in an
 * instance of this class, whose public fields carry the result. Neighbours are gathered in one of
 * two ways: a sphere search through the spatial index, or voxel region growth around the pivot.
 * They are then passed to the list-based getLocalNormal, which can repeatedly drop the
 * worst-fitting points and refit. The sphere and region-growth paths then turn the normal to face
 * a scanner station's locator. getBestFitPlane instead rejects fits scoring above a threshold and
 * turns the normal toward a caller direction, wrapping it as the vertical axis of a cartesian
 * system.
 */
package util.pointcloud;

import algo.gen.RvAlgo;
import algo.segmentation.IRvVoxel;
import algo.segmentation.RvVoxelGrid;
import algo.segmentation.RvVoxelRegionGrowthResult;

import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;

import demolition.ClippingContainer;
import demolition.RvClippingManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import object.obj3d.volumes.RvSphereItem;

import octree.RvPointCloudOctreeNode;

import pov.RvLocator;

import rv3D.NotNull;

import settings.RvAlgoSettings;

import tuples.Point3;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.gen.RvHistogram;
import util.gen.RvUtil;
import util.gen.RvUtilStatistics;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvPointSearchParameters;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;

import lorranix.RegionContainer;

public class RvPointCloudNormalCalculator
{
	/**
	 * Fit-score limits, checked by score < threshold or score > threshold, so a lower score is a
	 * better fit; ANY accepts every score up to 1.0.
	 */
	public static final double NORMAL_SCORE_THRESHOLD_SUPER_HIGH_QUALITY = 0.000001;	// 10^-6
	public static final double NORMAL_SCORE_THRESHOLD_HIGH_QUALITY = 0.00001;	// 10^-5
	public static final double NORMAL_SCORE_THRESHOLD_MEDIUM_QUALITY = 0.0001;	// 10^-4
	public static final double NORMAL_SCORE_THRESHOLD_POOR_QUALITY = 0.01;	// 10^-2
	public static final double NORMAL_SCORE_THRESHOLD_ANY = 1.0;

	public static final double neighborRadius10cm = 0.1;
	
	/**
	 * Mean of the points still active after pruning, not of the whole neighbour list.
	 */
	public Point3d barycenter = null;
	/**
	 * Set true only by the list-based getLocalNormal once a fit has run.
	 */
	public boolean status = false;
	public Vector3d normal = null;
	public double score = Double.POSITIVE_INFINITY;
	public boolean seemsToBeFlat = false;
	/**
	 * Set true only by the region-growth overload, and only when the pivot's locator was found and
	 * used to orient the normal.
	 */
	public boolean trustOrientation = false;
	
	@Override
	public String toString() {
		// Reports "NULL" whenever either field is missing, for example on an empty result from a
		// too-small neighbour list.
		if ( barycenter == null || normal == null )
			return "NULL";
		else {
			return "n = (" + normal.x + " " + normal.y + " " + normal.z + "); " +
					"barycenter = (" + barycenter.x + " " + barycenter.y + " " + barycenter.z + "); " +
					"score = " + score;
		}
	}
	
	/**
	 * Never returns null: when there are too few neighbours it returns a default instance with
	 * status false and a null normal. Callers test the normal field to tell failure from success.
	 */
	public static RvPointCloudNormalCalculator getLocalNormal(List<?> neighbors, int nbNeighborsMinRequired, boolean bOptimize) {
		
		RvPointCloudNormalCalculator result = new RvPointCloudNormalCalculator();
		
		if ( neighbors==null || neighbors.isEmpty() || neighbors.size()<nbNeighborsMinRequired)
			return result;
		
        Vector3d bestN = new Vector3d(0, 0, 0);
        double[] bestNormal = new double[3];
        double[] barycenter = new double[4];
        
        // Flag per neighbour, where 1 means the point takes part in the next fit; RvHistogram, the
        // mean and the fit all read these flags.
        short[] pointsActifs = new short[neighbors.size()];
        for ( int i=0; i<neighbors.size(); i++ )
        	pointsActifs[i] = 1;
        
        double[] pointsScores = new double[neighbors.size()];
        double score = Double.POSITIVE_INFINITY;
        boolean bDone = false;
        int currNbActifs = pointsActifs.length;
        
        while ( ! bDone )
        {
        		// Fills bestNormal, barycenter and a per-point residual in pointsScores, and
        		// returns the overall score.
        		score = RvAlgo.getNormalBestFit(neighbors, pointsActifs, pointsScores, bestNormal, barycenter);
	        	
        		// One pass only when not optimizing, or as soon as the fit beats 1e-6.
        		if ( ! bOptimize || score < NORMAL_SCORE_THRESHOLD_SUPER_HIGH_QUALITY )
        			bDone = true;
        		else {
        	    		double percentKeep = 0.5;
	        		int histoSize = 100;
	        		
	        		// Builds a 100-bin histogram of the scores of the currently active points
	        		// only.
	        		RvHistogram histoScoreMgr = new RvHistogram(pointsScores, pointsActifs, histoSize);
	        		double scoreMin = histoScoreMgr.getHistoXMin();
	        		int[] histoScore = histoScoreMgr.getHistogram();
	        		long nbVals = histoScoreMgr.getHistoNbRecords();
	        		double step = histoScoreMgr.getHistoStep();
	        		
	        		int ctr = 0;
	        		double scoreCut = 0, scoreCutMaxInterval = 0;
		    		// Adds up bin counts until more than half the values are covered. Example:
		    		// nbVals 100, bins 40 then 30 gives ctr 40 then 70, so it breaks at i=1 and
		    		// scoreCutMaxInterval = scoreMin + 2*step.
		    		for ( int i=0; i<histoScore.length-1; i++ ) {
		    			scoreCut = scoreMin + i*step;
		    			scoreCutMaxInterval = scoreMin + (i+1)*step;
		    			ctr += histoScore[i];
		    			if ( ctr > percentKeep*nbVals )
		    				break;
		    		}
		    		
		    		int nbNewActifs = 0;
		    		// Caps survivors at half the current active count, for example 100 becomes 50.
		    		// Points below the cut are kept in list order until the cap is hit, and later
		    		// ones are deactivated.
		    		int nbNewActifsMaxAllowed = (int) (currNbActifs * percentKeep);
		    		
		    		for ( int i=0; i<pointsScores.length; i++ )
		    			if ( pointsActifs[i] == 1 ) {
		    				if ( pointsScores[i] >= scoreCutMaxInterval )
		    					pointsActifs[i] = 0;
		    				else if ( nbNewActifs < nbNewActifsMaxAllowed )
		    					nbNewActifs++; 
		    				else
		    					pointsActifs[i] = 0;
		    			}
		    		// Stops once pruning would leave fewer than the required minimum. The normal
		    		// and score kept are those from the last fit.
		    		if ( nbNewActifs < nbNeighborsMinRequired )
		    			bDone = true;
		    		else
		    			currNbActifs = nbNewActifs;
        		}
        }
        
		// Copies the raw fit result into a Vector3d and scales it to unit length.
		bestN.set(bestNormal);
		bestN.normalize();
		double[] meanPoint = new double[3];
		// Averages only the neighbours whose flag is still 1.
		RvUtilStatistics.getMeanValue(neighbors,pointsActifs, meanPoint);
		
    result.barycenter = new Point3d(meanPoint[0], meanPoint[1], meanPoint[2]);
    result.status = true;
    result.normal = bestN;
    result.score = score;
    
    pointsScores = null;
    pointsActifs = null;
    bestNormal = null;
		
		return result;
	}

	public static RvPointCloudNormalCalculator getLocalNormal(Point3 pivot, RvProject pivotRefProject, double neighborRadius,
			RvSpatialIndexingHelper spatialIndexingHelper, int searchPointsNbAncestorsFromLeaf,
			List<RegionContainer>outsideTheseVolumes,
			Predicate<IRvSpatialIndexingRecord> conditionOnMask,
			boolean bAdjustToCanonicalAxis,
			boolean bOptimizeNormal
		)
	{
		// Build local "embedding sphere"
		////////////////////////////////////
		
		RvSphereItem embeddingSphere = new RvSphereItem( null, pivotRefProject );
		embeddingSphere.setRadius_DUM( neighborRadius, false );
		embeddingSphere.setCenter( pivot, pivotRefProject, false );
		embeddingSphere.calculateInnerFields();
		
		// Init point search object
		//////////////////////////

		Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes = null;
		// The sphere is the only isolation volume, so the search returns only points inside the
		// sphere; the caller's volumes are passed as exclusions.
		List<RegionContainer> insideTheseVolumes = new ArrayList<>();
		insideTheseVolumes.add( new ClippingContainer(embeddingSphere) );

		RvPointSearchParameters pointSearchParams = new RvPointSearchParameters()
				.setDestinationProject(pivotRefProject)
				.setIsolationVolumes( insideTheseVolumes )
				.setExclusionVolumes( outsideTheseVolumes )
				.setConditionOnMask( conditionOnMask )
				.setGranularity ( 1 )
				.setTask(null, 0)
				.setMapper(IRvSpatialIndexingRecord.Default::new)
				.setLoadNodeMap(temporarilyLoadedOctreeNodes)
				;

		// Compute seed points
		//////////////////////

		List<IRvSpatialIndexingRecord> seedNormalPointsInRefProject = spatialIndexingHelper.getLeafNodePoints(
				pointSearchParams,
				searchPointsNbAncestorsFromLeaf
			);

		// No points in the sphere means no normal, and null is returned, unlike the list overload.
		if ( RvUtil.isNullOrEmpty(seedNormalPointsInRefProject) )
			return null;
		
		// Find station the point is visible from

		Point3d visibleFromHereInRefProject = null;
		// Takes the station of the first seed point whose id maps to a locator; later seeds are
		// not checked.
		if ( pivotRefProject != null && visibleFromHereInRefProject == null )
		{
			RvSiteStructure siteStructure = pivotRefProject.getRelatedSiteStructure();
			if ( siteStructure != null ) {
				for ( IRvSpatialIndexingRecord seedPointInRefProject : seedNormalPointsInRefProject) {
					RvLocator locator = siteStructure.getLocatorById( seedPointInRefProject.getId() );
					if ( locator != null ) {
						visibleFromHereInRefProject = locator.getCenter();
						break;
					}
				}
			}
		}

		// Calculate normal
		///////////////////

		// Criteria for minimum number of points used to calculate normals
		int nbPtsMinAllowed = Math.max(RvAlgoSettings.nbPtsMinNeededForNormalCalculation, (int) ( RvAlgoSettings.normalCalculationPointsMinRatio * seedNormalPointsInRefProject.size() ) );
		RvPointCloudNormalCalculator calculatorInRefProject = RvPointCloudNormalCalculator.getLocalNormal( seedNormalPointsInRefProject,nbPtsMinAllowed, bOptimizeNormal );

		if ( calculatorInRefProject != null )
		{
			// The list overload signals too few points with a null normal, which becomes null
			// here.
			if ( calculatorInRefProject.normal != null )
			{
				// Snaps the normal in place to a canonical axis when its cosine with that axis
				// passes the configured threshold.
				if ( bAdjustToCanonicalAxis )
					RvUtilGeom.magnetizeNormal( calculatorInRefProject.normal, RvAlgoSettings.magnetAngularThresholdCos );

				// Negates the normal when its dot product with vecteur(station, pivot) is
				// positive. This is the same rule the region-growth overload applies to its
				// fromStationToPivot vector.
				if ( visibleFromHereInRefProject != null ) {
					Vector3d towards = RvUtilGeom.vecteur(visibleFromHereInRefProject, pivot);
					if ( RvUtilGeom.produitScalaire(calculatorInRefProject.normal, towards) > 0 )
						calculatorInRefProject.normal.negate();
				}
				return calculatorInRefProject;
			}
			else
				return null;
		}
		return null;
	}

	/**
	 * Grows a region over the caller's pointSet around the pivot and fits without pruning or
	 * orientation; it logs an error and returns null when growth yields fewer points than the
	 * configured minimum.
	 */
	public static RvPointCloudNormalCalculator calculateLocalNormalUsingRegionGrowth(@NotNull Point3d pivot, RvProject project, double voxelSize, List<IRvSpatialIndexingRecord> pointSet)
	{
		int nbPtsNeeded = RvAlgoSettings.nbPtsMinNeededForNormalCalculation;
		List<IRvSpatialIndexingRecord> neighbors = RvVoxelGrid.getNeighborsUsingRegionGrowth(pivot, project,100,voxelSize, pointSet, nbPtsNeeded);
		
		if ( neighbors == null || neighbors.size() < nbPtsNeeded ) {
			Rvlog.logger.error("No significant neighbors found!");
			return null;
		}
		
		RvPointCloudNormalCalculator normalCalculator = getLocalNormal(neighbors,nbPtsNeeded, false);
		
		return normalCalculator;
	}

	public static RvPointCloudNormalCalculator calculateLocalNormalUsingRegionGrowth(@NotNull RvSpatialIndexingHelper sih, @NotNull Point3d searchPivot, int pivotLocId, double searchRadiusForNormal, int nbPtsMinForNormal, double voxelSize)
	{ 
		int nbBins = 100;
		// Range for snapping the pivot to the nearest occupied voxel, set to 30 voxel widths.
		double neighborRangeAdaptive = 30 * voxelSize;									// Search range for the closest non-empty pivot cell
		RvProject project = sih.getProject();
		RvSiteStructure siteStructure = project != null ? project.getRelatedSiteStructure() : null;
		
		// Collects the octree nodes the search loads, so they can be released right after.
		Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes = new HashMap<>();
		List<IRvSpatialIndexingRecord> neighbors = sih.getNeighborPoints(
				searchPivot, project, searchRadiusForNormal,
				null, null,
				RvClippingManager.getMaskPredicate(false, 0),
				IRvSpatialIndexingRecord.Coord3D::new, 
				0, temporarilyLoadedOctreeNodes, 1);
		
		// Releases the loaded nodes once the neighbour list is built, before the early return
		// below.
		RvPointCloudOctreeNode.unloadNodes(temporarilyLoadedOctreeNodes); 

		if ( RvUtil.isNullOrEmpty(neighbors) || neighbors.size() < nbPtsMinForNormal ) {
			Rvlog.logger.debug("..... not enough neighbors (" + ((neighbors != null) ? neighbors.size() : 0) + ")");
			return null;
		}
		
		// The grid has 100 bins at voxelSize and must be compiled before it can be queried for
		// cells.
		RvVoxelGrid griddedLocalPointCloud = new RvVoxelGrid(nbBins,voxelSize,neighbors, project);
		griddedLocalPointCloud.compile();

		IRvVoxel pivotCellInDestProject = griddedLocalPointCloud.getClosestNonEmptyCell(searchPivot, neighborRangeAdaptive);

		if ( pivotCellInDestProject == null ) {
			Rvlog.logger.debug("No pivot cell found!");
			return null;
		}
		
		RvVoxelRegionGrowthResult regionGrowthResult = new RvVoxelRegionGrowthResult(griddedLocalPointCloud, pivotCellInDestProject);
		
		// Grows from the pivot's cell, using nbPtsMinForNormal for both count arguments.
		List<IRvSpatialIndexingRecord> neighborsRetained = regionGrowthResult.startGrowingAndGetNeighbors(nbPtsMinForNormal,nbPtsMinForNormal);
		
		if ( neighborsRetained == null )
			return null;
		
		// Fits without pruning; a null normal means the region held fewer points than
		// nbPtsMinForNormal.
		RvPointCloudNormalCalculator calculator = getLocalNormal(neighborsRetained, nbPtsMinForNormal, false);
		if ( calculator == null || calculator.normal == null )
			return null;
		
		// Orient normal towards the pivot's station
		RvLocator locator = siteStructure != null ? siteStructure.getLocatorById(pivotLocId) : null; 
		if ( locator != null ) {
			Vector3d fromStationToPivot = RvUtilGeom.vecteur(locator.position(), searchPivot);
			if ( RvUtilGeom.produitScalaire(calculator.normal, fromStationToPivot) > 0 )
				calculator.normal.negate();
			// Set only here, after the normal has been turned to face the station given by
			// pivotLocId.
			calculator.trustOrientation = true;
		}

		return calculator;
	}

	/**
	 * Shortcut for the sphere search: it uses the helper's own project, two ancestor levels, no
	 * exclusions, the mask predicate and optimization turned on.
	 */
	public static RvPointCloudNormalCalculator getLocalNormal(Point3d pivot, double neighborRadius, RvSpatialIndexingHelper SIH, boolean bMagnetizeToCanonicalAxis) {
		if ( pivot == null || SIH == null )
			return null;
		else
			return getLocalNormal(pivot, SIH.getRelatedProject(), neighborRadius, SIH, 2, null, RvClippingManager.getMaskPredicate(false, 0), bMagnetizeToCanonicalAxis, true);
	}

	public static RvCartesianSystem getBestFitPlane
	(
			Point3d pivot,
			Vector3d pivotTowards,
			RvProject pivotRefProject,
			RvProject destProject,
			double neighborRadius,
			RvSpatialIndexingHelper spatialIndexingHelper, int searchPointsNbAncestorsFromLeaf,
			List<RegionContainer>excludedVolumes,
			Predicate<IRvSpatialIndexingRecord> conditionOnMask,
			boolean bMagnetizeToCanonicalAxis,
			boolean bOptimizeNormal,
			double normalScoreThreshold
	)
	{
		// Get pivot in DEST project (because that's the space we search normal in)
		Point3d pivotInDestProject = RvProjectManager.getPoint( pivot, pivotRefProject, destProject);
		// Both the pivot and the direction are mapped into the destination project, since the
		// neighbour search runs there.
		Vector3d pivotTowardsInDestProject = RvProjectManager.getVector( pivotTowards, pivotRefProject, destProject);
		
		// Calculate normal in DEST project
		RvPointCloudNormalCalculator calculatorInDestProject = RvPointCloudNormalCalculator.getLocalNormal
				(
					pivotInDestProject,
					destProject,
					neighborRadius,
					spatialIndexingHelper, searchPointsNbAncestorsFromLeaf,
					excludedVolumes,
					conditionOnMask,
					bMagnetizeToCanonicalAxis,
					bOptimizeNormal
				);

		if ( calculatorInDestProject == null || calculatorInDestProject.normal == null )
			return null;
		
		// Fits whose score is above the caller's threshold are rejected, for example any score
		// over 1e-4 when the threshold is MEDIUM_QUALITY.
		if ( calculatorInDestProject.score > normalScoreThreshold )
			return null;
		else {
			// Orient vector on pivotTowards
			Vector3d orientedNormalInDestProject = new Vector3d(calculatorInDestProject.normal);
			// Negated when it points away from pivotTowards; with no direction given it is left as
			// computed.
			if ( pivotTowardsInDestProject != null && RvUtilGeom.produitScalaire(orientedNormalInDestProject, pivotTowardsInDestProject) < 0 )
				orientedNormalInDestProject.negate();
			RvCartesianSystem cartesianInDestProject = new RvCartesianSystem();
			cartesianInDestProject.setOrigin( pivotInDestProject );
			// The oriented normal becomes the vertical axis, with the origin at the pivot in
			// destination coordinates.
			cartesianInDestProject.setVerticalAxis( orientedNormalInDestProject, false );
			return cartesianInDestProject;
		}
	}
}

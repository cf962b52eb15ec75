package algo.detection;

import algo.primitives.RvAlgoPolyline;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javafx.util.Pair;

import rv3D.NotNull;

import settings.RvAlgoSettings;

import tuples.Point3;
import tuples.Points;
import tuples.Vectors;

import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.indexation.IRvSpatialIndexingRecord;

public class RvAlgoTubeResult {
	
	private static final int 		c_nbStepsMax						= 50;				// search range around the pivot: half of it on each side
	/**
	 * A candidate extension is accepted only when the absolute cosine is at least this value,
	 * about 0.94, so the axis may turn by at most 20 degrees.
	 */
	private static final double c_obliqueAngularThresholdCos 			= Math.cos(RvUtilGeom.deg2rad(20.0f));; //	holds 20 degree
	private static final boolean c_bSaveSliceResultOnlyIfFoundCircle 	= true;
	
	private RvCartesianSystem localCartesian;
	private double circleSearchCellSize;
	private double stepThickness;
	private double width, height;
	private String name;
	public Pair<Points.Point3d[], Double> getBestTubeSegment() {return bestTubeSegment;}
	private Pair<Points.Point3d[], Double> bestTubeSegment;
	public List<RvCircleSearchElement> getLongestLine() {return longestLine;}
	private List<RvCircleSearchElement> longestLine;
	private Map<Integer, List<RvCircleSearchElement>>               possibilityMgr;
	private Map<Integer, List<RvCircleSearchElement>>               listCentersPerStepMap			; 	// all centers, organized in step
	private Map<Integer, RvCircleSearchManager>                     circleSearchManagersMap			;
	private Map<Integer, Boolean> 									processedFlagsMap				;	// tells whether a slice was processed, since its centers may be NULL in listCentersPerStepMap ; this flag is set to True only when "setCenters" is invoked
	private List<IRvSpatialIndexingRecord> allTheRecords;
	private int indexFirstSliceWithMatter;
	private int indexLastSliceWithMatter ;
	private boolean bPivotCentric;
	private int pivotSliceIndex;
	private Point3 pivot;
	public void setPivotCentric(boolean val) {this.bPivotCentric = val;}
	public RvAlgoTubeResult(		RvCartesianSystem localCart, String sName, double w, double h, double voxelSize, double thickness)
	{
		this.localCartesian 	= localCart;
		this.circleSearchCellSize = voxelSize;
		this.stepThickness 		= thickness;
		this.width 				= w;
		this.height 			= h;
		this.name 				= sName;
		
		this.listCentersPerStepMap 			= new HashMap      <> ();
		this.circleSearchManagersMap 		= new HashMap      <> ();
		this.processedFlagsMap 				= new HashMap      <> ();
		// These sentinels stay in place while no record falls inside the box; hasSomeMatter tests
		// exactly these values.
		this.indexFirstSliceWithMatter 		= Integer.MAX_VALUE;
		this.indexLastSliceWithMatter  		= Integer.MIN_VALUE;
	}

	public RvAlgoTubeResult(RvCartesianSystem localCart, String sName, double w, double h, double voxelSize, double thickness, List<IRvSpatialIndexingRecord> records)
	{
		this(localCart, sName, w, h, voxelSize, thickness);
		this.allTheRecords = records;
		
		double hW 	= 0.5 * width ;
		double hH 	= 0.5 * height;
		int ctr = -1;
		if (records == null) {return;}
		for (IRvSpatialIndexingRecord pt : this.allTheRecords) {
			// ctr counts every record, including the ones clipped below, so the stored index
			// always points into allTheRecords.
			ctr++;
			double xcart = localCartesian.getLocalX(pt.getX(), pt.getY(), pt.getZ());
			// Records outside the width x height box centred on the local Z axis never join a
			// slice or move the first and last slice bounds.
			if (Math.abs(xcart) > hW)           {continue;}
			double ycart = localCartesian.getLocalY(pt.getX(), pt.getY(), pt.getZ());
			if (Math.abs(ycart) > hH)           {continue;}
			
			double zcart				= localCartesian.getLocalZ(pt.getX(), pt.getY(), pt.getZ());
			// The cast truncates toward zero, so slice 0 takes local Z from -thickness to
			// +thickness, while every other slice spans one thickness. With thickness 2: z=1.5 and
			// z=-1.5 both give 0, and z=-2.5 gives -1.
			int sliceIndex                      = (int)(zcart / stepThickness);
			RvCircleSearchManager  csmThisSlice = circleSearchManagersMap.get(sliceIndex) ;
			if (csmThisSlice				    == null) {
				csmThisSlice 					= createCircleSearchManager(sliceIndex);
				circleSearchManagersMap.put(sliceIndex, csmThisSlice);
			}
			// ptsProj and ptsIndices are parallel lists; the entry at the same position in each
			// describes the same record.
			csmThisSlice.ptsProj   	.add(new IRvSpatialIndexingRecord.SimpleCoord2D(xcart, ycart));
			csmThisSlice.ptsIndices	.add(ctr);
			if (sliceIndex < 									indexFirstSliceWithMatter) indexFirstSliceWithMatter  = sliceIndex;
			if (sliceIndex > 									indexLastSliceWithMatter) indexLastSliceWithMatter   = sliceIndex;
		}
	}

private RvCircleSearchManager createCircleSearchManager(int sliceIndex) {
	Points.Point3d    orig 						= this.localCartesian.getOrigin();
	Vectors.Vector3f  toInfinityAndBeyond		= this.localCartesian.axisZ();
	double faceDepth 							= stepThickness;
	// The slice frame sits at sliceIndex * thickness along the local Z axis. This is the slice's
	// nominal start, not its middle.
	double a_littleBitFurtherAway				= (    + sliceIndex           ) * faceDepth ;
	String faceNameFurtherAway 					= (this.name != null ? this.name : "") + "_slice_" + sliceIndex                             	+ "_" + RvUtil.getStringDistance(a_littleBitFurtherAway, 2);
	// The frame is copied so that moving its origin leaves this.localCartesian unchanged.
	RvCartesianSystem cartesianThisFaceFurtherAway 		= new RvCartesianSystem(this.localCartesian);
	Points.Point3d centerThisFaceFurtherAway	= RvUtilGeom.additionne(orig, toInfinityAndBeyond, a_littleBitFurtherAway);
	cartesianThisFaceFurtherAway.setOrigin(centerThisFaceFurtherAway);
	RvCircleSearchManager circleSearchManager 	= new RvCircleSearchManager(faceNameFurtherAway, cartesianThisFaceFurtherAway);
	return circleSearchManager;
}

	public List<IRvSpatialIndexingRecord> getAllCirclePoints(Predicate<RvCircleSearchElement> filterCondition)
	{
		List<IRvSpatialIndexingRecord> pointsToConsider = new ArrayList<>();
		for (Map.Entry<Integer, List<RvCircleSearchElement>> entry : this.listCentersPerStepMap.entrySet()) {
			List<RvCircleSearchElement> listCenters = entry.getValue();
			if (listCenters == null) {continue;}
			for (RvCircleSearchElement elem : listCenters) 
			{
				if (elem == null                                         ) continue;
				if (RvUtil.isNullOrEmpty(elem.pointsIndices)			  ) continue;
				if (filterCondition != null && !filterCondition.test(elem)) continue;
				for (Integer index : elem.pointsIndices) {
					// The indices are positions in allTheRecords, as attached by attachPoints.
					pointsToConsider.add(allTheRecords.get(index));
				}
			}			
		}
		return pointsToConsider;
	}
	
	private void setCenters(int sliceIndex, List<RvCircleSearchElement> centersThisStep) {
		this.listCentersPerStepMap.put(sliceIndex, centersThisStep);
		this.processedFlagsMap    .put(sliceIndex, true);
	}
	private boolean hasSomeMatter() {
		if (this.allTheRecords == null) return false;
		if (this.indexFirstSliceWithMatter == Integer.MAX_VALUE  ||
			this.indexLastSliceWithMatter  == Integer.MIN_VALUE    )  return false;
		return true;
	}

	
	/*
	 * orderedListCentersPerStep: set of all centers per step
	 * obliqueAngularThresholdCos: search for possibilities which as ang>20° are rejected
	 * shouldStopAtRupture: to temper with the fact that the tube might be curved, rupture distance to accept is limited
	 * search for strait line: first: only a few consecutive steps (now, 4 ; it might be relevant to make it dependant of pixelSize (for example 20% of nb steps in voxels???)) are fitted with points

	 */
	public List<RvCircleSearchElement> getLongestTube(
			List<List<RvCircleSearchElement>> 				  orderedListCentersPerStep,
			double 											  obliqueAngularThresholdCos,
			boolean 										  shouldStopAtRupture,
			boolean 										  bWithSameRadius,
			boolean 										  bSearchForStrictLines,
			Point3 											  passingThruThisPivot,
			double 											  voxelSize 
			) {
		this.possibilityMgr = new HashMap<>() ;
		// The map is kept in a field so the debug_saveLinePossibilities methods can draw every
		// possibility afterwards.
		return getLongestTube(orderedListCentersPerStep, obliqueAngularThresholdCos, shouldStopAtRupture, bWithSameRadius, bSearchForStrictLines, passingThruThisPivot, voxelSize, this.possibilityMgr);
	}
	
	

	/*
	 * orderedListCentersPerStep: set of all centers, of a cylinder, per step
	 * obliqueAngularThresholdCos: search for possibilities which as ang>20° are rejected
	 * shouldStopAtRupture: to temper with the fact that the tube might be curved, rupture distance to accept is limited
	 * search for strait line: first: only a few consecutive steps (now, 4 ; it might be relevant to make it dependant of pixelSize (for example 20% of nb steps in voxels???)) are fitted with points

	 */
	public static List<RvCircleSearchElement> getLongestTube(
			List<List<RvCircleSearchElement>> 				  orderedListCentersPerStep,
			double 											  obliqueAngularThresholdCos,
			boolean 										  shouldStopAtRupture,
			boolean 										  bWithSameRadius,
			boolean 										  bSearchForStrictLines,
			Point3 											  passingThruThisPivot,
			double 											  voxelSize,
			@NotNull Map<Integer, List<RvCircleSearchElement>> 		      possibilityMgr
			) {
		// This call fills the passed map in place. The returned pruned copy is discarded, so the
		// map still holds lines shorter than four centers; only the size check of two in the
		// private getLongestTube applies to them.
		computeTubePossibilities(orderedListCentersPerStep, obliqueAngularThresholdCos, shouldStopAtRupture, bWithSameRadius, bSearchForStrictLines, possibilityMgr);	
		
		Predicate<List<RvCircleSearchElement>> predicate = null; 
		if (passingThruThisPivot != null) {
			predicate = (line)->{
				Pair<Points.Point3d[], Double> tube = RvAlgoTubeResult.getBestSuitedTube(line);
				if (tube == null) return false;

				Points.Point3d C1   = tube.getKey()[0];
				Points.Point3d C2   = tube.getKey()[1];
				double  r    = tube.getValue();

				double d1    = RvAlgoCylinderLevenbergMarquardt.distanceToInfiniteCylinder(passingThruThisPivot, C1, C2, r);
				// The pivot must lie within max(1.5 voxels, 10% of the radius) of the fitted
				// cylinder surface. For voxel 0.5 and r 10 that is max(0.75, 1.0) = 1.0.
				boolean bOk  = Math.abs(d1) < Math.max(1.5 * voxelSize, 0.1 * r);
				return bOk;
			};
		}
		return getLongestTube(possibilityMgr, predicate);
	}

	
	public static Pair<Points.Point3d[], Double> getBestSuitedTube(List<RvCircleSearchElement> line) {
		// At least two centers are needed to define an axis.
		if (RvUtil.isNullOrEmpty(line) || line.size() < 2) return null; // 2 minimum !!!
		List<Points.Point3d> points = new ArrayList<>();
		for (RvCircleSearchElement elem : line) {
			points.add(elem.getCenter());
		}

		// get inner local system
		RvCartesianSystem cartesian = RvAlgoLine3d.getInnerSystem(points);
		if (cartesian == null) return null;
		
		double minZ     			 = Double.POSITIVE_INFINITY;
		double maxZ     			 = Double.NEGATIVE_INFINITY;
		double radiusMean            = 0;
		double sumWeights            = 0;
		for (RvCircleSearchElement elem : line) {
			// When points are attached, the segment covers the extreme projections of all circle
			// points. Otherwise it covers only the centers.
			if (elem.points != null) {
				for (IRvSpatialIndexingRecord rec: elem.points) {
					double z     = cartesian.getLocalZ(rec.getXD(), rec.getYD(), rec.getZD());
					if (z < minZ) minZ = z; 
					if (z > maxZ) maxZ = z; 
				}
				
			} else { // we cannot project around the circle, so at least project the center		
				double z     = cartesian.getLocalZ(elem.cx(), elem.cy(), elem.cz());
				if (z < minZ) minZ = z; 
				if (z > maxZ) maxZ = z; 
			}
			// A lower score gives a larger weight in the radius mean.
			double   weight = 1.0 / (elem.params.getScore());
			radiusMean     += elem.r * weight;
			sumWeights     += weight;
		}

		// Example: r=10 with score 1 and r=12 with score 2 give weights 1 and 0.5, so (10 + 6) /
		// 1.5 = 10.67.
		radiusMean 				   /= sumWeights;
		Points.Point3d resultPoints[] 	= new Points.Point3d[2];
		// Both endpoints lie on the fitted axis, at the minimum and maximum projected Z.
		resultPoints[0]                 = cartesian.localToGlobal(0, 0, minZ);
		resultPoints[1]                 = cartesian.localToGlobal(0, 0, maxZ);
		return new Pair<Points.Point3d[], Double>(resultPoints, radiusMean);
	}

	private static List<RvCircleSearchElement> getLongestTube(
			Map<Integer, List<RvCircleSearchElement>> possibilityMgr,
			Predicate<List<RvCircleSearchElement>>    predicate
			) {
		// Returns null when there is no possibility, or when none with at least two centers passes
		// the predicate.
		if (RvUtil.isNullOrEmpty(possibilityMgr)) return null;
		List<RvCircleSearchElement> longestLine = null;
		for (Map.Entry<Integer, List<RvCircleSearchElement>> entry : possibilityMgr.entrySet()) {
			int key = entry.getKey();
			List<RvCircleSearchElement> line = entry.getValue();

			// The predicate sees the line before the null check. The pivot predicate returns false
			// for null, because getBestSuitedTube returns null for it.
			if (predicate != null && !predicate.test(line)) continue;
			if (line                                 == null) continue;
			if (line.size() 			             <  2   ) continue;
			
			if (longestLine == null) {longestLine = line;}
			else {
				// The comparison is strict, so on equal lengths the line met first in the HashMap
				// iteration order is kept.
				if (line.size() > longestLine.size()) {
					longestLine = line;
				}
			}
		}
		return longestLine;
	}

	public static List<List<RvCircleSearchElement>> computeAndGetCandidateTubes(
			List<List<RvCircleSearchElement>> 				  orderedListCentersPerStep,
			double 											  obliqueAngularThresholdCos,
			boolean 										  bRuptureThreshold,
			boolean 										  bWithSameRadius,
			boolean 										  bSearchForStraitLines
			) {
		Map<Integer, List<RvCircleSearchElement>> possibilityMgr = new HashMap<>();
		computeTubePossibilities(orderedListCentersPerStep,obliqueAngularThresholdCos,bRuptureThreshold,bWithSameRadius, bSearchForStraitLines, possibilityMgr);
		List<List<RvCircleSearchElement>> candidateLines = getCandidateTubes(possibilityMgr,null);
		return candidateLines;
	}
	
	/*
	 * Analyze the population of Tube possibilities and take one by one the tube with the most points
	 * Once registeredas the longest, points inside are excluded, if possible
	 * Another longest one are searched, and so forth.
	 * This ensure to have maximum number of points inside considered tubes (i.e. maximize the volume of the tubes)
	 */
	private static List<List<RvCircleSearchElement>> getCandidateTubes(			Map<Integer, List<RvCircleSearchElement>> possibilityMgr, Predicate<List<RvCircleSearchElement>> predicate) {
		// Step 1. Populate a global Map <point, Set<index possibility>>
		if (possibilityMgr == null || possibilityMgr.size() == 0) return null;
		// Each center is mapped to the keys of every line of two or more centers that contains it.
		Map<RvCircleSearchElement, Set<Integer>> mapPossibilitiesPerPoint = new HashMap         <>	();
		for (Map.Entry<Integer, List<RvCircleSearchElement>> entry : possibilityMgr.entrySet()) {
			int possibilityKey = entry.getKey();
			List<RvCircleSearchElement> line = entry.getValue();
			if (line == null || line.size() < 2) continue;
			for (RvCircleSearchElement point : line) {
				Set<Integer> possibilitiesThisPoint = mapPossibilitiesPerPoint.get(point);
				if (possibilitiesThisPoint == null) {
					possibilitiesThisPoint = new HashSet<>();
					mapPossibilitiesPerPoint.put(point, possibilitiesThisPoint);
				}
				possibilitiesThisPoint.add(possibilityKey);
			}
		}

		// Step 2. Iterate on such Map: open possibilities per point ; for each of these complete set
		List<List<RvCircleSearchElement>> candidateLines 				= new ArrayList    <>();
		Set           <RvCircleSearchElement> retainedPoints    = new HashSet      <>();
		for (Map.Entry<RvCircleSearchElement, Set<Integer>> entry : mapPossibilitiesPerPoint.entrySet()) {
			RvCircleSearchElement point                             = entry.getKey();
			// A center already used by an accepted line does not start a new search.
			if (retainedPoints.contains(point))                      continue;
			Set<Integer> possibilitiesThisPoint               		= entry.getValue();
			if (RvUtil.isNullOrEmpty(possibilitiesThisPoint))       continue;
			// copy to manager this point's possibilities
			Map<Integer, List<RvCircleSearchElement>> possibilityMgrThisPoint = new HashMap<>();
			for (Integer possibilityKey : possibilitiesThisPoint) {
				possibilityMgrThisPoint.put(possibilityKey, possibilityMgr.get(possibilityKey));
			}
			// find longest line with included points
			boolean bCandidate                           = true;
			List<RvCircleSearchElement> longestLineContainingThisPoint 		= getLongestTube(possibilityMgrThisPoint, predicate);
			// A null result gives an empty loop, so bCandidate stays true and null is added to
			// candidateLines.
			if (!RvUtil.isNullOrEmpty(longestLineContainingThisPoint)) {
				for (RvCircleSearchElement point2 : longestLineContainingThisPoint) {
					// A line is accepted only if none of its centers belongs to an earlier
					// accepted line, so accepted lines never share centers.
					if (retainedPoints.contains(point2)) {
						bCandidate                        	  = false;
						break;
					}
				}
			}
			if (bCandidate) {
				// we have found the longest strait line for all its points which were not included in previous lines
				candidateLines				.add(longestLineContainingThisPoint);
				for (RvCircleSearchElement point2 : longestLineContainingThisPoint) {
					retainedPoints			.add(point2);
				}
			}
		}
		return candidateLines;
	}
	
	
	private static Map<Integer, List<RvCircleSearchElement>> computeTubePossibilities(
			List<List<RvCircleSearchElement>> listCentersPerStep		, 
			double 							  obliqueAngularThresholdCos, 
			boolean 						  shouldStopAtRupture		, 
			boolean 						  bFilterWithSameRadius		, 
			boolean 						  bSearchForStraitLines		,
			@NotNull Map<Integer, List<RvCircleSearchElement>> possibilityMgr 
	) {
		// The caller's map is emptied first. It ends up holding every possibility, while the
		// returned map holds only those of at least nbPointsMinForALine centers.
		possibilityMgr.clear();
		// tolerances 
		//  (ratioToleranceDeltaRadiusApprox) : when this is to 0.3, it means radius tested are similar which a tolerance of 30%
		//  (pointAlignmentToleranceRatioInSliceAnalysis): to test possibilities, we want nbPointsMinForALine = 4 ; around each of them we take an enclosing sphere of pointAlignmentToleranceRatioInSliceAnalysis = 0.05 * rmini
		//  (obliqueAngularThreshold): Normally in a tube, direction should be about the same globalAxis ; In a point (Xi, Yi, Zi), from tube possibility centered on Ci (Xc, Yc, Zc) we take Xci = Xi-Xc, with angle with globalAxis < obliqueAngularThreshold (typically 20°)
		double   ratioToleranceDeltaRadiusApprox                          = 0.30;
		double   pointAlignmentToleranceRatioInSliceAnalysis              = 0.05;
		int      nbPointsMinForALine                                      = 4;
		// Returns null for a null or empty input, leaving the caller's map empty.
		if (RvUtil.isNullOrEmpty(listCentersPerStep))                       return null;
		
		int nbPossibilities                                             = 0;
		for (int k = 0; k < listCentersPerStep.size(); k++) {
			List<RvCircleSearchElement> centersThisSlice = listCentersPerStep.get(k);
			// Null entries mark slices with no result; they are skipped without breaking
			// continuity, so lines can jump over them.
			if (centersThisSlice == null) continue;

			// The first non-null slice seeds one single-center line per center. An empty slice
			// seeds nothing, so the next slice seeds again.
			if (possibilityMgr.size() == 0) {
				// 1st step! let's start one line per center
				for (RvCircleSearchElement centerThisSlice: centersThisSlice) {
					nbPossibilities++;
					List<RvCircleSearchElement> line = new ArrayList<>();
					line.add(centerThisSlice);
					possibilityMgr.put(nbPossibilities, line);
				}
			} else {
				// Extensions are staged here and applied only after the whole slice has been
				// scanned. Centers of this slice therefore never extend lines created by the same
				// slice.
				Map<Integer, List<RvCircleSearchElement>> possibilitiesToAdjustBecauseOfThisSlice = new HashMap<>(); // the purpose is to jsut pile up all possibilities created with current slice, for update
				for (RvCircleSearchElement centerThisSlice: centersThisSlice) { // with definitely center A, and B, C ... : A1 B2 C3
					double r = centerThisSlice.r;
					boolean bFoundAtLeast1Line = false;
					for (Map.Entry<Integer, List<RvCircleSearchElement>> entry: possibilityMgr.entrySet()) { // line begun with center A
						int key = entry.getKey();
						List<RvCircleSearchElement> line = entry.getValue(); // line should have one point, or more
						if (line == null)                                                continue;
						
						// The mean radius covers every center already in the line.
						double rmean = 0;
						for (RvCircleSearchElement elem: line) {
							rmean += elem.r;
						}
						rmean /= line.size(); // this condition insures, when going from one line XXi to the next one XXi+1 we do not break...
						if (bFilterWithSameRadius && !RvAlgoCircleDetection.withinTolerance(r, rmean, ratioToleranceDeltaRadiusApprox))           continue;
						RvCircleSearchElement previousCenter 		                                 = line.get(line.size() - 1);

						// let' assume distance from Z: for this, we assign a new cartesian at origin A ; if distance from B to point A on Z > 2 * mean radius, then we consider rupture
						RvCartesianSystem previousCart 		                                         = previousCenter.getCartesian();
						// ecartZ is the distance of the new center along the previous center's
						// slice normal. Above twice the mean radius, the gap counts as a rupture.
						double ecartZ                                                                = Math.abs(previousCart.getLocalZ(centerThisSlice.getCartesian().getOrigin()));
						if (shouldStopAtRupture && ecartZ > rmean *2)                                {continue;} // when there is a rupture, we should consider two different cylinders
						
						// let's get only 1 line, i.e. the one which is the best sepereation => find which one to keep
						boolean bSinglePointSoFar                                                    = (line.size() == 1);
						Vectors.Vector3d currentPossibilityAxis = null;
						// A single center has no direction yet, so its slice normal stands in for
						// the line axis.
						if (bSinglePointSoFar) {
							currentPossibilityAxis                                                    = previousCart.axisZ_double();
						}else {
							currentPossibilityAxis                                                    = RvUtilGeom.vecteurUnitaire(line.get(0).getCenter(), line.get(line.size() - 1).getCenter());
						}
						Vectors.Vector3d augmentedPossibilityAxis                    				    = RvUtilGeom.vecteurUnitaire(line.get(0).getCenter(), centerThisSlice.getCenter()); 
						// The absolute value makes the test ignore the direction of the axis.
						double scal                                                                  = Math.abs(RvUtilGeom.produitScalaire(augmentedPossibilityAxis, currentPossibilityAxis));
						
						if (scal              <                  obliqueAngularThresholdCos)    {continue;}
						
						List<RvCircleSearchElement> linePlusThisCenter = new ArrayList<>();
						linePlusThisCenter.addAll(line);
						linePlusThisCenter.add(centerThisSlice);
						
						// A single-center line is extended under a new key and the original stays
						// in place, so one seed can branch to several centers of the same slice.
						if (bSinglePointSoFar) {
							// in this case, just accept the extension of the line to this point => allow a chaining
							nbPossibilities++;
							possibilitiesToAdjustBecauseOfThisSlice.put(nbPossibilities, linePlusThisCenter);
							bFoundAtLeast1Line = true;
						}else {
							// in this case, we should be sure that the line to test is still aligned with previous points
							// (meaning previous axis)
							if (!possibilitiesToAdjustBecauseOfThisSlice.containsKey(key)                    ) {
								boolean bOk = true;
								if (bSearchForStraitLines) {
									double tabcoord[] = new double[3 * linePlusThisCenter.size()];
									int i = 0;
									for (RvCircleSearchElement elem: linePlusThisCenter) {
										tabcoord[3*i + 0] = elem.cx();
										tabcoord[3*i + 1] = elem.cy();
										tabcoord[3*i + 2] = elem.cz();
										i++;
									}
									// The colinearity tolerance ratio is 0.05.
									bOk = RvAlgoPolyline.testPointsColineaires(tabcoord, pointAlignmentToleranceRatioInSliceAnalysis);
								}
								if (bOk) {
									bFoundAtLeast1Line = true;
									// Reusing the key replaces the line after the slice loop, so
									// the unextended version is dropped.
									possibilitiesToAdjustBecauseOfThisSlice.put(key, linePlusThisCenter); // let's aggregate lines ; however, take care not to have twice XAi (otherwise overlap of branches XAij)
								} 
							}
						}
					}
					// A center that extended no line starts its own line. It is put in both maps,
					// so later centers of the same slice can already see it in possibilityMgr.
					if (!bFoundAtLeast1Line) {
						// it means that center i was deactivated from all previous lines in possibilityMgr
						// so we create a new line
						nbPossibilities++;
						List<RvCircleSearchElement> line = new ArrayList<>();
						line.add(centerThisSlice);
						possibilityMgr.put(nbPossibilities, line);
						possibilitiesToAdjustBecauseOfThisSlice.put(nbPossibilities, line);

					}
				}
				// Entries under existing keys replace the old lines; entries under new keys add
				// branches.
				for (Map.Entry<Integer, List<RvCircleSearchElement>> entry: possibilitiesToAdjustBecauseOfThisSlice.entrySet()) {
					int key = entry.getKey();
					List<RvCircleSearchElement> line = entry.getValue();
					possibilityMgr.put(key, line);
				}
			}
		}
		// in the end, we have two issues: unable to decide between lines AND branches of the same line:
		// 		2 potentially long lines?
		// 		branches of the same line?
		// WE only retain lines which are long enough, because they have other blinks which would appear as false outsiders (and then become insiders for more than 1 line, hence 2 possibilities -> they would be discarded)
		// Example: mean line is A-B-C and relievers are a-b-c ; if placed in two branches will create two complticated lines Aa-Bb-Cc; AaBb ; BbCc: they would not be right... Remember to threshold at 4.
		Map<Integer, List<RvCircleSearchElement>>   possibilityMgrPruned                                = new HashMap<>() ;
		for (Map.Entry<Integer, List<RvCircleSearchElement>> entry : possibilityMgr.entrySet()) {
			int key = entry.getKey();
			List<RvCircleSearchElement> line = entry.getValue();
			// Lines shorter than four centers are left out of the returned map only.
			if (line == null || line.size() < nbPointsMinForALine)                                    continue;
			possibilityMgrPruned.put(key, line);
		}
		return possibilityMgrPruned;
	}

	public void debug_saveCurvAbsProjection(String filename, int axisVInd) {
		/*
		 * Idea is to have a u/v representation of all circles.
		 * in u: for one slice, it is a small rectangle dudv (no use representation Z pixels so small)
		 * may be we should draw other zones in orange if slice has matter, but no circle
		 * 
		 */
		int halfMarginPix = 1;
		int nbSteps ;
		int startStep ;
		if (this.bPivotCentric) {
			// Pivot-centric mode uses a window symmetric around the pivot slice. Example: pivot
			// 10, first 4, last 12 give left 6, right 2, half 6, so 13 steps starting at slice 4.
			int nbUtilSlicesLeftOfCentric       = this.pivotSliceIndex - this.indexFirstSliceWithMatter;
			int nbUtilSlicesRightOfCentric      = this.indexLastSliceWithMatter - this.pivotSliceIndex;
			int nbHalfSlices                    = Math.max(nbUtilSlicesLeftOfCentric, nbUtilSlicesRightOfCentric); 
			nbSteps                             = 2 * nbHalfSlices + 1;
			startStep                           = this.pivotSliceIndex - nbHalfSlices;
		}else {
			// Otherwise the window spans the first to the last slice with matter.
			nbSteps = this.indexLastSliceWithMatter - this.indexFirstSliceWithMatter + 1;
			startStep = this.indexFirstSliceWithMatter;
		}
		double totalDepth                           = nbSteps     * stepThickness;
		double totalDepthPix                        = totalDepth  / circleSearchCellSize; 
		double totalHeight                          = Math.max(width, height);
		double totalHeightPix                       = totalHeight / circleSearchCellSize; 
		// stepPix truncates, so the slice rectangles can cover slightly fewer pixels than
		// totalDepthPix.
		int stepPix									= (int) (stepThickness / circleSearchCellSize);
		int imgW                                    = 2 * halfMarginPix + (int)(totalDepthPix);
		int imgH                                    = 2 * halfMarginPix + (int)(totalHeightPix);
		// Row of local v = 0, in the vertical middle of the image.
		int rowOrigPix                              = halfMarginPix + (int)(0.5f * totalHeightPix);
		BufferedImage resultImage                   = new BufferedImage(imgW, imgH, BufferedImage.TYPE_INT_RGB);
		Graphics2D g                                = resultImage.createGraphics();
		g.setColor(new Color(255,255,255));
		g.fillRect(0, 0, imgW, imgH);
		double offsetDepth = startStep * this.stepThickness;
		if (hasSomeMatter()) {
			// fill processed slices (green if circles were found, red otherwise), outline the other ones in grey, then plot all the records
			Color col;
			for (int iStep = 0; iStep < nbSteps; iStep++) {
				int sliceIndex = startStep + iStep;
				int x0 = halfMarginPix +  (sliceIndex - startStep) * stepPix;
				int y0 = halfMarginPix ;
				// The minus one leaves a one-pixel gap between neighbouring slices.
				int dx = stepPix        	  -  1; // this star makes a row of slices disconnected
				int dy = imgH   			  - 1 - halfMarginPix   ; // - 1 - halfMarginPix: to remove bottom and top frame
				// Slices are filled only if processed: red when no circle was found, including a
				// null result, and green otherwise. Unprocessed slices are only outlined.
				if (this.processedFlagsMap.containsKey(sliceIndex) && this.processedFlagsMap.get(sliceIndex)) { 
					List<RvCircleSearchElement> circlesFoundThisStep = this.listCentersPerStepMap.get(sliceIndex);
					col = RvUtil.isNullOrEmpty(circlesFoundThisStep) ? new Color(255,0,0) : new Color(0,255,0);
					g.setColor(col);
					g.fillRect(x0, y0, dx, dy);
				}else {
					g.setColor(new Color(180,180,180));
					g.drawRect(x0, y0, dx, dy);
				}
			}
			g.setColor(new Color(0,0,0));
			for (IRvSpatialIndexingRecord rec: allTheRecords) {
				Points.Point3d P = rec.getCoordsD(); 
				double u        = localCartesian.getLocalZ(P);
				double v        = axisVInd == 0 ? localCartesian.getLocalX(P) : localCartesian.getLocalY(P);
				int iCol        = halfMarginPix + (int)((u - offsetDepth) / circleSearchCellSize);//u,v: coordinates of pixel in image
				// Records that fall outside the image are skipped, not clamped.
				if (iCol < 0 || iCol >= imgW) continue;
				// v is subtracted because image rows grow downward.
				int iRow        = rowOrigPix    - (int)(+v                / circleSearchCellSize);//u,v: coordinates of pixel in image
				if (iRow < 0 || iRow >= imgH) continue;
				Ellipse2D      e      = new Ellipse2D.Double(iCol, iRow, 1.5f, 1.5f);
				g.fill(e);
			}
			
			if (pivot != null) debug_drawPoint(pivot, g, new Color(0,0,255), 4, axisVInd, halfMarginPix, rowOrigPix, offsetDepth, imgW, imgH);
			// give a circle for pivot
		}
		if (!RvUtil.isNullOrEmpty(longestLine)) {
			// draw the centers of the longest line
			for (RvCircleSearchElement ele: this.longestLine) {
				debug_drawPoint(ele.getCenter(), g, new Color(255,0,0), 3, axisVInd, halfMarginPix, rowOrigPix, offsetDepth, imgW, imgH);
			}
		}
		g.dispose();
		debug_saveImage(filename, resultImage);
	}

	private void debug_saveLinePossibility(String filename, int axisVInd, List<RvCircleSearchElement> line, int imgW, int imgH, int startStep, int rowOrigPix) {
		if (line.size() < 2) return;
		BufferedImage resultImage = new BufferedImage(imgW, imgH, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = resultImage.createGraphics();
		g.setColor(new Color(255,255,255));
		g.fillRect(0, 0, imgW, imgH);
		double offsetDepth = startStep * this.stepThickness;
		if (!RvUtil.isNullOrEmpty(this.possibilityMgr)) {
			debug_drawOneLine(g, axisVInd, line, imgW, imgH, rowOrigPix, offsetDepth);
		}
		g.dispose();
		debug_saveImage(filename, resultImage);
	}
	
	// debug: save all possibilities OF LINES formed with all these circles
	public void debug_saveLinePossibilities(String filename, int axisVInd) {
		/*
		 * Idea is to have a u/v representation of all circles.
		 * in u: for one slice, it is a small rectangle dudv (no use representation Z pixels so small)
		 * may be we should draw other zones in orange if slice has matter, but no circle
		 * 
		 */
		int halfMarginPix = 1;
		int nbSteps ;
		int startStep ;
		if (this.bPivotCentric) {
			int nbUtilSlicesLeftOfCentric       = this.pivotSliceIndex - this.indexFirstSliceWithMatter;
			int nbUtilSlicesRightOfCentric      = this.indexLastSliceWithMatter - this.pivotSliceIndex;
			int nbHalfSlices                    = Math.max(nbUtilSlicesLeftOfCentric, nbUtilSlicesRightOfCentric); 
			nbSteps                             = 2 * nbHalfSlices + 1;
			startStep                           = this.pivotSliceIndex - nbHalfSlices;
		}else {
			nbSteps = this.indexLastSliceWithMatter - this.indexFirstSliceWithMatter + 1;
			startStep = this.indexFirstSliceWithMatter;
		}
		double totalDepth                           = nbSteps     * stepThickness;
		double totalDepthPix                        = totalDepth  / circleSearchCellSize; 
		double totalHeight                          = Math.max(width, height);
		double totalHeightPix                       = totalHeight / circleSearchCellSize; 
		int stepPix									= (int) (stepThickness / circleSearchCellSize);
		int imgW                                    = 2 * halfMarginPix + (int)(totalDepthPix);
		int imgH                                    = 2 * halfMarginPix + (int)(totalHeightPix);
		int rowOrigPix                              = halfMarginPix + (int)(0.5f * totalHeightPix);
		BufferedImage resultImage                   = new BufferedImage(imgW, imgH, BufferedImage.TYPE_INT_RGB);
		Graphics2D g                                = resultImage.createGraphics();
		g.setColor(new Color(255,255,255));
		g.fillRect(0, 0, imgW, imgH);
		double offsetDepth = startStep * this.stepThickness;
		if (!RvUtil.isNullOrEmpty(this.possibilityMgr)) {
			int idx = 0;
			for (List<RvCircleSearchElement> line: this.possibilityMgr.values())  {
				if (line.size() < 2) continue;
				// Each line is saved to its own numbered image and also drawn into the combined
				// one.
				debug_saveLinePossibility(filename + "_idx" + idx, axisVInd, line, imgW, imgH, startStep, rowOrigPix);
				debug_drawOneLine(g, axisVInd, line, imgW, imgH, rowOrigPix, offsetDepth);
				idx++;
			}
		}
		g.dispose();
		debug_saveImage(filename, resultImage);
	}

	
	
	// center
	// possibility of segments to search => epaisseur, trou au centre WITHIN tolerance (X mm of the step), than considered as one component
	// guess tube diameter, to get "dshapeWhite" (if not, rho is too big, or too small: we could loop on a series of radii, (if not, try max, as it will be the max!!))
	public int tryFindAllCircles(double radiusPropositionIfAny, double radiusMinAllowed, double radiusMaxAllowed, Path algoResultPath, double circleScoreThreshold, Point3 passingThruPivot) {
		if (!hasSomeMatter()) return 0;
		
		this.pivot = passingThruPivot;
		int nbStepsMax                                                           = c_nbStepsMax;
		int nbUtilSlices  =  this.indexLastSliceWithMatter  - this.indexFirstSliceWithMatter + 1;
		int halfNbStepsMax = nbStepsMax/2;
		int[] indexSearchOrder;
		// The pivot slice is searched first, then pivot+1, pivot-1, pivot+2, and so on up to plus
		// or minus 25, giving 51 entries. Slices without a manager are skipped.
		if (this.bPivotCentric && passingThruPivot != null) {
			double zcart = this.localCartesian.getLocalZ(passingThruPivot);
			this.pivotSliceIndex          = (int)(zcart / stepThickness);
			indexSearchOrder = new int[2 * halfNbStepsMax + 1];
			int ctr = 0;
			indexSearchOrder[ctr++] = this.pivotSliceIndex;
			for (int i = 1; i <= halfNbStepsMax; i++) {
				indexSearchOrder[ctr++] = this.pivotSliceIndex + i;
				indexSearchOrder[ctr++] = this.pivotSliceIndex - i;
			}
		}else {
			// Without a pivot, every slice from the first to the last with matter is searched in
			// order.
			indexSearchOrder = new int[nbUtilSlices];
			for (int j =0; j < indexSearchOrder.length; j++) {
				indexSearchOrder[j] = this.indexFirstSliceWithMatter + j;
			}
		}
		
		int nbResultsFound = 0;
		for (int sliceIndex : indexSearchOrder) {
			RvCircleSearchManager circleSearchMgrThisSlice     = this.circleSearchManagersMap.get(sliceIndex);
			if (circleSearchMgrThisSlice != null && !RvUtil.isNullOrEmpty(circleSearchMgrThisSlice.ptsProj)) {
				RvCircleSearchResult thisFaceResultMgr                 				= RvCircleSearchResult.findCirclesInClippingPolygon(
						   circleSearchMgrThisSlice.cartesian, 
						   this.width, this.height,
						   circleSearchMgrThisSlice.ptsProj,
						   circleSearchMgrThisSlice.ptsIndices,// to attach points to each element
						   circleScoreThreshold, 
						   radiusPropositionIfAny,
						   algoResultPath, circleSearchMgrThisSlice.name, 
						   c_bSaveSliceResultOnlyIfFoundCircle,
						   null, this.circleSearchCellSize, radiusMinAllowed, radiusMaxAllowed,
						   RvAlgoSettings.circleSearchNbPointsMin
						   );
				List<RvCircleSearchElement> listCentersThisStep = (thisFaceResultMgr != null ? thisFaceResultMgr.getCirclesFound() : null);
				// The slice is marked processed even when the result is null, and the debug image
				// then shows it in red.
				this.setCenters(sliceIndex, listCentersThisStep); // a priori, setting to NULL is not important, as processed flag is set to True
				if (listCentersThisStep != null) {
					// TODO: consider limiting the points of the set to Rmin Rmax of the detected circle, so that tolerance 2D + first routine diminuite le nb de variables
					for (RvCircleSearchElement elem: listCentersThisStep) {
						elem.attachPoints(allTheRecords);
					}
					// The count covers slices with a non-null result, not individual circles.
					nbResultsFound++;
					// Once enough slices hold circles, the longest tube is recomputed after each
					// further success. The search stops early as soon as that tube has at least
					// nbSectionsMax centers.
					if (nbResultsFound >= RvAlgoSettings.nbSectionsMax) {
						// this is a correct criteriom to stop algo
						// but not enough
						// we need to check, then, if a reliable line is obtained
						// we call again the tube function which can be interesting
						// the function is called with current listCentersPerStepMap, no reset
						// (that means that we hope that code of this getLongestTube does not change points...
						// idea is to avoid calculating all circles, when maybe after a few ones just all is OK
						List<RvCircleSearchElement> longestLine = getLongestTube(this.getListCentersPerStep(), c_obliqueAngularThresholdCos, true, true, true,passingThruPivot, circleSearchCellSize);
						if (longestLine != null && longestLine.size() >= RvAlgoSettings.nbSectionsMax) {
							return nbResultsFound;
						}
					}
				}
			}
		}
		return nbResultsFound;
	}

	/**
	 * Position i in the list holds slice indexFirstSliceWithMatter + i. Slices not yet processed
	 * give null entries, which the tube search skips.
	 */
	private List<List<RvCircleSearchElement>> getListCentersPerStep() {
		if (!hasSomeMatter()) return null;
		// prepare an ordered list per step (!!!!)
		List<List<RvCircleSearchElement>> listCentersPerStep = new ArrayList<>();
		for (int sliceIndex = this.indexFirstSliceWithMatter; sliceIndex <= this.indexLastSliceWithMatter; sliceIndex++) {
			List<RvCircleSearchElement> listCSE = this.listCentersPerStepMap.get(sliceIndex);
			listCentersPerStep.add(listCSE);
		}		
		return listCentersPerStep;
	}
	
	public void calculateSameRadiusLongestStraightLine(Point3 passingThruPivot) {
		this.longestLine = getLongestTube(this.getListCentersPerStep(), c_obliqueAngularThresholdCos, true, true, true, passingThruPivot, circleSearchCellSize);
		// getBestSuitedTube returns null when no line was found.
		this.bestTubeSegment = getBestSuitedTube(this.longestLine);
	}
	
	// ------------------------------------------------------------------------------------------------------------------------
	// Visualization in TubeResult.debug, draw things
	// ------------------------------------------------------------------------------------------------------------------------
	
	private void debug_saveImage(String filename, BufferedImage resultImage) {
		String filenameToConsider = filename;
		
		ImageFileExt extension = ImageFileExt.PNG;
		// A name ending in "jpg" is saved as JPG. Any other name not ending in the PNG extension
		// has it appended.
		if (filename.endsWith("jpg")) {
			extension = ImageFileExt.JPG;
		}else if (!filename.endsWith(ImageFileExt.PNG.getDotExt()))	{
			filenameToConsider = filenameToConsider + ImageFileExt.PNG.getDotExt();
		}
		File outputfile = new File(filenameToConsider);
		RvUtilImage.saveImage(resultImage, outputfile, extension);
	}

	private void debug_drawPoint(@NotNull Point3 pivot, @NotNull Graphics2D g, @NotNull Color color, int size, int axisVInd, int halfMarginPix, int rowOrigPix, double offsetDepth, int imgW, int imgH) {
		double u = localCartesian.getLocalZ(pivot);
		double v = axisVInd == 0 ? localCartesian.getLocalX(pivot) : localCartesian.getLocalY(pivot);
		// Rounding matches debug_saveCurvAbsProjection, so markers line up with the plotted
		// records.
		double iCol = halfMarginPix + (int)((u - offsetDepth) / circleSearchCellSize);
		double iRow = rowOrigPix    - (int)((v)               / circleSearchCellSize);
		if (iCol < 0 || iCol >= imgW) return;
		if (iRow < 0 || iRow >= imgH) return;
		g.setColor(color);
		// The ellipse is centred on the computed pixel.
		Ellipse2D      e      = new Ellipse2D.Double(iCol-size/2.0, iRow-size/2.0, size, size);
		g.fill(e);
	}

	private void debug_drawSegment(@NotNull Point3 p1, @NotNull Point3 p2, @NotNull Graphics2D g2d, @NotNull Color color, int size, int axisVInd, int halfMarginPix, int rowOrigPix, double offsetDepth, int imgW, int imgH) {
		double u1 = localCartesian.getLocalZ(p1);
		double v1 = axisVInd == 0 ? localCartesian.getLocalX(p1) : localCartesian.getLocalY(p1);
		double u2 = localCartesian.getLocalZ(p2);
		double v2 = axisVInd == 0 ? localCartesian.getLocalX(p2) : localCartesian.getLocalY(p2);
		int x1 = halfMarginPix + (int)((u1 - offsetDepth) / circleSearchCellSize);
		// v is negated so that positive v goes up in the image.
		int y1 = rowOrigPix + (int)((-v1)   / circleSearchCellSize);
		int x2 = halfMarginPix + (int)((u2 - offsetDepth) / circleSearchCellSize);
		int y2 = rowOrigPix + (int)((-v2)   / circleSearchCellSize);
		
		// Paint, composite and stroke are restored afterwards, but the antialiasing hint stays on
		// for later drawing.
		Paint previousPaint = g2d.getPaint();
		Composite previousC = g2d.getComposite();
		Stroke previousSt = g2d.getStroke();
		g2d.setPaint(color);
		g2d.setStroke(new BasicStroke(size));
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		// x1, y1: center on image
		g2d.drawLine(x1, y1, x2, y2);
		g2d.setPaint (previousPaint);
		g2d.setComposite(previousC);
		g2d.setStroke(previousSt);
	}

	// given axis to be used as "V" axis
	private void debug_drawOneLine(@NotNull Graphics2D g, int axisVInd, @NotNull List<RvCircleSearchElement> line, int imgW, int imgH, int rowOrigPix, double offsetDepth) {
		int halfMarginPix = 1;
		// The first center is drawn, then each next center together with a segment from the
		// previous one.
		Points.Point3d p1 = line.get(0).getCenter();
		debug_drawPoint(p1, g, Color.RED, 2, axisVInd, halfMarginPix, rowOrigPix, offsetDepth, imgW, imgH);
		for (int i = 1; i < line.size(); i++) {
			Points.Point3d p2 = line.get(i).getCenter();
			debug_drawPoint(p2, g, Color.RED, 2, axisVInd, halfMarginPix, rowOrigPix, offsetDepth, imgW, imgH);
			debug_drawSegment(p1, p2, g, Color.RED, 1, axisVInd, halfMarginPix, rowOrigPix, offsetDepth, imgW, imgH);
			p1 = p2;
		}
	}

}

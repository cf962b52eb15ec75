/*
 * Traces a tube-shaped run of points through an octree point cloud, starting from a seed centre,
 * direction and radius, and returns it as a tube item. Each step of detectSnake gathers the points
 * in a box ahead of the current centre with getPointsTowards. It then tries candidate headings
 * through detectNewDirectionUsingAdaptiveRotule, which fits a cylinder over shrinking lengths via
 * detectNewDirection, and advances along the accepted axis. When nothing fits, it advances blindly
 * and counts that distance as speculation. Passage points are tagged SEED, REAL or FAKE; once
 * speculation passes six radii, the FAKE points are purged and one retry is allowed before
 * stopping. After every step, updateCurrentTubeWithPoints rebuilds the tube shown live from the
 * points so far.
 */
package algo.detection;

import algo.primitives.RvAlgoPolygon;
import algo.segmentation.IRvVoxel;
import algo.segmentation.RvVoxelForm;
import algo.segmentation.RvVoxelGrid;

import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.project.RvProject;

import demolition.ClippingContainer;
import demolition.RvClippingManager;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javafx.util.Pair;

import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvGenericTubeItem;

import octree.RvOctreeContext;
import octree.RvPointCloudOctreeNode;

import tuples.Points.Point2f;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;
import tuples.Vectors.Vector4d;

import util.gen.RvTriplet;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingRecord.Coord3D;
import util.indexation.IRvSpatialIndexingRecord.SimpleCoord3D;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;
import util.model.primitives.RvPrimSphere;

import lorranix.RegionContainer;

public class RvAlgoSnakeDetection
{
	private static final int searchMapNbCells = 50;

	/**
	 * Tags stored with each passage point in detectSnake; purges remove only FAKE. The turn
	 * classifiers below reuse the same values as turn codes: 0 for a near-straight step, FAKE for
	 * the first counted turn, REAL for a turn in the same sense as the previous one, and -1 for a
	 * reversal.
	 */
	private static final int SEED = 0;
	private static final int REAL = 1;
	private static final int FAKE = 2;

	/**
	 * directions de recherche du composant suivant de la "lignedroite"
	 */
	private static final List<Point2f> unitCircle = RvAlgoCircle.getUnitCircle(360);
	/**
	 * Candidate directions taken from the normals of a unit sphere mesh built with parameter 2,
	 * converted to double and normalized again after the float-to-double conversion.
	 */
	private static final List<Vector3d> searchDirections = new ArrayList<>();
	static
	{
		RvPrimIndexedMesh sphere = RvPrimSphere.getUnitSphereMesh(2);
		Vector3f[] normals = sphere.tabNormalsLocal;
		
		for (Vector3f n : normals)
		{
			Vector3d dir = new Vector3d(n);
			dir.normalize();
			searchDirections.add(dir);
		}
	}
	
	/**
	 * Drops the points at which the turn direction reverses with respect to the previous turn.
	 * @param pointsDePassage
	 * @return
	 */
	private static List<Pair<Point3d, Double>> filterPointNoise(List<Pair<Point3d, Double>> pointsDePassage, double colinearityAngularThreshold)
	{
		// Lists of three points or fewer come back as the very same list instance, not a copy.
		if (RvUtil.isNullOrEmpty(pointsDePassage) || pointsDePassage.size() <= 3) return pointsDePassage;
		
		int N = pointsDePassage.size();
		
		double colinearityAngularThresholdCos = Math.cos(colinearityAngularThreshold);
		
		List<Point3d> lineInversee = new ArrayList<Point3d>();
		// The list is walked backwards, so index 0 of lineInversee is the last passage point.
		for (int k = 0 ; k < N ; k++) lineInversee.add(pointsDePassage.get(N-1-k).getKey());
		List<Vector3d> dirs = new ArrayList<Vector3d>();
		// There are N-1 directions between consecutive reversed points, and N-2 turns between
		// consecutive directions.
		for (int i = 0 ; i < lineInversee.size() - 1 ; i++) dirs.add(RvUtilGeom.vecteurUnitaire(lineInversee.get(i+1), lineInversee.get(i)));
		List<Vector3d> virages = new ArrayList<Vector3d>();
		List<Double> scals = new ArrayList<Double>();
		// The cross product gives the turn axis, whose sign tells the turn sense; the dot product
		// of the two unit directions is the cosine of the turn angle.
		for (int i = 0 ; i < dirs.size() - 1 ; i++) virages.add(RvUtilGeom.produitVectoriel(dirs.get(i+1), dirs.get(i)));
		for (int i = 0 ; i < dirs.size() - 1 ; i++) scals.add(RvUtilGeom.produitScalaire(dirs.get(i+1), dirs.get(i)));
		
		List<Integer> sensVirages = new ArrayList<Integer>();
		Vector3d lastVirage = null;
		for (int i = 0 ; i < virages.size() ; i++)
		{
			int sensVir = 0;
			// Only turns sharper than the threshold count. For a threshold of 10° the cosine is
			// about 0.985, so a 20° turn (cos 0.94) counts and a 5° turn (cos 0.996) is treated as
			// straight and leaves lastVirage unchanged.
			if (Math.abs(scals.get(i)) < colinearityAngularThresholdCos)
			{
				// The first counted turn has nothing to compare with, so it is marked FAKE. Later
				// turns are REAL if their axis has a positive dot product with the previous
				// counted turn's axis, and -1 otherwise.
				if (lastVirage == null) sensVir = FAKE;
				else sensVir = (RvUtilGeom.produitScalaire(lastVirage, virages.get(i)) > 0 ? REAL : -1);
				lastVirage = virages.get(i);
			}
			sensVirages.add(sensVir);
		}
		
		// Flags are indexed in the original order: turn i maps to index N-1-i, so with N = 5, turn
		// 0 flags index 4.
		boolean[] flagBruit = new boolean[N];
		for (int i = 0 ; i < virages.size() ; i++)
		{
			int ind = N - 1 - i;
			int s = sensVirages.get(i);
			if (s == -1) flagBruit[ind] = true;
		}
		
		List<Pair<Point3d, Double>> pointsDePassageRetenus = new ArrayList<Pair<Point3d, Double>>();
		// A new list is built in the original order, holding every point whose flag stayed false.
		for (int i = 0 ; i < flagBruit.length ; i++)
			if (!flagBruit[i]) pointsDePassageRetenus.add(pointsDePassage.get(i));
		
		return pointsDePassageRetenus;
	}
	
	/**
	 * Drops the elements at which the turn direction reverses with respect to the previous turn.
	 * @param pointsDePassage
	 * @return
	 */
	private static List<RvCircleSearchElement> filterNoise(List<RvCircleSearchElement> pointsDePassage, double colinearityAngularThreshold)
	{
		// Same classification as filterPointNoise, applied to each element's cartesian origin;
		// lists of three or fewer are returned unchanged.
		if (RvUtil.isNullOrEmpty(pointsDePassage) || pointsDePassage.size() <= 3) return pointsDePassage;
		
		int N = pointsDePassage.size();
		
		double colinearityAngularThresholdCos = Math.cos(colinearityAngularThreshold);
		
		List<Point3d> lineInversee = new ArrayList<Point3d>();
		for (int k = 0 ; k < N ; k++) lineInversee.add(pointsDePassage.get(N-1-k).getCartesian().getOrigin());
		List<Vector3d> dirs = new ArrayList<Vector3d>();
		for (int i = 0 ; i < lineInversee.size() - 1 ; i++) dirs.add(RvUtilGeom.vecteurUnitaire(lineInversee.get(i+1), lineInversee.get(i)));
		List<Vector3d> virages = new ArrayList<Vector3d>();
		List<Double> scals = new ArrayList<Double>();
		for (int i = 0 ; i < dirs.size() - 1 ; i++) virages.add(RvUtilGeom.produitVectoriel(dirs.get(i+1), dirs.get(i)));
		for (int i = 0 ; i < dirs.size() - 1 ; i++) scals.add(RvUtilGeom.produitScalaire(dirs.get(i+1), dirs.get(i)));
		
		List<Integer> sensVirages = new ArrayList<Integer>();
		Vector3d lastVirage = null;
		for (int i = 0 ; i < virages.size() ; i++)
		{
			int sensVir = 0;
			if (Math.abs(scals.get(i)) < colinearityAngularThresholdCos)
			{
				if (lastVirage == null) sensVir = FAKE;
				else sensVir = (RvUtilGeom.produitScalaire(lastVirage, virages.get(i)) > 0 ? REAL : -1);
				lastVirage = virages.get(i);
			}
			sensVirages.add(sensVir);
		}
		
		boolean[] flagBruit = new boolean[N];
		for (int i = 0 ; i < virages.size() ; i++)
		{
			int ind = N - 1 - i;
			int s = sensVirages.get(i);
			if (s == -1) flagBruit[ind] = true;
		}
		
		List<RvCircleSearchElement> pointsDePassageRetenus = new ArrayList<RvCircleSearchElement>();
		for (int i = 0 ; i < flagBruit.length ; i++)
			if (!flagBruit[i]) pointsDePassageRetenus.add(pointsDePassage.get(i));
		
		return pointsDePassageRetenus;
	}

	/**
	 * Estimates the current direction from the last elements, going back until a consistent turn
	 * or a maximum length is met.
	 * @param pointsDePassage
	 * @return
	 */
	private static Vector3d getCurrentDirection(List<RvCircleSearchElement> pointsDePassage)
	{
		// Short lists are handled directly: none gives null, one gives its frame's z axis, and two
		// give the unit vector between the two origins.
		if (RvUtil.isNullOrEmpty(pointsDePassage)) return null;
		if (pointsDePassage.size() == 1) return pointsDePassage.get(0).getCartesian().axisZ_double();
		if (pointsDePassage.size() == 2)
		{
			Vector3d firstDir = RvUtilGeom.vecteurUnitaire(pointsDePassage.get(0).getCartesian().getOrigin(), pointsDePassage.get(1).getCartesian().getOrigin());
			return firstDir;
		}
		
		if (pointsDePassage.size() == 3)
		{
			// With three elements, the two raw vectors add up to the vector spanning the first and
			// third origins, and that sum is then normalized.
			Vector3d dir1 = RvUtilGeom.vecteur(pointsDePassage.get(0).getCartesian().getOrigin(),
					pointsDePassage.get(1).getCartesian().getOrigin());
			Vector3d dir2 = RvUtilGeom.vecteur(pointsDePassage.get(1).getCartesian().getOrigin(),
					pointsDePassage.get(2).getCartesian().getOrigin());
			Vector3d dir = new Vector3d(dir1.x + dir2.x, dir1.y + dir2.y, dir1.z + dir2.z);
			dir.normalize();
			return dir;
		}
		
		int N = pointsDePassage.size();
		
		boolean bDone = false;
		// The first window holds the last four origins, newest first, which gives three directions
		// and two turns.
		int n = 4;
		// π/18 radians, i.e. 10 degrees, used as the turn threshold.
		double colinearityAngularThreshold = 0.17453292519943295;
		
		double colinearityAngularThresholdCos = Math.cos(colinearityAngularThreshold);
		
		double radiusMean = 0;
		for (RvCircleSearchElement elem : pointsDePassage) radiusMean += elem.r;
		radiusMean/=pointsDePassage.size();
		// The walk back is capped at ten mean radii; for example, a mean radius of 0.05 gives maxL
		// = 0.5.
		double maxL = 10 * radiusMean;
		double L = 0;
		
		List<Point3d> line = new ArrayList<Point3d>();
		// currInd moves toward older elements, and L adds up the path length of the collected
		// origins.
		int currInd = N - 1;
		for (int k = 0 ; k < n ; k++)
		{
			line.add(pointsDePassage.get(currInd).getCartesian().getOrigin());
			if (k > 0) L += RvUtilGeom.distance(line.get(k-1), line.get(k));
			currInd--;
		}

		List<Vector3d> dirs = new ArrayList<Vector3d>();
		for (int i = 0 ; i < line.size() - 1 ; i++) dirs.add(RvUtilGeom.vecteurUnitaire(line.get(i+1), line.get(i)));
		List<Vector3d> virages = new ArrayList<Vector3d>();
		List<Double> scals = new ArrayList<Double>();
		for (int i = 0 ; i < dirs.size() - 1 ; i++) virages.add(RvUtilGeom.produitVectoriel(dirs.get(i+1), dirs.get(i)));
		for (int i = 0 ; i < dirs.size() - 1 ; i++) scals.add(RvUtilGeom.produitScalaire(dirs.get(i+1), dirs.get(i)));
		List<Integer> sensVirages = new ArrayList<Integer>();
		Vector3d lastVirage = null;
		for (int i = 0 ; i < virages.size() ; i++)
		{
			int sensVir = 0;
			if (Math.abs(scals.get(i)) < colinearityAngularThresholdCos)
			{
				if (lastVirage == null) sensVir = FAKE;
				else sensVir = (RvUtilGeom.produitScalaire(lastVirage, virages.get(i)) > 0 ? REAL : -1);
				lastVirage = virages.get(i);
			}
			sensVirages.add(sensVir);
		}

		// If the first window already shows two turns in the same sense, the z axis of element 0
		// of the list is returned.
		for (int i = 0 ; i < sensVirages.size() ; i++)
		{
			int s = sensVirages.get(i);
			if (s == REAL) return pointsDePassage.get(0).getCartesian().axisZ_double();
		}
		
		while (!bDone)
		{
			// Each iteration steps one index further back. When the list start or the length cap
			// is reached, the result spans from the oldest collected origin to the newest.
			if (--currInd < 0 || L > maxL)
			{
				bDone = true;
				return RvUtilGeom.vecteurUnitaire(line.get(line.size()-1), line.get(0));
			}
			
			line.add(pointsDePassage.get(currInd).getCartesian().getOrigin());
			L += RvUtilGeom.distance(line.get(line.size()-1), line.get(line.size()-2));
			dirs.add(RvUtilGeom.vecteurUnitaire(line.get(line.size()-1), line.get(line.size()-2)));
			virages.add(RvUtilGeom.produitVectoriel(dirs.get(dirs.size()-1), dirs.get(dirs.size()-2)));
			scals.add(RvUtilGeom.produitScalaire(dirs.get(dirs.size()-1), dirs.get(dirs.size()-2)));
			int sensVir = 0;
			Vector3d virage;
			if (Math.abs(scals.get(virages.size()-1)) < colinearityAngularThresholdCos)
			{
				virage = virages.get(virages.size()-1);
				// Unlike in the first window, a first counted turn here is REAL at once, so the
				// walk stops at the first turn found.
				if (lastVirage == null) sensVir = REAL;
				else sensVir = (RvUtilGeom.produitScalaire(lastVirage, virage) > 0 ? REAL : -1);
				lastVirage = virage;
			}
			sensVirages.add(sensVir);
			if (sensVirages.get(sensVirages.size()-1) == REAL) break;
		}
		
		// The origin that produced the consistent turn is left out: the direction runs between the
		// second-to-last collected origin and the newest one.
		return RvUtilGeom.vecteurUnitaire(line.get(line.size()-2), line.get(0));
	}
	
	/**
	 * Convenience overload that passes bMultiSearch as false.
	 */
	public static RvGenericTubeItem detectSnake(Point3d startCenter, Vector3d startDirection, double startRadius, RvOctreeContext octreeContext,
			int nbSuccessiveStepsWithNoInfoAllowed, Path algoResultPath, String seedName,
			Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes,
			boolean bUpdateOnTheFly, RvDEItemGroup parentGroup)
	{
		return detectSnake(startCenter, startDirection, startRadius, octreeContext,
				nbSuccessiveStepsWithNoInfoAllowed, algoResultPath, seedName,
				temporarilyLoadedOctreeNodes, bUpdateOnTheFly, parentGroup, false);
	}	
	
	/**
	 * Builds a system placed ahead of the last valid element, oriented along the current direction.
	 * @param pointsDePassage
	 * @param startCenter
	 * @param startDirection
	 * @param stepInMeters
	 * @param nbSuccessiveStepsWithNoInfo
	 * @return
	 */
	private static RvCartesianSystem calculateSeekingHead(List<RvCircleSearchElement> pointsDePassage,
			Point3d startCenter, Vector3d startDirection, double stepInMeters, int nbSuccessiveStepsWithNoInfo)
	{
		// The seeking head sits at startCenter when the list is empty; otherwise it sits one step
		// ahead of the last element's centre, along the estimate from getCurrentDirection.
		RvCircleSearchElement ultimateValidSe = RvUtil.isNullOrEmpty(pointsDePassage) ? null : pointsDePassage.get(pointsDePassage.size()-1);
		
		Vector3d currDirection = ultimateValidSe == null ? startDirection : getCurrentDirection(pointsDePassage);
		
		Point3d ultimateValidPosition = ultimateValidSe == null ? null : ultimateValidSe.getCenter();
		Point3d currPosition = ultimateValidPosition == null ? startCenter : RvUtilGeom.additionne(ultimateValidPosition, currDirection, stepInMeters);
		
		// Every step without information pushes the head one more step ahead. With a step of 0.1
		// and two such steps, a last centre at the origin heading along x gives 0.1 + 0.2 = 0.3.
		currPosition = RvUtilGeom.additionne(currPosition, currDirection, nbSuccessiveStepsWithNoInfo * stepInMeters);
		
		RvCartesianSystem seekingHead = new RvCartesianSystem();
		seekingHead.setOrigin(currPosition);
		// The frame's vertical axis is aligned with the heading, so the frame's z points forward.
		seekingHead.setVerticalAxis(currDirection, /* green = */false);
		
		return seekingHead;
	}	
		
	/**
	 * Loops step by step until speculation has exceeded its limit twice, or once when no second
	 * chance is possible. The tube is refreshed after every step, and the returned tube is either
	 * the live one or a new one built from the final points.
	 */
	public static RvGenericTubeItem detectSnake(Point3d startCenter, Vector3d startDirection, double startRadius, RvOctreeContext octreeContext,
			int nbSuccessiveStepsWithNoInfoAllowed, Path algoResultPath, String seedName,
			Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes,
			boolean bUpdateOnTheFly, RvDEItemGroup parentGroup,
			boolean bMultiSearch)
	{
		// tolerance used when simplifying the tube line, relative to the radius
		double distanceToleranceRatioWrtRadius = 0.10;

		// Rotule lengths run from 3 radii downward in 8 steps of (3 - 0.8) / 8 = 0.275 radii: 3,
		// 2.725, …, 1.075. The loop stops before reaching 0.8 itself.
		double rotuleLengthRatioMax = 3;
		double rotuleLengthRatioMin = 0.8;
		int nbRotuleLengthSteps = 8;
		
		// A fitted axis is kept only if it lies within 45° of the direction searched.
		double angleThreshold = RvUtilGeom.deg2rad(45);
		double angleThresholdCos = Math.cos(angleThreshold);
		
		// Turns of 5° or less do not widen the search, and extra candidate headings are spaced 5°
		// apart.
		double tinyAngleThreshold = RvUtilGeom.deg2rad(5);
		double angleStep = RvUtilGeom.deg2rad(5);
		
		double deltaRotuleLengthRatio = rotuleLengthRatioMax - rotuleLengthRatioMin;
		double deltaRotuleStep = deltaRotuleLengthRatio / nbRotuleLengthSteps;
		
		RvProject project = octreeContext.getProject();
		
		int iStep = 0;
		boolean bDone = false;

		Vector3d currDirection = startDirection;
		Point3d currCenter = startCenter;
		double currRadius = startRadius;

		// The blind-advance limit is six radii. Each blind step moves three radii, so with radius
		// 0.1 the limit is 0.6, and the third straight blind step (0.9) triggers the stop.
		double maxStretchNoInfoWrtRadius = 6;
		
		double currStretchNoInfo = 0;
		
		// pointsDePassageSave stays null until the second chance is used; it then holds the purged
		// list from before that retry.
		List<RvTriplet<Point3d, Double, Integer>> pointsDePassageSave = null;
		
		List<RvTriplet<Point3d, Double, Integer>> pointsDePassage = new ArrayList<RvTriplet<Point3d, Double, Integer>>();
		// The seed is tagged SEED, so the FAKE purge keeps it. The list therefore never becomes
		// empty, and the final mean radius never divides by zero.
		pointsDePassage.add(new RvTriplet<Point3d, Double, Integer>(currCenter, currRadius, SEED));
		
		RvGenericTubeItem embeddingTubeTmp = null;
		RvGenericTubeItem tubeTmp = null;
		
		while (!bDone)
		{
			iStep++;
			
			Rvlog.logger.debug("STEP " + iStep);
			
			// The query box always uses the longest rotule, 3 radii; shorter rotules only trim the
			// same points further.
			double rotuleLength = rotuleLengthRatioMax  * currRadius;
			
			// combien de points dispose-t-on pour rechercher le composant FINAL ?
			List<IRvSpatialIndexingRecord> slicePoints = getPointsTowards(currCenter, currDirection, octreeContext, currRadius, rotuleLength, temporarilyLoadedOctreeNodes);
			
			// With no points ahead, the centre moves one full box length and the point is tagged
			// FAKE.
			if (RvUtil.isNullOrEmpty(slicePoints))
			{
				currCenter = RvUtilGeom.additionne(currCenter, currDirection, rotuleLength);
				pointsDePassage.add(new RvTriplet<Point3d, Double, Integer>(currCenter, currRadius, FAKE));
				
				currStretchNoInfo += rotuleLength;
				Rvlog.logger.debug("   we don't have any points here => we keep moving towards " + currDirection + " (currStretchNoInfo = " + currStretchNoInfo + ")");
			}
			else
			{
				// on determine la nouvelle direction
				RvTriplet<Vector3d, Double, Double> newVertebraInfo = null;
				try
				{
					// This local list hides the static searchDirections field. The current
					// direction is always tried first.
					List<Vector3d> searchDirections = new ArrayList<Vector3d>();
					searchDirections.add(currDirection);
					
					// Left false, so the voxel-form filter in detectNewDirection is not run from
					// this method.
					boolean bFilterPoints = false;
					
					// With more than three points, the angle between the last two segments sets
					// how wide a fan of extra headings is tried.
					if (pointsDePassage.size() > 3)
					{
						RvTriplet<Point3d, Double, Integer> lastVertebra = pointsDePassage.get(pointsDePassage.size() - 1);
						RvTriplet<Point3d, Double, Integer> prevVertebra = pointsDePassage.get(pointsDePassage.size() - 2);
						RvTriplet<Point3d, Double, Integer> prevPrevVertebra = pointsDePassage.get(pointsDePassage.size() - 3);
						Point3d lastP = lastVertebra.getFirst(),
								prevP = prevVertebra.getFirst(),
								prevPrevP = prevPrevVertebra.getFirst();
						Vector3d lastV = RvUtilGeom.vecteurUnitaire(prevP, lastP),
								prevV = RvUtilGeom.vecteurUnitaire(prevPrevP, prevP);
						Vector4d axisAngle = RvMatrixTransformation.getAxisAngle_Vector4(prevV, lastV);
						if (axisAngle != null)
						{
							double angle = axisAngle.w;
							Vector3d axis = new Vector3d(axisAngle.x, axisAngle.y, axisAngle.z);
							// For a turn larger than 5°, headings are rotated from the last
							// segment direction about the turn axis, alternating sides.
							if (Math.abs(angle) > tinyAngleThreshold)
							{
								double searchAngle = 2 * angle;

								// The fan spans twice the last turn. A 12° turn gives 24° / 5° = 4
								// steps, so it adds ±5°, ±10° and ±15°: six headings after
								// currDirection.
								int nbSteps = (int) (Math.abs(searchAngle) / angleStep);
								if (nbSteps > 0) // should be redundant
								{
									for (int i = 1 ; i < nbSteps ; i++)
									{
										searchDirections.add(RvMatrixTransformation.rotateVectorFast(lastV, axis, i*angleStep));
										searchDirections.add(RvMatrixTransformation.rotateVectorFast(lastV, axis, -i*angleStep));
									}
								}
							}
						}
					}
					
					// The first heading that yields an accepted fit wins, so the order of
					// searchDirections matters.
					for (Vector3d searchDir : searchDirections)
					{
						newVertebraInfo = detectNewDirectionUsingAdaptiveRotule(currCenter, searchDir, slicePoints, currRadius, rotuleLengthRatioMax,
								deltaRotuleStep, nbRotuleLengthSteps, angleThresholdCos, bFilterPoints);
						if (newVertebraInfo != null) break;
					}
					
					// The fitted axis becomes the new heading. The centre advances by the fitted
					// length, and the speculation counter resets.
					if (newVertebraInfo != null)
					{
						currDirection = newVertebraInfo.getFirst();
						double vertebraLength = newVertebraInfo.getThird();
						
						currCenter = RvUtilGeom.additionne(currCenter, currDirection, vertebraLength);
						pointsDePassage.add(new RvTriplet<Point3d, Double, Integer>(currCenter, currRadius, REAL));
						
						currStretchNoInfo = 0;
					}
				}
				catch (Exception e)
				{
					// Any exception during fitting is logged and then treated like a failed fit in
					// the block below.
					Rvlog.logger.error("error in detectSnake");
					Rvlog.logger.error(Rvlog.toString(e));
				}
				
				// Reached both when no heading fitted and when an exception occurred. The centre
				// advances a full box length blindly.
				if (newVertebraInfo == null)
				{
					// on n'a pas trouve de composant par rotule => on va tout droit
					currCenter = RvUtilGeom.additionne(currCenter, currDirection, rotuleLength);
					pointsDePassage.add(new RvTriplet<Point3d, Double, Integer>(currCenter, currRadius, FAKE));
					
					currStretchNoInfo += rotuleLength;
					Rvlog.logger.debug("   it seems we have an obstacle here => we keep moving towards " + currDirection + " (currStretchNoInfo = " + currStretchNoInfo + ")");
				}
			}

			// The limit scales with currRadius, which stays equal to startRadius, so the threshold
			// is the same on every step.
			if (currStretchNoInfo > maxStretchNoInfoWrtRadius * currRadius)
			{
				Rvlog.logger.debug("   too much speculation => we have to stop");
				
				// on purge le truc de tout ce qui est detecte "fake" si toutefois on avait insere des elements dans \"pointsDePassage\" 
				List<RvTriplet<Point3d, Double, Integer>> pointsDePassageNettoye = new ArrayList<RvTriplet<Point3d, Double, Integer>>();
				// Speculative FAKE points are dropped, which leaves only the SEED and REAL points.
				for (RvTriplet<Point3d, Double, Integer> elem : pointsDePassage)
				{
					int info = elem.getThird();
					if (info == FAKE) continue;
					pointsDePassageNettoye.add(elem);
				}
				pointsDePassage = pointsDePassageNettoye;
				
				
				// The second chance is used only once, and only if more than two points remain
				// after the purge; the list is copied first so it can be restored.
				if (pointsDePassageSave == null && pointsDePassage.size() > 2)
				{
					Rvlog.logger.debug("   SECOND CHANCE :");
					
					pointsDePassageSave = new ArrayList<RvTriplet<Point3d, Double, Integer>>();
					pointsDePassageSave.addAll(pointsDePassage);
					
					// The last real point is removed, and the heading is recomputed from the two
					// points now at the end.
					RvTriplet<Point3d, Double, Integer> elemToRemove = pointsDePassage.get(pointsDePassage.size() - 1);
					Point3d removedPoint = elemToRemove.getFirst();
					pointsDePassage.remove(pointsDePassage.size() - 1);
					currStretchNoInfo = 0;
					
					RvTriplet<Point3d, Double, Integer> lastElem = pointsDePassage.get(pointsDePassage.size() - 1);
					RvTriplet<Point3d, Double, Integer> prevElem = pointsDePassage.get(pointsDePassage.size() - 2);
					currDirection = RvUtilGeom.vecteurUnitaire(prevElem.getFirst(), lastElem.getFirst());
					// The new centre comes from the removed point, the new heading and the element
					// before last via RvUtilGeom.intersectionDroitePlan. It is tagged FAKE so a
					// later purge drops it.
					currCenter = RvUtilGeom.intersectionDroitePlan(removedPoint, currDirection, prevElem.getFirst(), currDirection);
					pointsDePassage.add(new RvTriplet<Point3d, Double, Integer>(currCenter, currRadius, FAKE));
					// The counter restarts at one blind step, not zero. With radius 0.1 it
					// restarts at 0.3, so two more blind steps exceed 0.6.
					currStretchNoInfo += rotuleLength;
				}
				else
				{
					// When stopping, the copy saved before the retry is kept if it has more points
					// than the purged result of the retry.
					if (pointsDePassageSave != null && pointsDePassageSave.size() > pointsDePassage.size())
						pointsDePassage = pointsDePassageSave;
					bDone = true;
				}
			}
			
			Rvlog.logger.debug("   updating current node : now has " + pointsDePassage.size() + " knots, current direction is " + currDirection);
			
			// Called on every step, including the last one. Since bExcludeCurrentTube is false, no
			// exclusion tube is created by this call.
			RvGenericTubeItem[] result = updateCurrentTubeWithPoints(pointsDePassage, tubeTmp, embeddingTubeTmp,
					seedName, octreeContext, bUpdateOnTheFly, parentGroup, /* bSimplify = */true,
					distanceToleranceRatioWrtRadius, /* bExcludeCurrentTube = */false);
			
			if (result != null)
			{
				tubeTmp = result[0];
				embeddingTubeTmp = result[1];
				
				if (result[0] != null) Rvlog.logger.debug("                         : current snake composed of " + result[0].nbCalculatedVertices() + " vertices");
			}
		}
		
		// Removes the exclusion clipping from the octree context, if one exists, before returning.
		if (embeddingTubeTmp != null) octreeContext.removeVolumeClipping(embeddingTubeTmp);
		
		Rvlog.logger.debug("---> cylinder seed " + seedName + ": done analyzing " +
				(RvUtil.isNullOrEmpty(pointsDePassage) ? "" : (" => found pointsDePassage of size " + pointsDePassage.size())));
		
		// Every point stores currRadius, which this method never changes, so radiusMean equals
		// startRadius.
		List<Point3d> line = new ArrayList<>();
		double radiusMean = 0;
		for (RvTriplet<Point3d, Double, Integer> elem : pointsDePassage)
		{
			line.add(elem.getFirst());
			radiusMean += elem.getSecond();
		}
		radiusMean /= pointsDePassage.size();
		
		RvGenericTubeItem tube = null;
		
		{
			// With live updating, the tube already shown is returned. Otherwise a new tube is
			// built from the unsimplified line.
			if (bUpdateOnTheFly && tubeTmp != null) tube = tubeTmp;
			else
			{
				tube = new RvGenericTubeItem(/* sfx = */null, project);
				tube.setWithElbows_DUM(false);
				tube.setGeometry_DUM(line);
				tube.setRadius(radiusMean, /* fug = */false);
				tube.name(seedName, /* bWatch = */false);
				tube.doneCreating_DUM();
			}
		}
		
		return tube;
	}
	
	/**
	 * Collects the points lying in a box of width 3 radii that starts at currCenter
	 * and extends over rotuleLength along currDirection.
	 * @param currCenter
	 * @param currDirection
	 * @param octreeContext
	 * @param currRadius
	 * @param rotuleLength
	 * @return
	 */
	private static List<IRvSpatialIndexingRecord> getPointsTowards(Point3d currCenter, Vector3d currDirection, RvOctreeContext octreeContext,
			double currRadius, double rotuleLength, Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes)
	{
		// The box is three radii wide, centred on the axis, and runs from the centre forward over
		// rotuleLength only.
		double width = 3 * currRadius;
		 
		// A null argument gives null, which the caller treats the same as an empty result.
		if (octreeContext == null || currCenter == null || currDirection == null) return null;

		RvProject project = octreeContext.getProject();
		
		RvCartesianSystem sliceCartesian = new RvCartesianSystem();
		sliceCartesian.setOrigin(currCenter);
		sliceCartesian.setVerticalAxis(currDirection, /* green = */false);
		
		// Box bounds are given in sliceCartesian, whose z axis is the search direction, so z in
		// [0, rotuleLength] means ahead of the centre.
		RvGenericBoxItem sliceArea = RvGenericBoxItem.createBox(sliceCartesian, project, -width/2, -width/2, 0, width/2, width/2, rotuleLength,
				"", 0, /* bAdaptable = */false, /* bWatchName = */false, /* projXY = */false, /* bDoubleWalls = */false, false);
		
		List<RegionContainer> insideTheseVolumes = new ArrayList<RegionContainer>();
		insideTheseVolumes.add(new ClippingContainer(sliceArea, project));

		// CopyOnWriteArrayList accepts concurrent adds. Each add copies the backing array, so cost
		// grows with the number of points collected.
		List<IRvSpatialIndexingRecord> slicePoints = new CopyOnWriteArrayList<IRvSpatialIndexingRecord>();
		Consumer<IRvSpatialIndexingRecord> whatToDo = rec ->
		{
			// Only the coordinates are kept, copied into a new Coord3D for each point.
			slicePoints.add(new Coord3D(rec.getCoordsD()));
		};

		octreeContext.forEachLeafNodePointInsideVolume(sliceArea,
				whatToDo, null, 1, false, false,
				null, 2, null,
				0, null, true);

		return slicePoints;
	}
	
	/**
	 * Tries decreasing rotule lengths until a direction close enough to currDirection is found.
	 * @param currCenter
	 * @param currDirection
	 * @param slicePoints
	 * @param currRadius
	 * @param rotuleLengthRatioMax
	 * @param deltaRotuleStep
	 * @param nbRotuleLengthSteps
	 * @param angleThresholdCos
	 * @param bFilterPoints
	 * @return
	 */
	private static RvTriplet<Vector3d, Double, Double> detectNewDirectionUsingAdaptiveRotule(Point3d currCenter, Vector3d currDirection,
			List<IRvSpatialIndexingRecord> slicePoints, double currRadius,
			double rotuleLengthRatioMax, double deltaRotuleStep, int nbRotuleLengthSteps,
			double angleThresholdCos, boolean bFilterPoints)
	{
		RvTriplet<Vector3d, Double, Double> newVertebraInfo = null;
		
		// Tries the longest rotule first, on the same points each time; a fit too far from
		// currDirection is dropped and the next, shorter length is tried.
		for (int iRotuleStep = 0 ; iRotuleStep < nbRotuleLengthSteps ; iRotuleStep++)
		{					
			// With ratio 3, a step of 0.275 and radius 0.1, the tries use lengths 0.3, 0.2725,
			// 0.245, and so on.
			double rotuleLength = (rotuleLengthRatioMax - iRotuleStep * deltaRotuleStep) * currRadius;
			newVertebraInfo = detectNewDirection(currCenter, currDirection, slicePoints, currRadius, rotuleLength, bFilterPoints);
			if (newVertebraInfo != null)
			{
				Vector3d newDirection = newVertebraInfo.getFirst();
				if (RvUtilGeom.areSimilar(newDirection, currDirection, angleThresholdCos, false))
				{ // indeed, we have found a good direction for the current vertebra
					return newVertebraInfo;
				}
				else
				{
					Rvlog.logger.debug("   we found a vertebra but its angle is too big");
					newVertebraInfo = null;
				}
			}
		}
		
		// Null means no length produced a fit both good enough and within the angle threshold.
		return null;
	}

	// fits a cylinder of radius currRadius to the points ahead of currCenter;
	// returns its axis, radius and length, or null when the fit is not good enough
	private static RvTriplet<Vector3d, Double, Double> detectNewDirection(Point3d currCenter, Vector3d currDirection,
			List<IRvSpatialIndexingRecord> slicePoints, double currRadius, double rotuleLength, boolean bFilterPoints)
	{
		// The fit is rejected if the fitter's score exceeds 1e-5.
		double scoreThreshold = 0.00001;
		
		if (RvUtil.isNullOrEmpty(slicePoints)) return null;
		if (currCenter == null || currDirection == null) return null;

		// A local frame is built with x along currDirection and y, z from the generic plane axes,
		// so a point's local x is its distance ahead of the centre.
		Vector3d[] planeAxes = RvCartesianSystem.getGenericPlaneAxis(currDirection, /* reversed = */false);
		Vector3d axisX = currDirection;
		Vector3d axisY = planeAxes[0];
		Vector3d axisZ = planeAxes[1];

		RvCartesianSystem rotuleSystem = new RvCartesianSystem();
		rotuleSystem.setOrigin(currCenter);
		rotuleSystem.setAxis(axisX, axisY, /* green = */false, false);
		
		// on ne garde que les points situes devant le centre, a moins de "rotuleLength", exprimes dans le repere de la rotule
		List<IRvSpatialIndexingRecord> slicePointsInRotuleSys = new ArrayList<IRvSpatialIndexingRecord>();
		double xmin = Double.POSITIVE_INFINITY;
		double xmax = Double.NEGATIVE_INFINITY;
		for (IRvSpatialIndexingRecord rec : slicePoints)
		{
			Point3d P = rec.getCoordsD();
			
			double xloc = rotuleSystem.getLocalX(P);
			double yloc = rotuleSystem.getLocalY(P);
			double zloc = rotuleSystem.getLocalZ(P);

			// Only points ahead of the centre and within rotuleLength are kept. The query box is 3
			// radii long, so shorter rotules see fewer points.
			if (xloc < 0 || xloc > rotuleLength) continue;
			
			if (xloc < xmin) xmin = xloc;			
			if (xloc > xmax) xmax = xloc;
			
			slicePointsInRotuleSys.add(new SimpleCoord3D(xloc, yloc, zloc));
		}
		
		// retainedPointsInRotuleSys is the same list object as slicePointsInRotuleSys, not a copy.
		List<IRvSpatialIndexingRecord> retainedPointsInRotuleSys = slicePointsInRotuleSys;

		if (bFilterPoints)
		{
			// Voxels are a tenth of the radius. The grid is probed at the 360 unit-circle points
			// scaled by currRadius, with first coordinate 0, and the forms found there are
			// gathered.
			double voxelSize = currRadius / 10.f;
			RvVoxelGrid grid = new RvVoxelGrid(100, voxelSize, slicePointsInRotuleSys, null);
			grid.identifyDistinctForms();
			// voir si dans l'un ou l'autre de ces voxels on trouve des points
			Set<Integer> retainedFormIds = new HashSet<Integer>();
			for (Point2f Punit : unitCircle)
			{
				IRvVoxel cell = grid.getCell(0, currRadius*Punit.x, currRadius*Punit.y);
				if (cell != null) retainedFormIds.add(cell.getFormId());
			}
			
			for (Integer formId : retainedFormIds)
			{
				RvVoxelForm form = grid.getForm(formId);
				if (form == null || RvUtil.isNullOrEmpty(form.getPoints())) continue;
				retainedPointsInRotuleSys.addAll(form.getPoints());
			}
		}
		
		// we will now perform a cylinder fitting operation
		
		{
			// Starting values for the two fitted parameters.
			// RvAlgoCylinderRotuleLevenbergMarquardt.getAxis later turns the optimized pair into
			// an axis in the rotule frame.
			double[] parametresInitiaux = new double[2];
			parametresInitiaux[0] = 0.5f*Math.PI;
			parametresInitiaux[1] = 0.f;
		
			// pointsScores receives one value per retained point from the fitter; only the overall
			// score is checked here.
			double[] pointsScores = new double[retainedPointsInRotuleSys.size()];
			
			RvMeanSquareFitParameters fitter = new RvAlgoCylinderRotuleLevenbergMarquardt(currRadius);
			fitter.setParameters(parametresInitiaux);
			fitter.methodeLevenbergMarquardt(retainedPointsInRotuleSys, /* iterationMax = */null, pointsScores);
			double[] parametresOptimises = fitter.getParameters();
			// Null parameters or a score above the threshold mean no usable cylinder.
			if (parametresOptimises == null || fitter.getScore() > scoreThreshold) return null;
			
			Vector3d axisInRotuleSys = RvAlgoCylinderRotuleLevenbergMarquardt.getAxis(parametresOptimises);
			
			// The sign of a fitted axis is arbitrary, so it is flipped to point forward (positive
			// local x), the same way as currDirection.
			if (axisInRotuleSys.x < 0)
			{
				axisInRotuleSys.negate();
			}
			
			// The vertebra length is the largest projection of a retained point on the axis;
			// projections from 0.02 to 0.27 give a length of 0.27.
			double lengthMax = Double.NEGATIVE_INFINITY;
			for (IRvSpatialIndexingRecord rec : retainedPointsInRotuleSys)
			{
				double scal = RvUtilGeom.produitScalaire(rec.getXD(), rec.getYD(), rec.getZD(), axisInRotuleSys.x, axisInRotuleSys.y, axisInRotuleSys.z);
				if (scal > lengthMax) lengthMax = scal;
			}

			// The axis is turned back into world coordinates. The radius is returned unchanged,
			// since only the axis is fitted.
			Vector3d axis = rotuleSystem.localToGlobal_Vector(axisInRotuleSys.x, axisInRotuleSys.y, axisInRotuleSys.z);

			return new RvTriplet<Vector3d, Double, Double>(axis, currRadius, lengthMax);
		}
	}

	/**
	 * Updates (or creates) the displayed tube and, when requested, the exclusion tube from the passage points.
	 * @param pointsDePassage
	 * @param tube
	 * @param embeddingTube
	 * @param seedName
	 * @param octreeContext
	 * @param bUpdateOnTheFly
	 * @param parentGroup
	 * @param bSimplify
	 * @param distanceToleranceRatioWrtRadius
	 * @param bExcludeCurrentTube
	 * @return
	 */
	private static RvGenericTubeItem[] updateCurrentTubeWithPoints(List<RvTriplet<Point3d, Double, Integer>> pointsDePassage,
			RvGenericTubeItem tube, RvGenericTubeItem embeddingTube, String seedName, RvOctreeContext octreeContext,
			boolean bUpdateOnTheFly, RvDEItemGroup parentGroup, boolean bSimplify, double distanceToleranceRatioWrtRadius,
			boolean bExcludeCurrentTube)
	{
		// Fewer than two points, or no context, gives null, and the caller then keeps its previous
		// tubes.
		if (pointsDePassage == null || pointsDePassage.size() < 2 || octreeContext == null) return null;
		
		// Lines of five points or fewer are never simplified. The exclusion tube is 1.2 times the
		// mean radius.
		int nbPointsMinForSimplification = 5;
		double embeddingTubeInflateRatio = 1.2;

		RvProject project = octreeContext.getProject();
		
		{
			double radiusMeanSoFar = 0;
			List<Point3d> lineSoFar;
			lineSoFar = new ArrayList<>();
			for (RvTriplet<Point3d, Double, Integer> elem : pointsDePassage)
			{
				lineSoFar.add(elem.getFirst());
				radiusMeanSoFar += elem.getSecond();
			}
			radiusMeanSoFar /= pointsDePassage.size();
			
			// lineSimplified is the same list as lineSoFar. The return value of simplifyLine3d is
			// not used, so simplification reaches the tubes only through changes made to this
			// list.
			List<Point3d> lineSimplified = lineSoFar;
			
			if (bSimplify)
			{
				if (pointsDePassage.size() > nbPointsMinForSimplification)
				{
					// The tolerance scales with the radius: ratio 0.10 and mean radius 0.05 give
					// 0.005, cast to float.
					double distanceTolerance = distanceToleranceRatioWrtRadius * radiusMeanSoFar;
					RvAlgoPolygon.simplifyLine3d(lineSimplified, (float) distanceTolerance);
				}
			}
			
			RvGenericTubeItem tubeTmp = tube;
			RvGenericTubeItem embeddingTubeTmp = embeddingTube;
			
			// The live tube is touched only when updating on the fly and a parent group is given;
			// otherwise the tube passed in is returned as is.
			if (bUpdateOnTheFly && parentGroup != null)
			{
				boolean bAlreadyAddedToDE = true;
				if (tubeTmp == null)
				{
					bAlreadyAddedToDE = false;
					
					tubeTmp = new RvGenericTubeItem(/* sfx = */null, project);
					tubeTmp.setWithElbows_DUM(false);
					tubeTmp.name(seedName, /* bWatch = */false);
				}
				
				tubeTmp.setGeometry_DUM(lineSimplified);
				tubeTmp.setRadius(radiusMeanSoFar, /* fug = */false);
				
				// Inner fields are recalculated before the structure event is fired. The tube is
				// introduced to the group only on the call that creates it.
				tubeTmp.calculateInnerFields();

				tubeTmp.fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, /* bMainEvent = */true);
				
				if (!bAlreadyAddedToDE) tubeTmp.introduceToDE(parentGroup, /* sfx = */null, /* store = */true, /* broadcastEvent = */true, /* checkOut = */false, true);
			}

			if (bExcludeCurrentTube)
			{
				if (embeddingTubeTmp == null)
				{
					embeddingTubeTmp = new RvGenericTubeItem(/* sfx = */null, project);
					embeddingTubeTmp.setWithElbows_DUM(false);
					// The exclusion clipping is registered once, when the tube is created. Later
					// calls only reshape it, and the caller removes it at the end.
					octreeContext.addVolumeClipping(embeddingTubeTmp, project, RvClippingManager.ClippingState.EXCLUDE);
				}
				
				embeddingTubeTmp.setGeometry_DUM(lineSimplified);
				embeddingTubeTmp.setRadius(embeddingTubeInflateRatio * radiusMeanSoFar, /* fug = */false);
				embeddingTubeTmp.doneCreating_DUM();
			}
			
			// Returns the displayed tube and the exclusion tube, in that order; either may be
			// null.
			RvGenericTubeItem[] result = new RvGenericTubeItem[2];
			result[0] = tubeTmp;
			result[1] = embeddingTubeTmp;
			
			return result;
		}
	}
}

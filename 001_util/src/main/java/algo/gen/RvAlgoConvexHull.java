/*
 * Computes 2D convex hulls as lists of indices into the caller's point list, using a gift-wrapping
 * walk. getConvexHullJarvis_Point2d is the core walk. getConvexHull maps its indices to points.
 * The Optim variant first drops interior points with prune_Point2d and maps the subset indices
 * back. getMinimumPointsConvexHull strips coincident and collinear vertices from the walk's
 * output. getDirectionalConvexHull projects 3D records onto a plane facing an eye point and runs
 * the same walk on the resulting 2D coordinates; most paths report degenerate input as null.
 */
package algo.gen;

import algo.primitives.RvAlgoPolygon;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;

import settings.RvAlgoSettings;

import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector2d;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;

public class RvAlgoConvexHull {

	/**
	 * Returns null when the walk yields two vertices or fewer, since no polygon remains; otherwise
	 * the walk order is kept and only redundant vertices are removed.
	 */
	public static List<Integer> getMinimumPointsConvexHull(List<Point2d> points)
	{
		List<Integer> rawConvexHull = RvAlgoConvexHull.getConvexHullJarvis_Point2d(points);
		if (rawConvexHull == null || rawConvexHull.size() <= 2)
			return null;

		return RvAlgoConvexHull.getMinimumPointsConvexHull(rawConvexHull, points);
	}

	/**
	 * Works in two passes over the hull order. First, consecutive vertices closer than EPSILON
	 * collapse onto the first kept one, and the closing vertex is dropped if it coincides with the
	 * first. Then a vertex is dropped when the edges entering and leaving it are parallel: for
	 * (0,0),(1,0),(2,0),(2,2), the point (1,0) goes because both unit edges around it are (1,0),
	 * with dot product 1.
	 */
	private static List<Integer> getMinimumPointsConvexHull(List<Integer> convexHull, List<Point2d> points)
	{
		ArrayList<Integer> pointsNotIdenticalIndices = new ArrayList<Integer>();
		pointsNotIdenticalIndices.add(convexHull.get(0));
		Point2d currPivot = points.get(pointsNotIdenticalIndices.get(pointsNotIdenticalIndices.size() - 1));

		for (int i = 1; i < convexHull.size(); i++)
		{
			Point2d P = points.get(convexHull.get(i));
			Point2d PtoCompare = currPivot;
			boolean bKeep = false;

			// Squared distance is compared with squared EPSILON, so no square root is needed;
			// measuring from currPivot, the last kept vertex, lets a whole run of near-identical
			// points collapse to one.
			if ((P.x - PtoCompare.x) * (P.x - PtoCompare.x) + (P.y - PtoCompare.y) * (P.y - PtoCompare.y) > RvAlgoSettings.EPSILON * RvAlgoSettings.EPSILON)
			{
				// on garde ce point, on change l'origine
				bKeep = true;
				currPivot = P;
			}
			if (bKeep)
				pointsNotIdenticalIndices.add(convexHull.get(i));
		}
		// verification du premier:
		Point2d firstP = points.get(pointsNotIdenticalIndices.get(0));
		Point2d lastP = points.get(pointsNotIdenticalIndices.get(pointsNotIdenticalIndices.size() - 1));

		if ((lastP.x - firstP.x) * (lastP.x - firstP.x) + (lastP.y - firstP.y) * (lastP.y - firstP.y) < RvAlgoSettings.EPSILON * RvAlgoSettings.EPSILON)
		{
			// les 2 points sont identiques, il en faut enlever un
			pointsNotIdenticalIndices.remove(pointsNotIdenticalIndices.size() - 1);
		}

		if (pointsNotIdenticalIndices.size() <= 2)
			return null;

		ArrayList<Vector2d> convexHullV = new ArrayList<Vector2d>();

		for (int i = 0; i < pointsNotIdenticalIndices.size(); i++)
		{
			Point2d P1 = points.get(pointsNotIdenticalIndices.get(i));
			Point2d P2 = points.get(pointsNotIdenticalIndices.get((i + 1) % pointsNotIdenticalIndices.size()));
			Vector2d V = new Vector2d(P2.x - P1.x, P2.y - P1.y);
			V.normalize();
			convexHullV.add(V);
		}

		ArrayList<Boolean> flags = new ArrayList<Boolean>();
		for (int i = 0; i < pointsNotIdenticalIndices.size(); i++)
			flags.add(true);

		// Edge i-1 enters vertex i and edge i leaves it, so an absolute dot product near 1 means
		// vertex i lies on a straight line; the loop starts at 1, so vertex 0 is always kept.
		for (int i = 1; i < convexHullV.size(); i++)
		{
			Vector2d V1 = convexHullV.get(i - 1);
			Vector2d V2 = convexHullV.get(i);
			double scal = RvUtilGeom.produitScalaire(V1, V2);
			if (Math.abs(scal) > 1 - RvAlgoSettings.EPSILON)
				flags.set(i, false);
		}

		ArrayList<Integer> optimizedConvexHull = new ArrayList<Integer>();

		for (int i = 0; i < pointsNotIdenticalIndices.size(); i++)
		{
			if (flags.get(i))
				optimizedConvexHull.add(pointsNotIdenticalIndices.get(i));
		}

		if (optimizedConvexHull.size() <= 2)
			return null;

		return optimizedConvexHull;
	}

	/**
	 * Gives the same hull as getConvexHullJarvis_Point2d but indexed into the full list: the walk
	 * runs on the pruned subset, and each subset index is mapped back through
	 * pointIndicesRetained. An empty input gives an empty list.
	 */
	public static List<Integer> getConvexHullJarvisOptim_Point2d(List<Point2d> points)
	{
		if (points == null)
			return null;

		List<Integer> pointIndicesRetained = RvAlgoConvexHull.prune_Point2d(points);

		List<Point2d> pointsRetained = new ArrayList<Point2d>();
		for (int ind : pointIndicesRetained)
			pointsRetained.add(points.get(ind));

		List<Integer> convexHullIndices = RvAlgoConvexHull.getConvexHullJarvis_Point2d(pointsRetained);
		if (convexHullIndices == null)
			return null;

		List<Integer> pointIndices = new ArrayList<Integer>();
		// Returns null above if the Jarvis walk returned null, for example when every point coincides.
		for (int ind : convexHullIndices)
			pointIndices.add(pointIndicesRetained.get(ind));

		return pointIndices;
	}

	public static List<Point2d> getConvexHull(List<Point2d> points)
	{
		if (points == null)
			return null;

		List<Integer> convexHull = RvAlgoConvexHull.getConvexHullJarvis_Point2d(points);
		if (convexHull == null)
			return null;

		List<Point2d> convexHullPoints = new ArrayList<Point2d>();
		for (Integer index : convexHull)
			convexHullPoints.add(points.get(index));

		return convexHullPoints;
	}

	/**
	 * Gift-wrapping walk that returns vertex indices in walk order; any exception, for example
	 * running out of unvisited candidates, is logged and becomes null.
	 */
	public static List<Integer> getConvexHullJarvis_Point2d(List<Point2d> points)
	{
		if (points == null)
			return null;

		try
		{

			List<Integer> pointIndices = new ArrayList<Integer>();

			// With three points or fewer, every index is returned in input order, without checking
			// orientation, coincidence or collinearity.
			if (points.size() <= 3)
			{
				int ctr = 0;
				for (Point2d P : points)
				{
					pointIndices.add(ctr);
					ctr++;
				}
				return pointIndices;
			}

			// initialisation de l'algo
			int indexBas = -1;
			// Starts from the point with the lowest y, so every other point lies on or above it;
			// on ties the first such index wins because the comparison is strict.
			double valBas = Double.MAX_VALUE;
			for (int i = 0; i < points.size(); i++)
			{
				Point2d P = points.get(i);
				if (P.y < valBas)
				{
					valBas = P.y;
					indexBas = i;
				}
			}
			pointIndices.add(indexBas);

			// construction de la liste affectee
			ArrayList<Boolean> flags = new ArrayList<Boolean>();
			for (int i = 0; i < points.size(); i++)
				flags.add(false);

			Point2d U = points.get(indexBas);
			double compXMax = Double.NEGATIVE_INFINITY;
			int indexV = -1;
			// The second vertex maximises the x component of the unit vector from U, which is the
			// smallest angle from the +x axis. Points coinciding with U are skipped, and if all
			// points coincide there is no direction, so null is returned.
			for (int i = 0; i < points.size(); i++)
			{
				if (i != indexBas)
				{
					Point2d P = points.get(i);
					Vector2d UP = new Vector2d(P.x - U.x, P.y - U.y);
					if (UP.lengthSquared() != 0)
					{
						UP.normalize();
						if (UP.x > compXMax)
						{
							compXMax = UP.x;
							indexV = i;
						}
					}
				}
			}

			if (indexV == -1)
				return null;

			// flags marks placed vertices so they are never chosen again; the start vertex is
			// never flagged, which is what lets the walk select it and close the loop.
			flags.set(indexV, true);
			pointIndices.add(indexV);
			int indPrev = indexBas;
			int indNext = -1;

			boolean bDone = false;
			while (!bDone)
			{
				Point2d V = points.get(indexV);
				Point2d Vprev = points.get(indPrev);
				Vector2d Vprev_V = new Vector2d(V.x - Vprev.x, V.y - Vprev.y);
				Vprev_V.normalize();

				double scalMax = Double.NEGATIVE_INFINITY;
				indNext = -1;

				// Picks the unflagged point whose direction from V is closest to the previous edge
				// direction, i.e. the largest dot product and smallest turn. Example: after the
				// edge (0,0)→(2,0), the candidates (2,2), (0,2) and (1,1) give dot products 0,
				// about -0.707 and about -0.707, so (2,2) comes next.
				for (int i = 0; i < points.size(); i++)
				{
					if (flags.get(i) == false)
					{
						Point2d W = points.get(i);
						Vector2d VW = new Vector2d(W.x - V.x, W.y - V.y);
						if (VW.lengthSquared() == 0)
							continue;

						VW.normalize();
						double scal = RvUtilGeom.produitScalaire(Vprev_V, VW);
						if (scal > scalMax)
						{
							scalMax = scal;
							indNext = i;
						}
					}
				}

				// Reaching the start vertex again closes the hull; it is not appended a second
				// time, so each vertex appears once.
				if (indNext == indexBas)
				{
					bDone = true;
					return pointIndices;
				}
				// If no candidate was found, indNext stays -1 and flags.set throws, which the
				// catch below turns into null.
				flags.set(indNext, true);
				pointIndices.add(indNext);

				indPrev = indexV;
				indexV = indNext;
			}

			return pointIndices;
		}
		catch (Exception e)
		{
			Rvlog.logger.error(Rvlog.toString(e));
		}

		return null;
	}

	// keeps only the points lying outside a rectangle inscribed in the four extreme points
	private static List<Integer> prune_Point2d(List<Point2d> points)
	{
		List<Integer> retainedPointIndices = new ArrayList<Integer>();

		// A, B, C and D track the points with the largest x-y, largest x+y, smallest x-y and
		// smallest x+y. The rectangle [x1,x2]x[y1,y2] lies inside their quadrilateral, so a point
		// strictly inside it cannot be a hull vertex. Example: with extremes
		// (4,0),(4,4),(0,4),(0,0), the rectangle is [0,4]x[0,4] and (2,2) is dropped.
		Point2d A = new Point2d();
		Point2d B = new Point2d();
		Point2d C = new Point2d();
		Point2d D = new Point2d();

		Vector2d Ua = new Vector2d(1.0, 1.0);
		Ua.normalize();
		Vector2d Ub = new Vector2d(1.0, -1.0);
		Ub.normalize();
		boolean bFirst = true;
		double x1 = 0;
		double x2 = 0;
		double y1 = 0;
		double y2 = 0;

		int ctr = 0;
		for (Point2d P : points)
		{
			double XplusY = P.x + P.y;
			double XminusY = P.x - P.y;
			if (bFirst)
			{
				A.set(P);
				B.set(P);
				C.set(P);
				D.set(P);
				x1 = P.x;
				x2 = P.x;
				y1 = P.y;
				y2 = P.y;
				retainedPointIndices.add(ctr);
				bFirst = false;
			}
			else
			{
				// The first pass tests against the rectangle as built so far, so early points may
				// be kept that a later, larger rectangle covers; only kept points can move the
				// extremes.
				if (P.x > x1 && P.x < x2 && P.y > y1 && P.y < y2)
				{
					// ajout a la liste supprimee
				}
				else
				{
					// ajout a la liste
					retainedPointIndices.add(ctr);

					if (XminusY > A.x - A.y)
						A.set(P);
					if (XplusY > B.x + B.y)
						B.set(P);
					if (XminusY < C.x - C.y)
						C.set(P);
					if (XplusY < D.x + D.y)
						D.set(P);

					x1 = Math.max(C.x, D.x);
					x2 = Math.min(A.x, B.x);
					y1 = Math.max(A.y, D.y);
					y2 = Math.min(B.y, C.y);
				}
			}
			ctr++;
		}

		// deleting the points that do no more belong to the convex hull
		List<Integer> retainedPointIndicesSecondPass = new ArrayList<Integer>();

		// Every kept point is re-tested against the final rectangle; the strict inequalities keep
		// points lying on its boundary.
		for (int ind : retainedPointIndices)
		{
			Point2d P = points.get(ind);
			if (P.x > x1 && P.x < x2 && P.y > y1 && P.y < y2)
				continue;
			retainedPointIndicesSecondPass.add(ind);
		}

		retainedPointIndices.clear();
		retainedPointIndices = null;

		return retainedPointIndicesSecondPass;
	}

	/**
	 * Builds the hull of arbitrary point records as seen from eye. The records' centre is
	 * projected onto the unit sphere around eye, which gives the view direction n and the plane
	 * origin pivotUnit. Returns null if no parser fits the records or the walk fails.
	 */
	public static List<Point3d> getDirectionalConvexHull(List<?> tousLesPoints, Point3d eye)
	{
		double rayon = 1;// c'est la sphere unite
		Point3d pivot = RvAlgoPolygon.centreDuPolygone(tousLesPoints);
		Point3d pivotUnit = RvUtilGeom.projectionSurSphere(pivot, eye, rayon);

		Vector3d n = new Vector3d(pivotUnit.x - eye.x, pivotUnit.y - eye.y, pivotUnit.z - eye.z);
		n.normalize();

		RvCartesianSystem cartesian = new RvCartesianSystem();
		cartesian.setVerticalAxis(n, false);

		// u and v span the plane perpendicular to n, so dot products with them give 2D coordinates
		// on that plane.
		Vector3f u = cartesian.axisX();
		Vector3f v = cartesian.axisY();

		List<Point2d> tousLesPointsProj = new ArrayList<Point2d>();

		BiPredicate<Object, double[]> visitor = RvUtil.getPointParser(tousLesPoints);
		if (visitor == null)
			return null;

		// P is a scratch buffer that the parser fills for each record in turn.
		double[] P = new double[3];
		List<Object> tousLesPointsRetenus = new ArrayList<Object>();
		// Records the parser rejects are skipped; the kept records are listed so hull indices
		// map back to them.
		tousLesPoints.forEach(record -> {
			if (visitor.test(record, P) == false)
				return;
			tousLesPointsRetenus.add(record);

			Point3d Punit = RvUtilGeom.projectionSurPlan(new Point3d(P), pivotUnit, n, eye);

			// coordonnees
			Vector3d P0P = new Vector3d(Punit.x - pivotUnit.x, Punit.y - pivotUnit.y, Punit.z - pivotUnit.z);

			double scalU = RvUtilGeom.produitScalaire(P0P, u);
			double scalV = RvUtilGeom.produitScalaire(P0P, v);

			tousLesPointsProj.add(new Point2d(scalU, scalV));
		});

		List<Integer> convexHull = RvAlgoConvexHull.getConvexHullJarvis_Point2d(tousLesPointsProj);
		if (convexHull == null)
			return null;

		// Each hull index points into tousLesPointsRetenus; that record is parsed again so the
		// original 3D coordinates are returned, not the projected ones.
		List<Point3d> utilSurface = new ArrayList<Point3d>();
		for (Integer index : convexHull)
			if (visitor.test(tousLesPointsRetenus.get(index), P))
				utilSurface.add(new Point3d(P));

		return utilSurface;
	}
}

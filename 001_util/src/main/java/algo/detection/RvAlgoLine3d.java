package algo.detection;

import algo.gen.RvAlgo;
import algo.gen.RvEigenStructure;

import java.util.List;
import java.util.function.BiPredicate;

import javafx.util.Pair;

import rv3D.NotNull;

import tuples.Points;
import tuples.Vectors;

import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;

public class RvAlgoLine3d {
	/**
	 * 
	 * @param points (should be 3D Points)
	 * @return an orthogonal RvCartesianSystem so that Z value covers more or less the whole "line" extent.
	 */
	public static RvCartesianSystem getInnerSystem(@NotNull List<?> points) {
		// At least two points are needed to orient the axis from first to last.
		if (points == null || points.size() < 2) return null;
		BiPredicate<Object, double[]> visitor = RvUtil.getPointParser(points);
		if (visitor == null) return null;
		double[] Pfirst = new double[3];
		double[] Plast = new double[3];
		if (!visitor.test(points.get(0), Pfirst)) return null;
		if (!visitor.test(points.get(points.size()-1), Plast)) return null;
		
		// orient the main eigen vector from the first point towards the last one
		Vectors.Vector3d V = RvUtilGeom.vecteur(Pfirst[0], Pfirst[1], Pfirst[2], Plast[0], Plast[1], Plast[2]);
		RvEigenStructure eigenStruct = RvAlgo.calculateEigenStructure(points, null);
		Vectors.Vector3d lineDir = eigenStruct.eigenVectors[eigenStruct.indHighestValue];
		// Negates a copy so the eigen structure's own vector is left unchanged.
		if (RvUtilGeom.produitScalaire(lineDir, V) < 0) { lineDir = new Vectors.Vector3d(lineDir);lineDir.negate(); }
		RvCartesianSystem cartesian = new RvCartesianSystem();
		cartesian.setOrigin(eigenStruct.barycenter);
		// The main axis becomes local Z, so local Z along the points measures position along the
		// line.
		cartesian.setVerticalAxis(lineDir, true);
		return cartesian;
	}
	
	/**
	 * 
	 * @param points
	 * @param cartesian
	 * @return 2 points situated along Z axis
	 */
	public static Pair<Points.Point3d, Points.Point3d> getExtremePoints(@NotNull List<?> points, @NotNull RvCartesianSystem cartesian) {
		// The first point is parsed once to fail early on an unreadable cloud; points failing in
		// the loop are still read from the reused buffer.
		if (points == null || points.size() < 1) return null;
		BiPredicate<Object, double[]> visitor = RvUtil.getPointParser(points);
		if (visitor == null) return null;
		
		double[] p = new double[3];
		if (!visitor.test(points.get(0), p)) return null; 
		double minZ = Double.POSITIVE_INFINITY;
		double maxZ = Double.NEGATIVE_INFINITY;
		
		
		for (Object point : points) {
			visitor.test(point, p);
			double z = cartesian.getLocalZ(p);
			if (z < minZ) minZ = z;
			if (z > maxZ) maxZ = z;
		}
		
		// Guards against the loop never updating, such as NaN local Z values.
		if (minZ == Double.POSITIVE_INFINITY || maxZ == Double.NEGATIVE_INFINITY) return null;
		// Both extremes lie on the local Z axis through the origin, so they are projections onto
		// the line.
		Points.Point3d p0 = cartesian.localToGlobal(0, 0, minZ);
		Points.Point3d p1 = cartesian.localToGlobal(0, 0, maxZ);
		
		return new Pair<Points.Point3d, Points.Point3d>(p0, p1);
	}
	
	/**
	 * 
	 * @param points
	 * @return the extreme points of the cloud projected on its main axis through the barycenter
	 */
	public static Pair<Points.Point3d, Points.Point3d> getAverageLine(@NotNull List<?> points) {
		if (points == null || points.size() < 2) return null;
		// May be null for an unparsable cloud, in which case no line is returned.
		RvCartesianSystem cartesian = getInnerSystem(points);
		if (cartesian == null) return null;
		return getExtremePoints(points, cartesian);
	}
}

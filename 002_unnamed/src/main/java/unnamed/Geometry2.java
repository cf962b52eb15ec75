package unnamed;

import org.jogamp.vecmath.Tuple2i;

import tuples.Point3;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Tuple3;
import tuples.Vector3;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;
import util.geom.RvUtilGeom;

/**
 * Vector helpers on points and directions (the English names of {@link RvUtilGeom}): distances, products,
 * offsets and the meeting points of lines and planes. Float points give float results, other points double
 * ones. Normals and line directions are expected of unit length unless said otherwise.
 */
public final class Geometry2 {

	private Geometry2() {
	}

	public static double toRadians(double degrees) {
		return RvUtilGeom.deg2rad(degrees);
	}

	public static double toDegrees(double radians) {
		return RvUtilGeom.rad2deg(radians);
	}

	public static Vector3f xAxis() {
		return RvUtilGeom.axisXf();
	}

	public static Vector3f yAxis() {
		return RvUtilGeom.axisYf();
	}

	public static Vector3f zAxis() {
		return RvUtilGeom.axisZf();
	}

	public static Vector3d axisX() {
		return RvUtilGeom.axisX();
	}

	public static Vector3d axisY() {
		return RvUtilGeom.axisY();
	}

	public static Vector3d axisZ() {
		return RvUtilGeom.axisZ();
	}

	/** The vertical axis of the views (+Y, as view.gen.RvPanel.defaultVerticalAxis). */
	public static Vector3d up() {
		return RvUtilGeom.axisY();
	}

	public static Vector3d upVector() {
		return up();
	}

	public static Vector3f upAxis() {
		return RvUtilGeom.axisYf();
	}

	public static Vector3f defaultUp() {
		return upAxis();
	}

	// ---- distances

	public static double distance(double x1, double y1, double z1, double x2, double y2, double z2) {
		return RvUtilGeom.distance(x1, y1, z1, x2, y2, z2);
	}

	public static double distanceXYZ(double x1, double y1, double z1, double x2, double y2, double z2) {
		return distance(x1, y1, z1, x2, y2, z2);
	}

	public static double distance3(double x1, double y1, double z1, double x2, double y2, double z2) {
		return distance(x1, y1, z1, x2, y2, z2);
	}

	public static double distance(Tuple3 a, Tuple3 b) {
		return Math.sqrt(RvUtilGeom.distanceCarree(a, b));
	}

	public static double distanceBetween(Tuple3 a, Tuple3 b) {
		return distance(a, b);
	}

	public static double distanceSquared(Tuple3 a, Tuple3 b) {
		return RvUtilGeom.distanceCarree(a, b);
	}

	public static double squaredDistanceBetween(Tuple3 a, Tuple3 b) {
		return distanceSquared(a, b);
	}

	public static double distance(Tuple2i a, Tuple2i b) {
		return RvUtilGeom.distance(a.x, a.y, b.x, b.y);
	}

	/** Distance of the point from the plane through planePoint with the normal. */
	public static double distance(Tuple3 point, Tuple3 planePoint, Tuple3 normal) {
		return RvUtilGeom.distanceAuPlan(point.xd(), point.yd(), point.zd(), planePoint.xd(), planePoint.yd(),
				planePoint.zd(), normal.xd(), normal.yd(), normal.zd());
	}

	/** Signed distance of (x, y, z) from the plane through (px, py, pz) with the normal (nx, ny, nz). */
	public static double planeDistance(double x, double y, double z, double px, double py, double pz,
			double nx, double ny, double nz) {
		return dot(x - px, y - py, z - pz, nx, ny, nz);
	}

	/** Distance of the point from the line through linePoint along dir. */
	public static double distanceToLine(Point3 point, Point3 linePoint, Vector3 dir) {
		return RvUtilGeom.distanceALaDroite(point, linePoint, dir);
	}

	// ---- products

	public static double dot(double x1, double y1, double z1, double x2, double y2, double z2) {
		return RvUtilGeom.produitScalaire(x1, y1, z1, x2, y2, z2);
	}

	public static double dot(Tuple3 a, Tuple3 b) {
		return dot(a.xd(), a.yd(), a.zd(), b.xd(), b.yd(), b.zd());
	}

	public static double dotProduct(Tuple3 a, Tuple3 b) {
		return dot(a, b);
	}

	public static double length(Tuple3 v) {
		return Math.sqrt(dot(v, v));
	}

	/** The length of v along dir. */
	public static double projectLength(Tuple3 v, Tuple3 dir) {
		return dot(v, dir) / length(dir);
	}

	/** The coordinate of v along the axis. */
	public static double project(Tuple3 v, Tuple3 axis) {
		return dot(v, axis);
	}

	public static double offsetBy(Tuple3 v, Tuple3 axis) {
		return dot(v, axis);
	}

	public static Vector3d cross(Vector3 a, Vector3 b) {
		return RvUtilGeom.produitVectoriel(a, b);
	}

	public static Vector3f cross(Vector3f a, Vector3f b) {
		return RvUtilGeom.produitVectoriel(a, b);
	}

	public static Vector3d cross(Vector3 a, Vector3 b, boolean normalize) {
		Vector3d r = cross(a, b);
		if (normalize) {
			r.normalize();
		}
		return r;
	}

	public static Vector3d crossProduct(Vector3 a, Vector3 b) {
		return cross(a, b);
	}

	// ---- vectors between points

	/** a - b. */
	public static Vector3d subtract(Point3 a, Point3 b) {
		return RvUtilGeom.soustrait(a, b);
	}

	/** a - b. */
	public static Vector3d difference(Point3 a, Point3 b) {
		return RvUtilGeom.soustrait(a, b);
	}

	/** a - b. */
	public static Vector3f difference(Point3f a, Point3f b) {
		return RvUtilGeom.vecteur(b, a);
	}

	/** to - from. */
	public static Vector3d vectorBetween(Point3 from, Point3 to) {
		return RvUtilGeom.vecteur(from, to);
	}

	/** to - from. */
	public static Vector3f vectorBetween(Point3f from, Point3f to) {
		return RvUtilGeom.vecteur(from, to);
	}

	public static Vector3d vectorBetween(double x1, double y1, double z1, double x2, double y2, double z2) {
		return RvUtilGeom.vecteur(x1, y1, z1, x2, y2, z2);
	}

	public static Vector3f vectorOf(Point3f from, Point3f to) {
		return RvUtilGeom.vecteur(from, to);
	}

	/** The unit vector from from towards to; null where the points are the same. */
	public static Vector3d direction(Point3 from, Point3 to) {
		return RvUtilGeom.vecteurUnitaire(from.xd(), from.yd(), from.zd(), to.xd(), to.yd(), to.zd());
	}

	/** The unit vector from from towards to; null where the points are the same. */
	public static Vector3f direction(Point3f from, Point3f to) {
		return RvUtilGeom.vecteurUnitaire(from, to);
	}

	public static Vector3d directionBetween(Point3 from, Point3 to) {
		return direction(from, to);
	}

	public static Vector3d directionBetween(double x1, double y1, double z1, double x2, double y2, double z2) {
		return RvUtilGeom.vecteurUnitaire(x1, y1, z1, x2, y2, z2);
	}

	public static Vector3d directionFrom(Point3 from, Point3 to) {
		return direction(from, to);
	}

	public static Point3d midpoint(Point3d a, Point3d b) {
		return RvUtilGeom.centre(a, b);
	}

	public static Point3f midpoint(Point3f a, Point3f b) {
		return RvUtilGeom.centre(a, b);
	}

	// ---- moved points

	/** p + dir * distance. */
	public static Point3d offset(Point3 p, Vector3 dir, double distance) {
		return RvUtilGeom.additionne(p, dir, distance);
	}

	/** p + dir * distance. */
	public static Point3f offset(Point3f p, Vector3f dir, double distance) {
		return RvUtilGeom.additionne(p, dir, distance);
	}

	/** p + v (v a vector, or the position vector of a point). */
	public static Point3d offset(Tuple3 p, Tuple3 v) {
		return RvUtilGeom.additionne(p.xd(), p.yd(), p.zd(), v.xd(), v.yd(), v.zd());
	}

	public static Point3d translate(Point3 p, Vector3 v) {
		return RvUtilGeom.additionne(p, v);
	}

	public static Point3d offsetPoint(Point3 p, Vector3 dir, double distance) {
		return offset(p, dir, distance);
	}

	public static Point3f offsetPoint(Point3f p, Vector3f dir, double distance) {
		return offset(p, dir, distance);
	}

	public static Point3d shiftPoint(Point3 p, Vector3 dir, double distance) {
		return offset(p, dir, distance);
	}

	public static Point3d moveAlong(Point3 p, Vector3 dir, double distance) {
		return offset(p, dir, distance);
	}

	public static Point3d pointAlong(Point3 p, Vector3 dir, double distance) {
		return offset(p, dir, distance);
	}

	public static Point3d addScaled(Point3 p, Vector3 dir, double scale) {
		return offset(p, dir, scale);
	}

	public static Point3d projectPoint(Point3 origin, Vector3 dir, double t) {
		return offset(origin, dir, t);
	}

	// ---- lines and planes

	/** Where the line through linePoint along lineDir meets the plane through planePoint with the normal. */
	public static Point3d intersectLinePlane(Point3 linePoint, Vector3 lineDir, Point3 planePoint, Vector3 normal) {
		return RvUtilGeom.intersectionDroitePlan(planePoint, normal, linePoint, lineDir);
	}

	/** Where the line through linePoint along lineDir meets the plane through planePoint with the normal. */
	public static Point3d intersectPlane(Point3 planePoint, Vector3 normal, Point3 linePoint, Vector3 lineDir) {
		return RvUtilGeom.intersectionDroitePlan(planePoint, normal, linePoint, lineDir);
	}

	public static Point3d intersect(Point3 planePoint, Vector3 normal, Point3 linePoint, Vector3 lineDir) {
		return intersectPlane(planePoint, normal, linePoint, lineDir);
	}

	public static Point3d intersectPoints(Point3 planePoint, Vector3 normal, Point3 linePoint, Vector3 lineDir) {
		return intersectPlane(planePoint, normal, linePoint, lineDir);
	}

	public static Point3d projectPoint(Point3 planePoint, Vector3 normal, Point3 linePoint, Vector3 lineDir) {
		return intersectPlane(planePoint, normal, linePoint, lineDir);
	}

	/**
	 * The meeting point of the two lines, or the middle of their shortest joining segment where they do not
	 * meet; normalize for directions not of unit length.
	 */
	public static Point3d intersectLines(Point3 p1, Vector3 d1, Point3 p2, Vector3 d2, boolean normalize) {
		return RvUtilGeom.intersectionDroiteDroite(p1, d1, p2, d2, normalize);
	}

	public static Point3d intersectLines(Point3 p1, Vector3 d1, Point3 p2, Vector3 d2) {
		return intersectLines(p1, d1, p2, d2, true);
	}

	public static Point3d intersect(Point3 p1, Vector3 d1, Point3 p2, Vector3 d2, boolean normalize) {
		return intersectLines(p1, d1, p2, d2, normalize);
	}
}

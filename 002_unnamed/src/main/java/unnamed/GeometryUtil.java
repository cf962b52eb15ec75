package unnamed;

import org.jogamp.vecmath.Tuple2i;

import tuples.Point3;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Tuple3;
import tuples.Vector3;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;
import tuples.Matrices.Mat4d;
import util.geom.RvUtilGeom;

/**
 * Vector helpers on points and directions (the English names of {@link RvUtilGeom}): distances, products,
 * offsets and the meeting points of lines and planes. Float points give float results, other points double
 * ones. Normals and line directions are expected of unit length unless said otherwise.
 */
public final class GeometryUtil {

	private GeometryUtil() {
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
		return RvUtilGeom.axisZf();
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

	/** b - a. */
	public static Vector3d difference(Point3 a, Point3 b) {
		return RvUtilGeom.vecteur(a, b);
	}

	/** b - a. */
	public static Vector3f difference(Point3f a, Point3f b) {
		return RvUtilGeom.vecteur(a, b);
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
	public static Point3d intersectLinePlane(Point3 planePoint, Vector3 normal, Point3 linePoint, Vector3 lineDir) {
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

	/** Where the line through p2 along d2 meets the plane through p1 with the normal d1. */
	public static Point3d intersectLines(Point3 p1, Vector3 d1, Point3 p2, Vector3 d2) {
		return RvUtilGeom.intersectionDroitePlan(p1, d1, p2, d2);
	}

	public static Point3d intersect(Point3 p1, Vector3 d1, Point3 p2, Vector3 d2, boolean normalize) {
		return intersectLines(p1, d1, p2, d2, normalize);
	}

	// ---- default axes

	/** The default axis of the tools: the vertical axis. */
	public static Vector3f getDefaultAxis() {
		return upAxis();
	}

	/** The axis the front of objects faces (+Z, the views' vertical being +Y). */
	public static Vector3d front() {
		return RvUtilGeom.axisZ();
	}

	public static Vector3f defaultFront() {
		return RvUtilGeom.axisXf();
	}

	public static Vector3f defaultRight() {
		return RvUtilGeom.axisYf();
	}

	/** Tiles are taken at their size when tested against a distance. */
	public static final double scaleFactor = 1.0;

	/** The step for an angle given in degrees, in radians. */
	public static double stepOf(float degrees) {
		return toRadians(degrees);
	}

	// ---- directions

	/** The distance of (bx, by, bz) from the line through (px, py, pz) along the unit axis. */
	public static double cosine(float bx, float by, float bz, float px, float py, float pz, float ax, float ay, float az) {
		return RvUtilGeom.distanceALaDroite(bx, by, bz, px, py, pz, ax, ay, az);
	}

	/** The part of v orthogonal to dir, of unit length (v itself, made unit, when dir is null). */
	public static Vector3d orthogonal(Vector3 v, Vector3 dir) {
		Vector3d r = new Vector3d(v.xd(), v.yd(), v.zd());
		Vector3d d = new Vector3d(dir.xd(), dir.yd(), dir.zd());
		if (d.lengthSquared() > 0.0) {
			d.normalize();
			r.scaleAdd(-r.dot(d), d, r);
		}
		if (r.lengthSquared() > 0.0) {
			r.normalize();
		}
		return r;
	}

	/**
	 * v turned into the plane of normal ref, keeping its length (of unit length with normalize).
	 */
	public static Vector3d rotate(Vector3 v, Vector3 ref, boolean normalize) {
		Vector3d r = orthogonal(v, ref);
		if (!normalize) {
			r.scale(Math.sqrt(v.xd() * v.xd() + v.yd() * v.yd() + v.zd() * v.zd()));
		}
		return r;
	}

	/** The unit vector b x a: with a the z axis and b the y axis of a frame, its x axis. */
	public static Vector3d perpendicular(Vector3 a, Vector3 b) {
		Vector3d r = RvUtilGeom.produitVectoriel(b, a);
		if (r.lengthSquared() > 0.0) {
			r.normalize();
		}
		return r;
	}

	/** Moves the unit direction a little (its smallest component by step), so a degenerate fit can go on. */
	public static void nudge(Vector3d dir, double step) {
		double ax = Math.abs(dir.x), ay = Math.abs(dir.y), az = Math.abs(dir.z);
		if (ax <= ay && ax <= az) {
			dir.x += step;
		} else if (ay <= az) {
			dir.y += step;
		} else {
			dir.z += step;
		}
		if (dir.lengthSquared() > 0.0) {
			dir.normalize();
		}
	}

	/** Whether the directions are parallel within the angle of cosine maxAngle; with ignoreSign, opposite ones too. */
	public static boolean isCollinear(Vector3 a, Vector3 b, double maxAngle, boolean ignoreSign) {
		return RvUtilGeom.areSimilar(a, b, maxAngle, ignoreSign);
	}

	// ---- points

	/** The point between the two. */
	public static Point3d combine(Point3d a, Point3d b) {
		return midpoint(a, b);
	}

	/** The point at distance along the axis from p. */
	public static Point3d createSegment(Point3 p, Vector3 axis, double distance) {
		return offset(p, axis, distance);
	}

	/** The point at depth along the axis from the centre. */
	public static Point3d axisAt(Vector3 axis, Tuple3 centre, double depth) {
		return new Point3d(centre.xd() + axis.xd() * depth, centre.yd() + axis.yd() * depth, centre.zd() + axis.zd() * depth);
	}

	/**
	 * p moved along the normal into the plane through near (normal to it), then shifted by offset.
	 */
	public static Point3d offsetAlong(Point3 p, Vector3 normal, Point3 near, Vector3 offset) {
		double t = (near.xd() - p.xd()) * normal.xd() + (near.yd() - p.yd()) * normal.yd() + (near.zd() - p.zd()) * normal.zd();
		return new Point3d(p.xd() + t * normal.xd() + offset.xd(), p.yd() + t * normal.yd() + offset.yd(),
				p.zd() + t * normal.zd() + offset.zd());
	}

	/** base projected on the plane through point with the normal. */
	public static Point3f projectOntoPlane(Point3f base, Point3f point, Vector3f normal, boolean normalize) {
		return RvUtilGeom.projectionSurPlan(base, point, normal, normalize);
	}

	/** p projected on the plane through linePoint with the normal dir; normalize for dir not of unit length. */
	public static Point3d closestPointOnLine(Point3 p, Point3 linePoint, Vector3 dir, boolean normalize) {
		return RvUtilGeom.projectionSurPlan(p.xd(), p.yd(), p.zd(), linePoint.xd(), linePoint.yd(), linePoint.zd(),
				dir.xd(), dir.yd(), dir.zd(), normalize);
	}

	/** origin projected on the plane through p with the normal dir: the point of the line through origin along dir nearest to p. */
	public static Point3d closestPointOnRay(Point3 origin, Point3 p, Vector3 dir, boolean normalize) {
		return closestPointOnLine(origin, p, dir, normalize);
	}

	/** The distance from p to the line through linePoint along the unit axis. */
	public static double distanceToSegment(Point3 p, Point3 linePoint, Vector3 axis) {
		return RvUtilGeom.distanceALaDroite(p, linePoint, axis);
	}

	/** As intersectLines: the meeting point of the two lines, or the middle of their shortest joining segment. */
	public static Point3d closestPoint(Point3 p1, Vector3 d1, Point3 p2, Vector3 d2, boolean normalize) {
		return intersectLines(p1, d1, p2, d2, normalize);
	}

	/** Where the ray from the eye along dir meets the ground plane (through the origin, normal to the vertical). */
	public static Point3d pickPoint(Point3 eye, Vector3 dir) {
		Point3d hit = intersectPlane(new Point3d(), up(), eye, dir);
		return hit != null ? hit : new Point3d(eye.xd() + dir.xd(), eye.yd() + dir.yd(), eye.zd() + dir.zd());
	}

	// ---- frames and matrices

	/** The view matrix of an eye at focus, with the up vector, looking along forward. */
	public static Mat4d lookAt(Point3d focus, Vector3d up, Vector3d forward) {
		return RvUtilGeom.createViewMatrix(focus, up, forward);
	}

	/**
	 * The point p in the frame looking along forward with the up direction (z backwards, x = up x z,
	 * y = z x x), written into result and returned.
	 */
	public static Point3d rotate(Point3d p, Tuple3 up, Vector3d forward, Point3d result) {
		Vector3d z = new Vector3d(forward);
		z.normalize();
		z.negate();
		Vector3d x = RvUtilGeom.produitVectoriel(new Vector3d(up.xd(), up.yd(), up.zd()), z);
		x.normalize();
		Vector3d y = RvUtilGeom.produitVectoriel(z, x);
		result.set(p.x * x.x + p.y * x.y + p.z * x.z, p.x * y.x + p.y * y.y + p.z * y.z, p.x * z.x + p.y * z.y + p.z * z.z);
		return result;
	}

	/** The point (x, y, z) multiplied by the 3x3 matrix given row by row; null when not finite. */
	public static Point3d transformPoint(double x, double y, double z, double m00, double m01, double m02, double m10,
			double m11, double m12, double m20, double m21, double m22) {
		Point3d r = new Point3d(m00 * x + m01 * y + m02 * z, m10 * x + m11 * y + m12 * z, m20 * x + m21 * y + m22 * z);
		return Double.isFinite(r.x) && Double.isFinite(r.y) && Double.isFinite(r.z) ? r : null;
	}

	/** The point (x, y, z) multiplied by the 3x3 matrix given row by row, written into result. */
	public static void applyRotation(double x, double y, double z, int m00, int m01, int m02, int m10, int m11, int m12,
			int m20, int m21, int m22, Point3d result) {
		result.set(m00 * x + m01 * y + m02 * z, m10 * x + m11 * y + m12 * z, m20 * x + m21 * y + m22 * z);
	}

	/** The unit direction from the point to the centre of the bounds; null for invalid bounds or the point at the centre. */
	public static Vector3d intersect(Point3 p, SceneBox bounds) {
		if (bounds == null || !bounds.isValid()) {
			return null;
		}
		Point3f c = bounds.getCenter();
		Vector3d v = new Vector3d(c.x - p.xd(), c.y - p.yd(), c.z - p.zd());
		if (v.lengthSquared() == 0.0) {
			return null;
		}
		v.normalize();
		return v;
	}

	/**
	 * p moved along dir until it has gone the distance along the normal (dir and normal of unit length);
	 * along dir by the distance itself when dir is parallel to the plane of the normal.
	 */
	public static Point3d offsetPoint(Point3 p, Vector3 dir, double distance, Vector3 normal) {
		double cos = dir.xd() * normal.xd() + dir.yd() * normal.yd() + dir.zd() * normal.zd();
		return offset(p, dir, Math.abs(cos) < 1.0E-9 ? distance : distance / cos);
	}

	/** The unit direction of the edge from a to b. */
	public static Vector3f edgeNormal(Point3f a, Point3f b) {
		return direction(a, b);
	}

	/** The plane distance between two points, e.g. two projected screen positions. */
	public static double distance(org.jogamp.vecmath.Point2d a, org.jogamp.vecmath.Point2d b) {
		return a.distance(b);
	}
}

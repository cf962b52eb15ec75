/*
 * Maps a 3D triangle into a 2D frame whose origin is the first vertex and whose X axis runs toward
 * the second. All polygon-calculator queries are then answered from three local numbers: the U of
 * the second vertex and the U and V of the third. The constructor fills the bounding box with the
 * raw vertices, obtains the frame from getTriangleCartesian and, if one is returned, projects the
 * vertices into it. Containment uses scaled barycentric weights and distance uses signed segment
 * distances. Static helpers compute a unit normal and a 2D area without an instance.
 */
package algo.primitives;

import java.util.List;

import rv3D.NotNull;

import tuples.Point3;
import tuples.Points;
import tuples.Vectors;

import util.gen.RvBoundingBox;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;

public class RvTriangleCalculator implements IRvPolygonCalculator {
	
	// --- PUBLIC : ACCESSORS --------------------------------------------------------------------------------
	
	@Override
	public RvCartesianSystem getCartesian() {
		return cartesian;
	}
	@Override
	public RvBoundingBox getBoundingBox() {
		return boundingBox;
	}
	
	
	// --- PUBLIC : CONSTRUCTOR ------------------------------------------------------------------------------
	
	public RvTriangleCalculator(@NotNull Points.Point3d P1, @NotNull Points.Point3d P2, @NotNull Points.Point3d P3) {
		this(P1.x, P1.y, P1.z, P2.x, P2.y, P2.z, P3.x, P3.y, P3.z);
	}
	private RvTriangleCalculator(double x1, double y1, double z1, double x2, double y2, double z2, double x3, double y3, double z3) {
		boundingBox.add(x1, y1, z1);
		boundingBox.add(x2, y2, z2);
		boundingBox.add(x3, y3, z3);
		cartesian = getTriangleCartesian(x1, y1, z1, x2, y2, z2, x3, y3, z3);
		// Without a frame ABu, ACu and ACv stay 0 and isValid reports false.
		if(cartesian == null)
			return;
		// A is the origin and B lies on the X axis, so B's V is 0 and only its U is kept; C needs
		// both coordinates.
		ABu = (float) cartesian.getLocalX(x2, y2, z2);
		ACu = (float) cartesian.getLocalX(x3, y3, z3);
		ACv = (float) cartesian.getLocalY(x3, y3, z3);
	}
	public static RvCartesianSystem getTriangleCartesian(
			double x1, double y1, double z1,
			double x2, double y2, double z2,
			double x3, double y3, double z3) {
		// X follows AB and Z is the normalised cross product of AB and BC; Y = Z × X then lies in
		// the triangle's plane, perpendicular to AB.
		Vectors.Vector3d axisX = RvUtilGeom.vecteurUnitaire(x1, y1, z1, x2, y2, z2);		// axe X (= vecteur AB normé)
		Vectors.Vector3d BCunit = RvUtilGeom.vecteurUnitaire(x2, y2, z2, x3, y3, z3);		// vecteur BC normé
		Vectors.Vector3d axisZ = RvUtilGeom.produitVectoriel(axisX, BCunit);				// axe Z (= normale au triangle)
		axisZ.normalize();
		Vectors.Vector3d axisY = RvUtilGeom.produitVectoriel(axisZ, axisX);					// axe Y (= vecteur orthogonal à AB, dans le plan du triangle)
		
		RvCartesianSystem cartesian = new RvCartesianSystem();
		// The first vertex becomes the origin, which is why the instance getters treat vertex 0 as
		// (0, 0).
		cartesian.setOrigin(x1, y1, z1);
		cartesian.setAxis(axisX, axisY, true, true);
		return cartesian;
	}
	
	@Override
	public boolean isValid() {
		if(cartesian != null)
			return true;
		return false;
	}
	
	
	// --- PUBLIC : FONCTIONNALITES / ALGORITHMES ------------------------------------------------------------
	
	private static double cross(double ux, double uy, double vx, double vy) {
		return ux*vy - uy*vx;
	}
	@Override
	public boolean containsUV(double u, double v) {
		// s and t are the barycentric weights of AC and AB, scaled by D = |AB|²|AC|² − (AB·AC)².
		// Example with ABu = 2, ACu = 0, ACv = 2: the point (0.5, 0.5) gives D = 16, s = t = 4 and
		// a sum of 8 ≤ 16, so it is inside. The point (1.5, 1.5) gives s = t = 12 and a sum of 24
		// > 16, so it is outside.
		double dot02 = ACu*u + ACv*v;
		double dot12 = ABu*u;
		double ACdotAC = ACu*ACu + ACv*ACv;
		double ABdotAB = ABu*ABu;
		double ABdotAC = ABu*ACu;
		
		double D = ACdotAC*ABdotAB - ABdotAC*ABdotAC;;
		double s = ABdotAB*dot02 - ABdotAC*dot12;
		double t = ACdotAC*dot12 - ABdotAC*dot02;
		
		// The D < 0 branch flips every inequality, so the same test holds when the scale factor is
		// negative.
		return (D < 0) ? (s <= 0 && t <= 0 && s + t >= D) : (s >= 0 && t >= 0 && s + t <= D);
	}
	
	@Override
	public double distanceToUV(double u, double v) {
		double d12 = RvAlgoSegment.distanceToSigned(u, v, 0, 0, ABu, 0);
		double d23 = RvAlgoSegment.distanceToSigned(u, v, ABu, 0, ACu, ACv);
		double d31 = RvAlgoSegment.distanceToSigned(u, v, ACu, ACv, 0, 0);
		
		// The point is taken as inside, distance 0, only when all three signed edge distances are
		// negative; otherwise the nearest edge's unsigned distance is returned.
		if(d12 < 0 && d23 < 0 && d31 < 0)
			return 0;
		
		return Math.min(Math.min(Math.abs(d12), Math.abs(d23)), Math.abs(d31));
	}
	
	
	// --- PUBLIC : PROPRIETES GEOMETRIQUES ------------------------------------------------------------------

	@Override
	public boolean isConvex() {
		return isValid();
	}
	public double area() {
		// AB lies on the X axis and ACv is C's height above it, so the area is half base times
		// height; for example ABu = 3 and ACv = 4 give 6.
		return Math.abs(0.5 * ABu * ACv);
	}
	
	
	// --- PUBLIC : METHODES STATIQUES -----------------------------------------------------------------------
	
	public static Vectors.Vector3d normaleAuTriangle(@NotNull Point3 P1, @NotNull Point3 P2, @NotNull Point3 P3) {
		return normaleAuTriangle(
				P1.xd(), P1.yd(), P1.zd(), 
				P2.xd(), P2.yd(), P2.zd(), 
				P3.xd(), P3.yd(), P3.zd());
	}
	public static Vectors.Vector3d normaleAuTriangle(@NotNull double[] P1, @NotNull double[] P2, @NotNull double[] P3) {
		return normaleAuTriangle(
				P1[0], P1[1], P1[2], 
				P2[0], P2[1], P2[2], 
				P3[0], P3[1], P3[2]);
	}
	public static Vectors.Vector3d normaleAuTriangle(double x1, double y1, double z1, double x2, double y2, double z2, double x3, double y3, double z3) {
		// The normal is the cross product of P1→P2 and P2→P3; for example (0,0,0), (1,0,0),
		// (1,1,0) gives (0,0,1).
		double ux = x2 - x1;
		double uy = y2 - y1;
		double uz = z2 - z1;
		double vx = x3 - x2;
		double vy = y3 - y2;
		double vz = z3 - z2;
		Vectors.Vector3d n = RvUtilGeom.produitVectoriel(ux,uy,uz, vx,vy,vz);
		
		// A zero cross product, from collinear or coincident points, has no direction, so null is
		// returned instead of normalising it.
		if(n.x == 0 && n.y == 0 && n.z == 0)
			return null;
		
		n.normalize();
		return n;
	}
	public static double area(double x1, double y1, double x2, double y2, double x3, double y3) {
		// Shoelace formula on 2D points; for example (0,0), (4,0), (0,3) gives |0 + 12 + 0| / 2 =
		// 6.
		return Math.abs((x1 * (y2 - y3) + x2 * (y3 - y1) + x3 * (y1 - y2))/2.0);
	}
	
	
	// --- PUBLIC : PROPRIETES TOPOLOGIQUES ------------------------------------------------------------------
	
	@Override
	public int nbVertices() {
		return isValid() ? 3 : 0;
	}
	@Override
	public float getVertexU(int i) {
		// Index 0 is A at the origin, 1 is B, and any other index falls through to C.
		return i == 0 ? 0 : (i == 1 ? ABu : ACu);
	}
	@Override
	public float getVertexV(int i) {
		return i == 0 ? 0 : (i == 1 ? 0 : ACv);
	}
	@Override
	public float getEdgeU(int i) {
		// Edge 1 runs from B to C and edge 2 from C back to A; each step is divided by its
		// getLength value to give a unit direction, while edge 0 follows the X axis.
		return i == 0 ? 1 : (i == 1 ? (ACu - ABu) / getLength(i) : -ACu / getLength(i));
	}
	@Override
	public float getEdgeV(int i) {
		return i == 0 ? 0 : (i == 1 ? ACv / getLength(i) : -ACv / getLength(i));
	}
	@Override
	public float getLength(int i) {
		// Lengths are recomputed from the three stored coordinates on every call, so the edge
		// getters pay for a square root each time.
		return i == 0 ? Math.abs(ABu) : (i == 1 ? (float) Math.sqrt((ACu - ABu)*(ACu - ABu) + ACv*ACv) : (float) Math.sqrt(ACu*ACu + ACv*ACv));
	}
	@Override
	public float getMinU() {
		// The literal 0 is A's U; in the V bounds it covers both A and B.
		return Math.min( Math.min(0, ABu), ACu );
	}
	@Override
	public float getMinV() {
		return Math.min(0, ACv);
	}
	@Override
	public float getMaxU() {
		return Math.max( Math.max(0, ABu), ACu );
	}
	@Override
	public float getMaxV() {
		return Math.max(0, ACv);
	}
	@Override
	public List<Integer> getSourceVertexIndices() {
		return isValid() ? IRvPolygonCalculator.getNupleSourceVertexIndices(3) : null;
	}
	
	
	// --- PRIVATE : ATTRIBUTS -------------------------------------------------------------------------------
	
	private RvCartesianSystem cartesian;
	private RvBoundingBox boundingBox = new RvBoundingBox();
	/**
	 * Local coordinates of B (U only) and C (U and V) in the triangle's frame.
	 */
	private float ABu, ACu, ACv;
	
}

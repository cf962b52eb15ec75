package algo.primitives;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;

import rv3D.NotNull;

import tuples.Point3;
import tuples.Points;
import tuples.Vectors;

import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;

/**
 * Axis-aligned rectangle in the local frame of P1, P2, P3: P1 is the origin, Lu is the U of P2 and
 * Lv is the V of P3. P3 is taken as the corner diagonal to P1, and no fourth point is read.
 */
public class RvRectangleCalculator implements IRvPolygonCalculator {
	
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
	
	public RvRectangleCalculator(@NotNull Point3 P1, @NotNull Point3 P2, @NotNull Point3 P3) {
		this(P1.xd(), P1.yd(), P1.zd(), P2.xd(), P2.yd(), P2.zd(), P3.xd(), P3.yd(), P3.zd());
	}
	public RvRectangleCalculator(double x1, double y1, double z1, double x2, double y2, double z2, double x3, double y3, double z3) {
		cartesian = RvTriangleCalculator.getTriangleCartesian(x1, y1, z1, x2, y2, z2, x3, y3, z3);
		if(cartesian == null)
			return;
		// Lu is the distance P1P2 along the local X axis. Lv is the height of P3 above that axis,
		// so it is the other side length only when P3 is the diagonal corner.
		Lu = (float) cartesian.getLocalX(x2, y2, z2);
		Lv = (float) cartesian.getLocalY(x3, y3, z3);
		
		// All four corners are added, so the box spans the extent along
		// each world axis. On an invalid rectangle the box stays null.
		boundingBox = new RvBoundingBox();
		boundingBox.add(cartesian.localToGlobal(0, 0, 0));
		boundingBox.add(cartesian.localToGlobal(Lu, 0, 0));
		boundingBox.add(cartesian.localToGlobal(Lu, Lv, 0));
		boundingBox.add(cartesian.localToGlobal(0, Lv, 0));
	}
	
	@Override
	public boolean isValid() {
		if(cartesian != null)
			return true;
		return false;
	}
	
	
	// --- PUBLIC : FONCTIONNALITES / ALGORITHMES ------------------------------------------------------------
	
	@Override
	public boolean containsUV(double u, double v) {
		// The rectangle spans [0,Lu]x[0,Lv], so its centre is (Lu/2, Lv/2) and the half sizes are
		// Lu/2 and Lv/2.
		return containsUV(u, v, 0.5 * Lu, 0.5 * Lv, Lu, Lv);
	}
	public static boolean containsUV(double u, double v, double cu, double cv, double Lu, double Lv) {
		// Boundaries count as inside. A negative Lu or Lv makes every point outside.
		if(Math.abs(u - cu) <= 0.5 * Lu && Math.abs(v - cv) <= 0.5 * Lv)
			return true;
		return false;
	}
	
	@Override
	public double distanceToUV(double u, double v) {
		return distanceToUV(u, v, 0.5 * Lu, 0.5 * Lv, Lu, Lv);
	}
	public static double distanceToUV(double u, double v, double cu, double cv, double Lu, double Lv) {
		return Math.sqrt(distanceSquaredToUV(u, v, cu, cv, Lu, Lv));
	}
	public static double distanceSquaredToUV(double u, double v, double cu, double cv, double Lu, double Lv) {
		double dou = 0.5 * Lu;
		double dov = 0.5 * Lv;
		double du = Math.abs(u - cu);
		double dv = Math.abs(v - cv);
		
		// Only the overshoot past each half size counts, so an inside point gives 0. For example,
		// with cu=0, Lu=2 and u=3, du = 3-1 = 2.
		du = du > dou ? du - dou : 0;
		dv = dv > dov ? dv - dov : 0;
		return du * du + dv * dv;
	}
	
	
	// --- PUBLIC : PROPRIETES GEOMETRIQUES ------------------------------------------------------------------

	@Override
	public boolean isConvex() {
		return isValid();
	}
	
	
	// --- PUBLIC : PROPRIETES TOPOLOGIQUES ------------------------------------------------------------------
	
	@Override
	public int nbVertices() {
		return isValid() ? 4 : 0;
	}
	@Override
	public float getVertexU(int i) {
		return i == 0 || i == 3 ? 0 : Lu;
	}
	@Override
	public float getVertexV(int i) {
		return i == 0 || i == 1 ? 0 : Lv;
	}
	@Override
	public float getEdgeU(int i) {
		return i == 0 ? 1 : (i == 2 ? -1 : 0);
	}
	@Override
	public float getEdgeV(int i) {
		return i == 1 ? 1 : (i == 3 ? -1 : 0);
	}
	@Override
	public float getLength(int i) {
		return i == 0 || i == 2 ? Lu : Lv;
	}
	@Override
	public float getMinU() {
		return 0;
	}
	@Override
	public float getMinV() {
		return 0;
	}
	@Override
	public float getMaxU() {
		return Lu;
	}
	@Override
	public float getMaxV() {
		return Lv;
	}
	@Override
	public List<Integer> getSourceVertexIndices() {
		return isValid() ? IRvPolygonCalculator.getNupleSourceVertexIndices(4) : null;
	}
	
	
	// --- PUBLIC : METHODES STATIQUES -----------------------------------------------------------------------
	
	public static boolean isRectangle(List<?> poly, double tolerance) {
		// Exactly 4 points are required, in perimeter order 1-2-3-4.
		if(poly == null || poly.size() != 4)
			return false;
		BiPredicate<Object, double[]> visitor = RvUtil.getPointParser(poly);
		if(visitor == null)
			return false;
		
		// --
		
		double[] P1 = new double[3];
		double[] P2 = new double[3];
		double[] P3 = new double[3];
		double[] P4 = new double[3];
		if(visitor.test(poly.get(0), P1) == false)
			return false;
		if(visitor.test(poly.get(1), P2) == false)
			return false;
		if(visitor.test(poly.get(2), P3) == false)
			return false;
		if(visitor.test(poly.get(3), P4) == false)
			return false;
		return isRectangle(
				P1[0], P1[1], P1[2], 
				P2[0], P2[1], P2[2], 
				P3[0], P3[1], P3[2], 
				P4[0], P4[1], P4[2], 
				tolerance);
	}
	
	public static boolean isRectangle(@NotNull Points.Point3d P1, @NotNull Points.Point3d P2, @NotNull Points.Point3d P3, @NotNull Points.Point3d P4, double tolerance) {
		return isRectangle(
				P1.x, P1.y, P1.z, 
				P2.x, P2.y, P2.z, 
				P3.x, P3.y, P3.z, 
				P4.x, P4.y, P4.z, 
				tolerance);
	}
	private static boolean isRectangle(double x1, double y1, double z1, double x2, double y2, double z2, double x3, double y3, double z3, double x4, double y4, double z4, double tolerance) {
		// on calcule le vecteur A1A2
		double x12 = x2-x1;
		double y12 = y2-y1;
		double z12 = z2-z1;
		double L12 = Math.sqrt(x12*x12+y12*y12+z12*z12);
		
		// on calcule le vecteur A2A3
		double x23 = x3-x2;
		double y23 = y3-y2;
		double z23 = z3-z2;
		double L23 = Math.sqrt(x23*x23+y23*y23+z23*z23);
		
		// on vérifie que le produit scalaire de A1A2 et A2A3 vaut zéro (erreur acceptée), pour être sur que les côté [12] et [23] sont perpendiculaires entre eux
		double val2 = tolerance * L12*L23;
		// Normalised dot product: this is |cos| of the angle between sides 12 and 23 compared with
		// the tolerance. A zero-length side makes the bound 0, so only an exact zero passes. val2
		// is not read.
		if(Math.abs(x12*x23 + y12*y23 + z12*z23) > tolerance * L12*L23)
			return false;
		
		// on calcule le vecteur A3A4
		double x34 = x4-x3;
		double y34 = y4-y3;
		double z34 = z4-z3;
		
		// on calcule le vecteur A4A1
		double x41 = x1-x4;
		double y41 = y1-y4;
		double z41 = z1-z4;
		
		// on vérifie que les vecteurs A1A2 et A3A4 sont parallèles (erreur acceptée), pour être sur que les côté [12] et [34] sont parallèles entre eux
		if(Math.abs(x12+x34) > tolerance)
			return false;
		if(Math.abs(y12+y34) > tolerance)
			return false;
		if(Math.abs(z12+z34) > tolerance)
			return false;
		
		// on vérifie que les vecteurs A2A3 et A4A1 sont parallèles (erreur acceptée), pour être sur que les côté [23] et [41] sont parallèles entre eux
		if(Math.abs(x23+x41) > tolerance)
			return false;
		if(Math.abs(y23+y41) > tolerance)
			return false;
		if(Math.abs(z23+z41) > tolerance)
			return false;
		
		// SI tous les tests précédents sont passés, c'est que la figure est un rectangle
		return true;
	}
	
	
	
	public static double distanceAuRectangle(
			double px, double py, double pz,		// point p dont on veut mesurer la distance au rectangle
			Points.Point3d center,					// point qui forme le centre du rectangle
			Vectors.Vector3d u, Vectors.Vector3d v, Vectors.Vector3d w,		// axe local du rectangle (u et v forment les 2 côtés, w forme la normale au rectangle)
			double halfSizeU, double halfSizeV		// distance (exprimées sur les axes u et v) entre le centre du rectangle et ses bords (= dimension du rectangle / 2)
			) {
		
		// --
		// on mesure la distance du point p au centre du rectangle, sur chaque axe local du rectangle
		double scalU = RvUtilGeom.produitScalaire(px - center.x, py - center.y, pz - center.z, u.x, u.y, u.z);
		double scalV = RvUtilGeom.produitScalaire(px - center.x, py - center.y, pz - center.z, v.x, v.y, v.z);
		double scalW = RvUtilGeom.produitScalaire(px - center.x, py - center.y, pz - center.z, w.x, w.y, w.z);
		
		// --
		// on considère que le point p est à l'intérieur du rectangle si
		// sa coordonnée sur l'axe U est inférieure à la moitié de la largeur du rectangle
		// et sa coordonnée sur l'axe V est inférieure à la moitié de la hauteur du rectangle
		// et sa coordonnée sur l'axe W est strictement égale à 0
		double distanceSurU = Math.max(Math.abs(scalU) - halfSizeU, 0f);
		double distanceSurV = Math.max(Math.abs(scalV) - halfSizeV, 0f);
		double distanceSurW = Math.abs(scalW);				// NB : Math.max(Math.abs(scalW), 0f) = Math.abs(scalW)
		return Math.sqrt(distanceSurU*distanceSurU + distanceSurV*distanceSurV + distanceSurW*distanceSurW);
	}
	
	
	
	public static List<Points.Point3f> createRectangle_Point3f(
			Points.Point3f center,
			float width,
			float height,
			Vectors.Vector3f axisH, Vectors.Vector3f axisV
			) {
		List<Points.Point3f> rectangle = new ArrayList<>();
		float halfW = 0.5f * width;
		float halfH = 0.5f * height;
		
		// Corners run -H-V, -H+V, +H+V, +H-V, so the order is P1 to P2 along axisV and then P2 to
		// P3 along axisH. axisH and axisV are used as given, without normalising.
		Points.Point3f P1 = new Points.Point3f();
		P1.x = center.x - halfW*axisH.x - halfH*axisV.x;
		P1.y = center.y - halfW*axisH.y - halfH*axisV.y;
		P1.z = center.z - halfW*axisH.z - halfH*axisV.z;
		rectangle.add(P1);
		
		Points.Point3f P2 = new Points.Point3f();
		P2.x = center.x - halfW*axisH.x + halfH*axisV.x;
		P2.y = center.y - halfW*axisH.y + halfH*axisV.y;
		P2.z = center.z - halfW*axisH.z + halfH*axisV.z;
		rectangle.add(P2);
		
		Points.Point3f P3 = new Points.Point3f();
		P3.x = center.x + halfW*axisH.x + halfH*axisV.x;
		P3.y = center.y + halfW*axisH.y + halfH*axisV.y;
		P3.z = center.z + halfW*axisH.z + halfH*axisV.z;
		rectangle.add(P3);
		
		Points.Point3f P4 = new Points.Point3f();
		P4.x = center.x + halfW*axisH.x - halfH*axisV.x;
		P4.y = center.y + halfW*axisH.y - halfH*axisV.y;
		P4.z = center.z + halfW*axisH.z - halfH*axisV.z;
		rectangle.add(P4);
		
		return rectangle;
	}
	
	
	// --- PRIVATE : ATTRIBUTS -------------------------------------------------------------------------------

	private RvCartesianSystem cartesian;
	private RvBoundingBox boundingBox;
	private float Lu, Lv;	// dimension (largeur et hauteur) du rectangle en coordonnées locales 2D sur les axe du rectangle
	
}

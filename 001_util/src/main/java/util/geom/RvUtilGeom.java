/*
 * Static geometry helpers for 3D and 2D points and vectors in float and double precision. They
 * cover dot, cross and mixed products, norms and distances, unit vectors, and point and vector
 * arithmetic. They also cover projections onto lines, planes and spheres, and intersections of
 * lines with lines, planes, spheres and a Y-axis cylinder, plus the line shared by two planes. The
 * class has no instance state: its static fields are final, and tolerances and thresholds are read
 * from RvAlgoSettings. Many typed overloads only unpack their arguments and delegate to a version
 * taking raw double coordinates, which holds the actual formula, so a formula change belongs in
 * that primitive version. Several formulas assume that the direction or normal passed in already
 * has unit length unless a normalization flag is set. Most results are newly allocated, but a few
 * methods write into a caller-supplied point or vector, or modify their argument in place.
 */
package util.geom;

import app.deitem.RvDEItem;

import java.util.ArrayList;
import java.util.List;

import object.misc.RvTrihedronItem;

import properties.IProperty;

import rv3D.NotNull;

import settings.RvAlgoSettings;

import tuples.Matrices;
import tuples.Point2;
import tuples.Point3;
import tuples.Points.Point2d;
import tuples.Points.Point2f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Tuple3;
import tuples.Vector2;
import tuples.Vector3;
import tuples.Vectors;

@SuppressWarnings("oracle.jdeveloper.java.optimizable-array-iteration")
public class RvUtilGeom {
    
    public static final float sliceAngle = 0.1308997F;
    
    public static final float tenThousand = 10000;
    public static final float thousand = 1000 ;
    public static final float million = 1000000 ;
    /**
     * These are scale factors stored as floats; milli comes from float division, so it holds the
     * float nearest to one thousandth rather than an exact decimal.
     */
    public static final float milli   =  1 / thousand ;
    
    /**
     * These indexes match the branches of axisXYZ, axisXYZf and getCoord: 0 selects X, 1 selects
     * Y, and 2 selects Z, as does any other value passed to those methods.
     */
    public static final int indexAxisX = 0;
    public static final int indexAxisY = 1;
    public static final int indexAxisZ = 2;
    
    /**
     * Each axis factory builds a new vector on every call, so a caller may modify the returned
     * vector without affecting any other caller.
     */
    public static Vectors.Vector3d axisX() {
        return new Vectors.Vector3d(1, 0, 0);
    }
    public static Vectors.Vector3d axisY() {
        return new Vectors.Vector3d(0, 1, 0);
    }
    public static Vectors.Vector3d axisZ() {
        return new Vectors.Vector3d(0, 0, 1);
    }
    public static Vectors.Vector3f axisXf() {
        return new Vectors.Vector3f(1, 0, 0);
    }
    public static Vectors.Vector3f axisYf() {
        return new Vectors.Vector3f(0, 1, 0);
    }
    public static Vectors.Vector3f axisZf() {
        return new Vectors.Vector3f(0, 0, 1);
    }
    
    /**
     * Any index other than 0 or 1, including negative values or 3, falls through to the Z axis
     * rather than throwing.
     */
    public static Vectors.Vector3f axisXYZf(int i) {
        if (i == 0) {
            return axisXf();
        }
        else if (i == 1) {
            return axisYf();
        }
        else {
            return axisZf();
        }
    }
    
    /**
     * This is the double-precision counterpart with the same index rule: 0 gives X, 1 gives Y,
     * anything else gives Z.
     */
    public static Vectors.Vector3d axisXYZ(int i) {
        if (i == 0) {
            return axisX();
        }
        else if (i == 1) {
            return axisY();
        }
        else {
            return axisZ();
        }
    }
    
    /**
     * These are the negated unit axes, again freshly allocated on each call.
     */
    public static Vectors.Vector3d axisNegativeX() {
        return new Vectors.Vector3d(-1, 0, 0);
    }
    public static Vectors.Vector3d axisNegativeY() {
        return new Vectors.Vector3d(0, -1, 0);
    }
    public static Vectors.Vector3d axisNegativeZ() {
        return new Vectors.Vector3d(0, 0, -1);
    }
    
    /**
     * SQRT2 and SQRT3 are evaluated once when the class loads. HALF_SQRT2 multiplies by the float
     * literal 0.5f, which widens to double exactly, so it equals SQRT2 / 2 in double precision.
     */
    public static final double SQRT2        = Math.sqrt(2);
    public static final double SQRT3        = Math.sqrt(3);
    public static final double HALF_SQRT2   = 0.5f * SQRT2 ;
    /**
     * ORIGIN and ORIGINf are shared final references, and final fixes only the reference, not the
     * coordinates. Code that needs a point it can modify should call zero() or zerof(), which
     * build a new one.
     */
    public static final Point3d ORIGIN = new Point3d(0., 0., 0.);
    public static final Point3f ORIGINf = new Point3f(0.f, 0.f, 0.f);
    
    public static final double LN2          = Math.log(2);
    public static final double PI           = Math.PI ;
    /**
     * PI2 is pi squared, not two pi; the full turn used by the degree conversions is TWO_PI.
     */
    public static final double PI2          = PI * PI;
    public static final double TWO_PI       = PI * 2;
    public static final double HALF_PI      = PI * .5;
    /**
     * THREE_PI_OVER_TWO is 3π/2, that is 270 degrees.
     */
    public static final double THREE_PI_OVER_TWO = PI + HALF_PI;

    public static final double PI_OVER_FOUR = PI * .25;

    /**
     * DEG2RAD is 2π/360, about 0.017453, and RAD2DEG is 360/2π, about 57.2958. For example,
     * deg2rad(180) returns π and rad2deg(HALF_PI) returns 90.
     */
    public static final double DEG2RAD = TWO_PI / 360;
    public static final double RAD2DEG = 360 / TWO_PI;

    
    public static double deg2rad(double deg) {
        return DEG2RAD * deg;
    }
    
    public static double rad2deg(double rad) {
        return RAD2DEG * rad;
    }

    /**
     * The float overloads multiply in double, because DEG2RAD is a double, and cast once at the
     * end, so only the final rounding to float loses precision.
     */
    public static float deg2rad(float deg) {
        return (float) (DEG2RAD * deg);
    }
    
    public static float rad2deg(float rad) {
        return (float) (RAD2DEG * rad);
    }

    
// Compute integer powers of 10
// Value - 10⁰, 10¹, 10² etc.    
    private static final float[] powersOfTen = 
        { 1, // 10^0
          10, // 10^1
          100, // 10^2
          1000, // 10^3
          10000, // 10^4
          100000, // 10^5
          1000000, // 10^6
          10000000, // 10^7
          100000000, // 10^8
          1000000000  // 10^9
        };

    /**
     * ZERO_F and ZERO_D are package-private origin points, each created once by the factory
     * declared just below it. zerof() and zero() themselves return a new point on every call.
     */
    static final Point3f ZERO_F = zerof();
    public static Point3f zerof() {
        return new Point3f(0.f, 0.f, 0.f);
    }
    
    static final Point3d ZERO_D = zero();
    public static Point3d zero() {
        return new Point3d(0., 0., 0.);
    }
    
    /**
     * Reads the table of 10^0 through 10^9 declared above, so i must lie in 0..9; any other index
     * throws ArrayIndexOutOfBoundsException. Every entry is exactly representable as a float; for
     * example, power(3) returns 1000.0f.
     */
    public static float power(int i) {
        return powersOfTen[i];
    }

    /**
     * Both generic vectors are converted to double precision through toVector3d before the cross
     * product, so any Vector3 implementation is accepted and the result is always a Vector3d.
     */
    public static Vectors.Vector3d produitVectoriel(Vector3 V1, Vector3 V2) {
        Vectors.Vector3d res = new Vectors.Vector3d();
        res.cross(V1.toVector3d(), V2.toVector3d());
        return res;
    }
    
    public static Vectors.Vector3d produitVectoriel(Vectors.Vector3d V1, Vectors.Vector3d V2) {
        Vectors.Vector3d res = new Vectors.Vector3d();
        res.cross(V1, V2);
        return res;
    }
    
    /**
     * Mixed float and double operands are routed to the six-double overload, which widens the
     * float components and computes the cross product in double.
     */
    public static Vectors.Vector3d produitVectoriel(Vectors.Vector3d V1, Vectors.Vector3f V2) {
        return produitVectoriel(V1.x, V1.y, V1.z, V2.x, V2.y, V2.z);
    }
    
    public static Vectors.Vector3d produitVectoriel(Vectors.Vector3f V1, Vectors.Vector3d V2) {
        return produitVectoriel(V1.x, V1.y, V1.z, V2.x, V2.y, V2.z);
    }
    
    /**
     * Component form of u × v. For example, u = (1,0,0) and v = (0,1,0) give (0·0 − 0·1, 0·0 −
     * 1·0, 1·1 − 0·0) = (0,0,1); swapping the arguments negates the result.
     */
    public static Vectors.Vector3d produitVectoriel (double u1, double u2, double u3, double v1, double v2, double v3) {
        return new Vectors.Vector3d(u2*v3-u3*v2, u3*v1-u1*v3,u1*v2-u2*v1);
    }

    
    /**
     * The point is treated as its position vector OP from the origin, so the result is OP × V and
     * depends on where the origin lies.
     */
    public static Vectors.Vector3d produitVectoriel(Point3d P, Vectors.Vector3d V) {
        Vectors.Vector3d res = new Vectors.Vector3d();
        res.cross(new Vectors.Vector3d(P), V);
        return res;
    }
    
    /**
     * Both float inputs are widened to double before the cross product, so the result is a
     * Vector3d even though every input is float.
     */
    public static Vectors.Vector3d produitVectoriel(Point3f P, Vectors.Vector3f V) {
        Vectors.Vector3d res = new Vectors.Vector3d();
        res.cross(new Vectors.Vector3d(P), new Vectors.Vector3d(V));
        return res;
    }

    /**
     * Pure float variant; the cross product stays in single precision.
     */
    public static Vectors.Vector3f produitVectoriel(Vectors.Vector3f V1, Vectors.Vector3f V2) {
        Vectors.Vector3f res = new Vectors.Vector3f();
        res.cross(V1, V2);
        return res;
    }
    
  
    /**
       Coordonnées cartésiennes considérées dans le repère (Ox,Oy,Oz).
       Produit vectoriel des similis vecteurs 2D V1(x1,y1) et V2(x2,y2), donc
       les points 2D Pi peuvent être vus comme des vecteurs OPi
       On applique la formule V1 ^ V2 = (V13D ^ V23D)_z sur les vecteurs 2D V1 et V2,
       soit le résultat (0, 0, x1y2 - y1x2)
    */
    public static Vectors.Vector3d produitVectoriel(Vectors.Vector2d V1, Vectors.Vector2d V2) {

        // Both 2D vectors are lifted into the z = 0 plane, so their cross product lies along z.
        // For V1 = (1,0) and V2 = (0,1) the result is (0,0,1), and its z value is positive when V2
        // turns counter-clockwise from V1.
        Vectors.Vector3d V13D = new Vectors.Vector3d(V1.x, V1.y, 0.f);
        Vectors.Vector3d V23D = new Vectors.Vector3d(V2.x, V2.y, 0.f);
        
        Vectors.Vector3d res = new Vectors.Vector3d();
        res.cross(V13D, V23D);
        
        return res;
    }
    /**
       Produit vectoriel entre point 2D et vecteur 2D
    */
    public static Vectors.Vector3d produitVectoriel(Point2d P, Vectors.Vector2d V) {
        // The point stands for its position vector from the origin and is lifted to z = 0 like the
        // vector, which gives (0, 0, P.x·V.y − P.y·V.x).
        Vectors.Vector3d V13D = new Vectors.Vector3d(P.x, P.y, 0.f);
        Vectors.Vector3d V23D = new Vectors.Vector3d(V.x, V.y, 0.f);
        
        Vectors.Vector3d res = new Vectors.Vector3d();
        res.cross(V13D, V23D);
        
        return res;
    }

    
    public static Vectors.Vector3f produitVectoriel(Vectors.Vector2f V1, Vectors.Vector2f V2) {

        // Float counterpart of the 2D cross product; the result is (0, 0, x1·y2 − y1·x2) computed
        // in float.
        Vectors.Vector3f V13D = new Vectors.Vector3f(V1.x, V1.y, 0.f);
        Vectors.Vector3f V23D = new Vectors.Vector3f(V2.x, V2.y, 0.f);
        
        Vectors.Vector3f res = new Vectors.Vector3f();
        res.cross(V13D, V23D);
        
        return res;
    }

    
    
    /**
     * Every component is read through the double accessors, so float and double implementations of
     * Vector3 can be mixed in one call.
     */
    public static double produitScalaire(Vector3 V1, Vector3 V2) {
        return V1.xd() * V2.xd() + V1.yd() * V2.yd() + V1.zd() * V2.zd();
    }
    
    /**
     * The point overloads treat the point as its position vector OP, so the value depends on the
     * origin. A mixed float and double pair is multiplied in double.
     */
    public static double produitScalaire(Point3d P, Vectors.Vector3d V) {
        return P.x * V.x + P.y * V.y + P.z * V.z;
    }
    
    public static double produitScalaire(Point3d P, Vectors.Vector3f V) {
        return P.x * V.x + P.y * V.y + P.z * V.z;
    }
    
    public static double produitScalaire(Point3f P, Vectors.Vector3d V) {
        return P.x * V.x + P.y * V.y + P.z * V.z;
    }
    
    /**
     * When both operands are float, the products and the sum are computed in float, and only the
     * final value is widened to double.
     */
    public static double produitScalaire(Point3f P, Vectors.Vector3f V) {
        return P.x * V.x + P.y * V.y + P.z * V.z;
    }
    
    /**
     * 2D dot product through the double accessors, so any Vector2 implementations can be combined.
     */
    public static double produitScalaire(Vector2 V1, Vector2 V2) {
        return V1.xd() * V2.xd() + V1.yd() * V2.yd() ;
    }
    
    public static double produitScalaire(Point2d P, Vectors.Vector2d V) {
        return P.x * V.x + P.y * V.y;
    }
    /**
       Scalar product.
    */
    public static double produitScalaire(double x1, double y1, double z1, double x2, double y2, double z2) {
        // Primitive form used by many of the distance, projection and intersection helpers below.
        return x1*x2 +y1*y2 +z1*z2 ;
    }
    /**
       Scalar product for 2D values. 
    */
    public static double produitScalaire(double x1, double y1, double x2, double y2) {
        return x1*x2 +y1*y2 ;
    }
    
    /**
     * Mixed product (V1 × V2) · V3 is the signed volume of the parallelepiped spanned by the three
     * vectors, and it is zero when they are coplanar. For (1,0,0), (0,1,0) and (0,0,1) it gives 1.
     */
    public static double produitMixte(Vector3 V1, Vector3 V2, Vector3 V3) {
        return produitScalaire(produitVectoriel(V1, V2), V3);
    }
    /**
       Vector norm.
    */

    public static double norme2(Vector3 V1) {
        // Squared norm as the dot product of the vector with itself. It skips the square root that
        // norme takes and is enough for comparing lengths.
        return produitScalaire(V1, V1);
    }
    
    /**
     * Euclidean length as the square root of the squared norm.
     */
    public static double norme(Vector3 V1) {
        return Math.sqrt(norme2(V1)); 
    }
    
    public static double norme2(Vector2 V1) {
        return produitScalaire(V1, V1);
    }
    
    /**
     * The square root is taken in double on the squared norm from the generic Vector2 overload,
     * and the result is then cast to float.
     */
    public static float norme(Vectors.Vector2f V1) {
        return (float) Math.sqrt(norme2(V1)); 
    }
    
    public static double norme(Vectors.Vector2d V1) {
        return Math.sqrt(norme2(V1)); 
    }
    
    /**
       Distance entre 2 points dans l'espace
       On choisit un repère orthonormé (repère cartésien)
    */
    
    public static double distance (@NotNull Point3 P1, @NotNull Point3 P2) {
        // Euclidean distance in an orthonormal frame. For P1 = (0,0,0) and P2 = (1,2,2) the sum of
        // squares is 9 and the result is 3.
        return Math.sqrt  ((P2.xd()-P1.xd())*(P2.xd()-P1.xd())       
                        + (P2.yd()-P1.yd())*(P2.yd()-P1.yd())
                        + (P2.zd()-P1.zd())*(P2.zd()-P1.zd()));
    }

    /**
     * 2D distance; for (0,0) and (3,4) the result is 5.
     */
    public static double distance (@NotNull Point2 P1, @NotNull Point2 P2) {
        return Math.sqrt((P2.xd()-P1.xd())*(P2.xd()-P1.xd())       
        + (P2.yd()-P1.yd())*(P2.yd()-P1.yd()));
      }

    
    /**
     * Delegates to the six-double form. It accepts any Tuple3, so points and vectors can both be
     * passed.
     */
    public static double distanceCarree (@NotNull Tuple3 p1, @NotNull Tuple3 p2) {
        return distanceCarree(p1.xd(), p1.yd(), p1.zd(), p2.xd(), p2.yd(), p2.zd());
    }
    
    
    /**
       Square of distance between two points in 2D space.
       Chosen frame is orthonormal (cartesian frame).
    */
     public static double distanceCarree (Point2 P1, Point2 P2) {
      // Squared 2D distance with no square root; compare it against a squared threshold.
      return (P2.xd()-P1.xd())*(P2.xd()-P1.xd()) 
      + (P2.yd()-P1.yd())*(P2.yd()-P1.yd());
    }
     
    /**
       Carré de la distance entre 2 points dans l'espace.
       On peut gagner du temps en n'avançant pas le calcul du sqrt.
    */
    public static double distanceCarree (double x1, double y1, double z1, double x2, double y2, double z2) {
        // Squared distance. A caller comparing distances against a threshold can compare against
        // the squared threshold and skip the square root entirely.
        return (x2-x1) * (x2-x1) + (y2-y1) * (y2-y1) + (z2-z1) * (z2-z1);
    }

    /**
     * Square root of the six-double squared distance.
     */
    public static double distance (double x1, double y1, double z1, double x2, double y2, double z2) {
        return     Math.sqrt (distanceCarree(x1, y1, z1, x2, y2, z2));
    }

    public static double distanceCarree (double x1, double y1, double x2, double y2) {
      return (x2-x1) * (x2-x1) + (y2-y1) * (y2-y1) ;
    }

    /**
     * 2D distance through the four-double squared form.
     */
    public static double distance (double x1, double y1, double x2, double y2) {
      return     Math.sqrt (distanceCarree(x1, y1, x2, y2));
    }

   /**
    * Squared length of (x, y), which is also the squared distance of that point from (0,0).
    */
   public static double distanceCarree (double x, double y) {
    return x * x + y * y ;
    }

   /**
    * Distance of (x, y) from the origin.
    */
   public static double distance (double x, double y) {
    return Math.sqrt (distanceCarree(x, y)) ;
    }
    
    /**
       On a la droite D passant par le point P0(x0, y0, z0) et de vecteur directeur u.
       On calcule la distance d de P à cette droite.
       On a P1 la projection orthogonale de P sur la droite D. On a alors
       d2 = P1P.P1P = P0P.P0P - (P0P.u)²
       où u.u = 1 car le vecteur est normé.
    */
    public static double distanceALaDroite(Point3 p, Point3 ptLine, Vector3 line) {
      
      // A missing argument yields positive infinity instead of throwing, so the result compares as
      // farther than any finite distance.
      if (p == null || ptLine == null || line == null) {
        return Double.POSITIVE_INFINITY;
      }
      // The direction must have unit length. The squared-distance formula subtracts (P0P·u)u, and
      // that removes exactly the component along the line only when |u| = 1.
      return distanceALaDroite (p.xd(), p.yd(), p.zd(),
                                ptLine.xd(), ptLine.yd(), ptLine.zd(),
                                line.xd(), line.yd(), line.zd());
    }

   public static double distanceALaDroite(double x, double y, double z, double unPointSurLaDroiteX,
                                          double unPointSurLaDroiteY, double unPointSurLaDroiteZ,
                                          double directionNormaliseeX, double directionNormaliseeY, double directionNormaliseeZ) {

       // Square root of the squared point-to-line distance, with the same unit-direction
       // precondition.
       return Math.sqrt(distanceCarreALaDroite(x, y, z,
                                               unPointSurLaDroiteX, unPointSurLaDroiteY,
                                               unPointSurLaDroiteZ,
                                               directionNormaliseeX, directionNormaliseeY,
                                               directionNormaliseeZ));
   }
    
    
    /**
     * Unpacks the typed arguments with no null check, unlike distanceALaDroite(Point3, ...), so a
     * null argument throws NullPointerException.
     */
    public static double distanceCarreALaDroite(Point3d P, Point3d unPointSurLaDroite, Vectors.Vector3d directionNormalisee) {
        return distanceCarreALaDroite(P.x, P.y, P.z, 
                                      unPointSurLaDroite.x, unPointSurLaDroite.y, unPointSurLaDroite.z,
                                      directionNormalisee.x, directionNormalisee.y, directionNormalisee.z);
    }
    
    /**
     * Float inputs are widened to double and handled by the nine-double version.
     */
    public static double distanceCarreALaDroite(Point3f P, Point3f unPointSurLaDroite, Vectors.Vector3f directionNormalisee) {
        return distanceCarreALaDroite(P.x, P.y, P.z,
                                      unPointSurLaDroite.x, unPointSurLaDroite.y, unPointSurLaDroite.z,
                                      directionNormalisee.x, directionNormalisee.y, directionNormalisee.z);
    }
    
    /**
     * P0P is split into its part along the unit direction u and the remainder, and the squared
     * length of the remainder is the squared distance. Example: P = (1,1,0), line point (0,0,0), u
     * = (1,0,0) give P0P = (1,1,0), P0P·u = 1, remainder (0,1,0), result 1. With a non-unit u the
     * subtraction removes the wrong amount and the result is not a distance.
     */
    public static double distanceCarreALaDroite(double x, double y, double z,
                                                double unPointSurLaDroiteX, double unPointSurLaDroiteY, double unPointSurLaDroiteZ,
                                                double directionNormaliseeX, double directionNormaliseeY, double directionNormaliseeZ) {

        // Coordonnees de P0P
        double MPx = x - unPointSurLaDroiteX;
        double MPy = y - unPointSurLaDroiteY;
        double MPz = z - unPointSurLaDroiteZ;
        // P0P.u
        double scal = produitScalaire(MPx, MPy, MPz, 
                                      directionNormaliseeX, directionNormaliseeY, directionNormaliseeZ);
        // P0P - (P0P.u)*U
        double composanteOrthoX = MPx - scal*directionNormaliseeX;
        // The remainder P0P − (P0P·u)u is built component by component before its squared length
        // is returned.
        double composanteOrthoY = MPy - scal*directionNormaliseeY;
        double composanteOrthoZ = MPz - scal*directionNormaliseeZ;
        // norme2 du vecteur ci dessus
        return composanteOrthoX*composanteOrthoX + composanteOrthoY*composanteOrthoY + composanteOrthoZ*composanteOrthoZ;
    }

    /**
     * Return <code>true</code> if the 2 vectors (3D) are considered as similar within the
     * limits of the given angular threshold cosine
     */
    public static boolean areSimilar(Tuple3 a, Tuple3 b, double angularThresholdCos, boolean bIgnoreSign){
      // Two null tuples count as similar and exactly one null counts as dissimilar, so callers
      // need no null checks of their own.
      if (a == null && b == null) {
        return true;
      }
      if (a == null || b == null) {
        return false;
      }
      return areSimilar(a.xd(), a.yd(), a.zd(), b.xd(), b.yd(), b.zd(), angularThresholdCos, bIgnoreSign);
    }

    /**
     * Return <code>true</code> if the 2 vectors (3D) are considered as similar within the
     * limits of {@link settings.RvAlgoSettings#colinearityAngularThresholdCos}
     */
    public static boolean areSimilar(Tuple3 a, Tuple3 b, boolean bIgnoreSign){
      // Uses the global colinearity threshold cosine from RvAlgoSettings.
      return areSimilar(a, b, RvAlgoSettings.colinearityAngularThresholdCos, bIgnoreSign);
    }

    /**
     * Return <code>true</code> if the 2 vectors (3D) are considered as similar within the
     * limits of {@link settings.RvAlgoSettings#colinearityAngularThresholdCos}
     */
    public static boolean areSimilar(Tuple3 a, Tuple3 b) {
        // The sign matters in this overload, so opposite vectors are not similar.
        return areSimilar(a, b, RvAlgoSettings.colinearityAngularThresholdCos, false);
    }

    /**
     * Runs two tests in order. First, the lengths must agree within geometryEpsilon relative to
     * the longer vector. Second, scal/(|u||v|) must reach angularThresholdCos, written as scal ≥
     * cos·|u|·|v| to avoid a division. Example: u = (2,0,0) and v = (0,2,0) have equal lengths but
     * scal = 0, so the result is false for any positive threshold. For v = (−2,0,0), bIgnoreSign
     * compares |scal| = 4 against 4·cos, which passes.
     */
    public static boolean areSimilar(double ux, double uy, double uz, double vx, double vy, double vz,
                                     double angularThresholdCos, boolean bIgnoreSign){
        double scal = ux* vx + uy* vy + uz* vz ;
        double normU = Math.sqrt(ux* ux + uy* uy + uz* uz) ;
        double normV = Math.sqrt(vx* vx + vy* vy + vz* vz) ;
      double normMax =  Math.max(normU, normV);
      // Vectors of different lengths are rejected before the angle is checked, so vectors are
      // compared as values and not only as directions. Two zero vectors pass this test (difference
      // 0, bound 0) and then the angle test (0 ≥ 0), so they count as similar.
      if(Math.abs(normU- normV) > RvAlgoSettings.geometryEpsilon * normMax) {
        return false;
      }
      double threshold = angularThresholdCos * normU * normV;
      return (bIgnoreSign ? Math.abs(scal) >= threshold : scal >= threshold ) ;
    }

    /**
     * Ramène à un vecteur unitaire sur un des 3 axes principaux 
     * si la déviation angulaire est inférieure à un certain seuil.
     * Sinon, annule les composantes trop faibles et renormalise.
     * <p>
     * @param n le tuple à modifier
     * @return <code>true</code> si le vecteur a été ramené sur un axe principal
     */
    public static boolean magnetizeNormal(Vectors.Vector3d n) {
        // Uses the default magnet threshold cosine from RvAlgoSettings.
        return magnetizeNormal(n, RvAlgoSettings.magnetAngularThresholdCos);
    }

    /**
     * Modifies n in place. The axis tests compare raw components with cosθ, which reads as the
     * cosine of the angle to that axis only when n has unit length.
     */
    public static boolean magnetizeNormal(Vectors.Vector3d n, double cosAcceptableAngularDeviation) {
        double cosTheta = cosAcceptableAngularDeviation;
        // sinθ belongs to the same angle; in the second phase below, any component smaller than it
        // in magnitude is cleared.
        double sinTheta = Math.sqrt(1 - cosTheta * cosTheta) ;
        // The axes are tested in the order X, Y, Z, and the first component whose magnitude
        // exceeds cosθ wins. Its sign is kept, so (−0.999, 0.03, 0) with cosθ = 0.99 becomes (−1,
        // 0, 0).
        if (Math.abs(n.x) > cosTheta) {
            n.set((n.x >= 0) ? 1 : -1, 0.f, 0.f);
            return true;
        }
        if (Math.abs(n.y) > cosTheta) {
            n.set(0.f, (n.y >= 0) ? 1 : -1, 0.f);
            return true;
        }
        if (Math.abs(n.z) > cosTheta) {
            n.set(0.f, 0.f, (n.z >= 0) ? 1 : -1);
            return true;
        }
        // This second phase runs only when no axis is close enough. Each small component is zeroed
        // and the vector is renormalized, yet the method still returns false because n was not
        // snapped onto an axis. Example with cosθ = 0.99 (sinθ ≈ 0.141): (0.7, 0.7, 0.1) keeps x
        // and y, loses z, and becomes about (0.707, 0.707, 0).
        boolean bMagnetized = false;
        if (Math.abs(n.x) < sinTheta) {
            n.x = 0; bMagnetized = true;
        }
        if (Math.abs(n.y) < sinTheta) {
            n.y = 0; bMagnetized = true;
        }
        if (Math.abs(n.z) < sinTheta) {
            n.z = 0; bMagnetized = true;
        }
        // Renormalizing only when a component was cleared leaves a vector with no small components
        // exactly as it was passed in.
        if (bMagnetized) {
            n.normalize();
        }
        return false;
        
    }

    /**
     * Compares 2 double equality within the limits of {@link RvAlgoSettings#geometryEpsilon}.
     */
    public static boolean epsilonEqual(double a, double b) {
        // Uses the global geometry tolerance. The comparison is inclusive, so a difference exactly
        // equal to the tolerance still counts as equal.
        return epsilonEqual(a, b, RvAlgoSettings.geometryEpsilon);
    }
    public static boolean epsilonEqual(double a, double b, double epsilon){
        // The tolerance is absolute, not relative, so 1000 and 1000 + epsilon compare equal just
        // as 0 and epsilon do.
        if(Math.abs(a - b) <= epsilon){
            return true;
        }
        return false;
    }
    /**
     * Return <code>true</code> if the 2 vectors are considered as almost
     * orthogonal / perpendicular in the 3D space <br>
     * <p>
     * @param a first vector direction
     * @param b second vector direction
     * @return <code>true</code> if the angular deviation between a and b
     *         from a right angle is within the limits of
     *         {@link settings.RvAlgoSettings#colinearityAngularThreshold} threshold
     */
    public static boolean areAlmostOrthogonal(Vectors.Vector3d a, Vectors.Vector3d b){
        // Defaults to the colinearity angle threshold, in radians, from RvAlgoSettings.
        return areAlmostOrthogonal(a, b, RvAlgoSettings.colinearityAngularThreshold);
    }

    /**
     * Return <code>true</code> if the 2 vectors are considered as almost
     * orthogonal / perpendicular in the 3D space <br>
     * <p>
     * @param a first vector direction
     * @param b second vector direction
     * @param angleThreshold angle threshold (in rad) between the vector's directions
     * @return <code>true</code> if the angular deviation between a and b
     *         from a right angle is within the limits of acceptable threshold
     */
    public static boolean areAlmostOrthogonal(Vectors.Vector3d a, Vectors.Vector3d b, double angleThreshold){
        // A null vector makes the answer false rather than throwing.
        if(a != null && b != null){
            return areAlmostOrthogonal(a.x, a.y, a.z, b.x, b.y, b.z, angleThreshold);
        }
        return false;
    }

    public static boolean areAlmostOrthogonal(double ux, double uy, double uz, double vx, double vy, double vz,
                                              double angleThreshold) {
        double scal = ux * vx + uy * vy + uz * vz;
        double normU = Math.sqrt(ux * ux + uy * uy + uz * uz);
        double normV = Math.sqrt(vx * vx + vy * vy + vz * vz);
        // Vectors shorter than EPSILON are reported as not orthogonal, because the angle to a zero
        // vector is undefined.
        if (normU < RvAlgoSettings.EPSILON || normV < RvAlgoSettings.EPSILON) {
            return false;
        }
        // After the division, scal is the cosine of the angle between the vectors. The angle lies
        // within angleThreshold of 90° exactly when |cos| < sin(angleThreshold), because cos(90° −
        // t) = sin t. Example with angleThreshold = 0.1 rad (sin ≈ 0.0998): (1,0,0) and (0.05,1,0)
        // give cos ≈ 0.0499, so the result is true.
        scal /= (normU * normV);

        if (Math.abs(scal) < Math.abs(Math.sin(angleThreshold))) {
            return true;
        }
        return false;
    }

    /**
       Distance entre un point et un plan,
       défini par un de ses points et sa normale.
    */
    public static float distanceAuPlan(Point3f unPoint, Point3f unPointDuPlan, Vectors.Vector3f laNormaleAuPlan) {
    
      // Computes |(P − P0)·n| in double and casts it to float. The plane normal must have unit
      // length for the value to be a distance.
      return (float) distanceAuPlan (unPoint.x, unPoint.y, unPoint.z,
                                          unPointDuPlan.x, unPointDuPlan.y, unPointDuPlan.z, 
                                          laNormaleAuPlan.x, laNormaleAuPlan.y, laNormaleAuPlan.z) ;   
    }
    
    /**
     * Every typed overload forwards to the nine-double version without null checks.
     */
    public static double distanceAuPlan(Point3d unPoint, Point3d unPointDuPlan, Vectors.Vector3d laNormaleAuPlan) {
        return distanceAuPlan(unPoint.x, unPoint.y, unPoint.z, unPointDuPlan.x, unPointDuPlan.y, unPointDuPlan.z,
                              laNormaleAuPlan.x, laNormaleAuPlan.y, laNormaleAuPlan.z);
    }

    public static double distanceAuPlan (Point3d unPoint, Point3f unPointDuPlan, Vectors.Vector3f laNormaleAuPlan) {
        return distanceAuPlan(unPoint.x, unPoint.y, unPoint.z,
                              unPointDuPlan.x, unPointDuPlan.y, unPointDuPlan.z,
                              laNormaleAuPlan.x, laNormaleAuPlan.y, laNormaleAuPlan.z);
    }
    public static double distanceAuPlan (Point3d unPoint, Point3d unPointDuPlan, Vectors.Vector3f laNormaleAuPlan) {
        return distanceAuPlan(unPoint.x, unPoint.y, unPoint.z,
                              unPointDuPlan.x, unPointDuPlan.y, unPointDuPlan.z,
                              laNormaleAuPlan.x, laNormaleAuPlan.y, laNormaleAuPlan.z);
    }
    public static double distanceAuPlan (Point3d unPoint, Point3f unPointDuPlan, Vectors.Vector3d laNormaleAuPlan) {
        return distanceAuPlan(unPoint.x, unPoint.y, unPoint.z,
                              unPointDuPlan.x, unPointDuPlan.y, unPointDuPlan.z,
                              laNormaleAuPlan.x, laNormaleAuPlan.y, laNormaleAuPlan.z);
    }

    public static double distanceAuPlan(double x, double y, double z, Point3d unPointDuPlan, Vectors.Vector3d laNormaleAuPlan) {
        return distanceAuPlan(x, y, z,
                              unPointDuPlan.x, unPointDuPlan.y, unPointDuPlan.z,
                              laNormaleAuPlan.x, laNormaleAuPlan.y, laNormaleAuPlan.z);
    }

    /**
     * Absolute value of the offset of P from the plane, measured along n. Example: a plane through
     * (0,0,1) with n = (0,0,1) and the point (3,4,5) give (P − P0)·n = 4, so the distance is 4. A
     * normal of length 2 would double the answer.
     */
    public static double distanceAuPlan(double x, double y, double z,
                                        double unPointDuPlanX, double unPointDuPlanY, double unPointDuPlanZ,
                                        double laNormaleAuPlanX, double laNormaleAuPlanY, double laNormaleAuPlanZ) {
        return Math.abs(produitScalaire(x - unPointDuPlanX, y - unPointDuPlanY, z - unPointDuPlanZ,
                                        laNormaleAuPlanX, laNormaleAuPlanY, laNormaleAuPlanZ));
    }

    /**
      Distance Algebrique / Signee entre un point et un plan,
      défini par un de ses points et sa normale.
      La distance est positive si le point ce situe "au dessus" du plan (dans le même demi-espace que la normale au plan).
   */
   public static float distanceAuPlanSignee(Point3f unPoint, Point3f unPointDuPlan, Vectors.Vector3f laNormaleAuPlan) {
     // The sign comes from the same dot product whose absolute value is the distance, so the
     // result equals that dot product cast to float. A point on the plane (scal = 0) yields +0.
     float distSignee ;
     float dist = distanceAuPlan(unPoint, unPointDuPlan, laNormaleAuPlan) ;
     float scal = (float) produitScalaire(unPoint.x - unPointDuPlan.x, unPoint.y - unPointDuPlan.y, unPoint.z - unPointDuPlan.z,
                                          laNormaleAuPlan.x, laNormaleAuPlan.y, laNormaleAuPlan.z) ;
     if (scal >= 0) {
       distSignee = dist ;
     }
     else {
       distSignee  = -dist ;
     }
     return distSignee ;
   } 
   
   
  /**
   * The plane is packed as (a, b, c, d), meaning ax + by + cz + d = 0, and the value is the exact
   * signed distance only when (a, b, c) has unit length. Example: plane (0,0,1,−2), that is z = 2,
   * and the point (0,0,5) give 3.
   */
  public static double signedDistanceToPlane (double x, double y, double z, Vectors.Vector4d plane) {
    return x*plane.x + y*plane.y + z*plane.z + plane.w;
  }
  
  /**
   * Same plane layout without the w term. Applied to a direction, it gives how much the signed
   * distance changes per unit step along that direction, whatever the starting position.
   */
  public static double signedDistanceToPlane_Vector (double vx, double vy, double vz, Vectors.Vector4d plane) {
    return vx*plane.x + vy*plane.y + vz*plane.z;
  }

   
    /**
       Distance entre 2 droites D1 (P1, u1norm) et D2 (P2, u2norm) de l'espace :
       |(P1P2, u1, u2)| / |u1 ^ u2|.
       Si les droites sont parallèles, on calcule la distance de P2 à la droite D1.
      */    
    public static double distanceEntreDeuxDroites(Point3 P1, Vector3 u1norm, Point3 P2, Vector3 u2norm) {
       
       // The skew-line distance is |(P1P2, u1, u2)| / |u1 × u2|: the volume spanned by the offset
       // and both directions, divided by the area spanned by the directions. Example: the X axis
       // (P1 at the origin, u1 = (1,0,0)) and the line through (0,0,1) along Y give a mixed
       // product of 1 and |u1 × u2| = 1, so the distance is 1.
       Vectors.Vector3d P1P2 = new Vectors.Vector3d (P2.xd()-P1.xd(), P2.yd()-P1.yd(), P2.zd()-P1.zd()) ; 
       
       double prodMixte = produitMixte(P1P2, u1norm, u2norm) ;
       
       Vectors.Vector3d U1VectU2 = produitVectoriel(u1norm, u2norm) ;
       
       double norm = norme(U1VectU2);
       if (norm < RvAlgoSettings.EPSILON) {
          // les droites sont paralleles : on calcule directement la distance de P2 a la droite 1
          return distanceALaDroite(P2, P1, u1norm);
       }
       else {
         return Math.abs(prodMixte) / norm;
       }
           
    }
    
    
    public static Point3d centre(Point3d P1, Point3d P2) {
        // A null argument returns null, so callers must check the result.
        if (P1 == null || P2 == null) {
            // TODO: traiter ce cas
            return null;
        }
        // Midpoint computed coordinate by coordinate as 0.5·(a + b).
        return new Point3d(0.5*(P1.x+P2.x),0.5*(P1.y+P2.y),0.5*(P1.z+P2.z));
    }
    
    /**
     * The mixed-precision overloads widen the float point and return a double midpoint.
     */
    public static Point3d centre(Point3d P1, Point3f P2) {
        if (P1 == null || P2 == null) {
            // TODO: traiter ce cas
            return null;
        }
        return new Point3d(0.5*(P1.x+P2.x),0.5*(P1.y+P2.y),0.5*(P1.z+P2.z));
    }
    
    public static Point3d centre(Point3f P1, Point3d P2) {
        if (P1 == null || P2 == null) {
            // TODO: traiter ce cas
            return null;
        }
        return new Point3d(0.5*(P1.x+P2.x),0.5*(P1.y+P2.y),0.5*(P1.z+P2.z));
    }

    
    /**
     * Primitive midpoint with no null handling needed.
     */
    public static Point3d centre(double x1, double y1, double z1, double x2, double y2, double z2) {
        return new Point3d(0.5*(x1+x2),0.5*(y1+y2),0.5*(z1+z2));
    }

    public static Point3f centre(Point3f P1, Point3f P2) {
        if (P1 == null || P2 == null) {
            // TODO: traiter ce cas
            return null;
        }
       
        // Computed entirely in float, so the result is a Point3f.
        return new Point3f(0.5f*(P1.x+P2.x),0.5f*(P1.y+P2.y),0.5f*(P1.z+P2.z));
    }
    
    /**
     * Computes barycenter of point's list with no relation
     * with organisation of points. All points have the same weight.
     * @return centre of gravity
     */
    public static Point3f centre(List<Point3f> points){
        // A null or empty list throws IllegalArgumentException, which also rules out dividing by a
        // zero count below.
        if(points == null || points.isEmpty()) throw new IllegalArgumentException("Point list can\u2019t be empty.") ;
        // The sums accumulate in float, and every point has the same weight whatever the order or
        // spacing of the list.
        float sumX = 0.f, sumY = 0.f, sumZ = 0.f;
        for(Point3f p : points) {
            sumX += p.x;
            sumY += p.y;
            sumZ += p.z;
        }
        // Example: (0,0,0), (2,0,0) and (1,3,0) sum to (3,3,0), which gives the centroid (1,1,0).
        int count = points.size();
        
        return new Point3f(sumX / count, sumY / count, sumZ / count);
        
    }

    /**
     * Index 0 gives x, 1 gives y, and any other value gives z, the same rule as axisXYZ.
     */
    public static double getCoord(Point3d P, int i) {
        return (i == 0) ? P.x : ( (i == 1) ? P.y : P.z);
    }

    public static float getCoord(Point3f P, int i) {
        return (i == 0) ? P.x : ( (i == 1) ? P.y : P.z);
    }

    /**
     * Unlike the 3D midpoints there is no null check, so a null point throws NullPointerException.
     * The 0.5f factor is exact, so the result is the same as with 0.5.
     */
    public static Point2d centre(Point2d P1, Point2d P2) {
      return new Point2d(0.5f*(P1.x+P2.x),0.5f*(P1.y+P2.y));
    }
    
    /**
       Vecteur entre 2 points P1 et P2.
    */
    public static Vectors.Vector3d vecteur(Point3 P1, Point3 P2) {
        // Returns P2 − P1, the vector pointing from P1 to P2. soustrait(Point3, Point3) uses the
        // opposite order, P1 − P2.
        return new Vectors.Vector3d(P2.xd() - P1.xd(), P2.yd() - P1.yd(), P2.zd() - P1.zd());
    }
    
    /**
     * Float difference P2 − P1, computed without widening.
     */
    public static Vectors.Vector3f vecteur(Point3f P1, Point3f P2) {
        return new Vectors.Vector3f(P2.x - P1.x, P2.y - P1.y, P2.z - P1.z);
    }
    
    public static Vectors.Vector2d vecteur(Point2 P1, Point2 P2) {
        return new Vectors.Vector2d(P2.xd() - P1.xd(), P2.yd() - P1.yd());
    }

    public static Vectors.Vector2f vecteur(Point2f P1, Point2f P2) {
        return new Vectors.Vector2f(P2.x - P1.x, P2.y - P1.y);
    }
    
    /**
       Mixed-type case in entry of the method.
       May not be safe... 
    */
    public static Vectors.Vector3d vecteur(Point3d P1, Point3f P2) {
        // Subtracting a double from a float promotes the result to double, so precision is kept
        // from here on, though the float point's own rounding remains.
        return new Vectors.Vector3d(P2.x - P1.x, P2.y - P1.y, P2.z - P1.z);
    }

    public static Vectors.Vector3d vecteur(Point3f P1, Point3d P2) {
        return new Vectors.Vector3d(P2.x - P1.x, P2.y - P1.y, P2.z - P1.z);
    }
    
    
    /**
     * Primitive vector from (x1,y1,z1) to (x2,y2,z2).
     */
    public static Vectors.Vector3d vecteur(double x1, double y1, double z1, 
                                           double x2, double y2, double z2) {
        return new Vectors.Vector3d(x2 - x1, y2 - y1, z2 - z1);
    }

    public static Vectors.Vector3f vecteur(float x1, float y1, float z1, 
                                           float x2, float y2, float z2) {
        return new Vectors.Vector3f(x2 - x1, y2 - y1, z2 - z1);
    }
    
    /**
       Vecteur unitaire entre 2 points P1(x1, y1, z1) et P2(x2, y2, z2).
    */
    public static Vectors.Vector3d vecteurUnitaire(double[] P1, double[] P2) {
        // Each point is an array of at least three coordinates, and only indexes 0 to 2 are read.
        Vectors.Vector3d V = new Vectors.Vector3d(P2[0] - P1[0], 
                                                  P2[1] - P1[1], 
                                                  P2[2] - P1[2]);
        
        // Identical points give a zero-length difference, and null is returned so that no zero
        // vector is normalized; callers must check for null. Any nonzero difference, however
        // small, is normalized.
        if (V.lengthSquared() == 0) {
            return null;
        }
        V.normalize();
        return V;
    }
    
    /**
     * Each overload keeps the same null-on-coincident-points rule, and the test is exact equality
     * with zero, not a tolerance.
     */
    public static Vectors.Vector3d vecteurUnitaire(Point3d P1, Point3d P2) {
        Vectors.Vector3d V = new Vectors.Vector3d(P2.x - P1.x, 
                                                  P2.y - P1.y,
                                                  P2.z - P1.z);
        if (V.lengthSquared() == 0) {
            return null;
        }
        V.normalize();
        return V;
    }

    public static Vectors.Vector3f vecteurUnitaire(Point3f P1, Point3f P2) {
        Vectors.Vector3f V = new Vectors.Vector3f(P2.x - P1.x, 
                                                  P2.y - P1.y,
                                                  P2.z - P1.z);
        if (V.lengthSquared() == 0) {
            return null;
        }
        V.normalize();
        return V;
    }

    /**
     * 2D unit vector under the same exact-zero null rule.
     */
    public static Vectors.Vector2d vecteurUnitaire(Point2d P1, Point2d P2) {
        Vectors.Vector2d V = new Vectors.Vector2d(P2.x - P1.x,     
                                                  P2.y - P1.y);
        
        if (V.lengthSquared() == 0) {
            return null;
        }
        V.normalize();
        return V;
    }

    
    public static Vectors.Vector2f vecteurUnitaire(Point2f P1, Point2f P2) {
        Vectors.Vector2f V = new Vectors.Vector2f(P2.x - P1.x, 
                                                  P2.y - P1.y);
 
        if (V.lengthSquared() == 0) {
            return null;
        }
        V.normalize();
        return V;
    }

    
    /**
     * The mixed-precision difference is formed in double before the length test.
     */
    public static Vectors.Vector3d vecteurUnitaire(Point3d P1, Point3f P2) {
        Vectors.Vector3d V = new Vectors.Vector3d(P2.x - P1.x, 
                                                  P2.y - P1.y,
                                                  P2.z - P1.z);
        if (V.lengthSquared() == 0) {

            return null;
        }
        V.normalize();
        return V;
    }

    public static Vectors.Vector3d vecteurUnitaire(Point3f P1, Point3d P2) {
        Vectors.Vector3d V = new Vectors.Vector3d(P2.x - P1.x, 
                                                  P2.y - P1.y,
                                                  P2.z - P1.z);
        if (V.lengthSquared() == 0) {
            return null;
        }
        V.normalize();
        return V;
    }
    
    /**
     * Example: from (0,0,0) to (0,3,4) the difference has length 5, giving (0, 0.6, 0.8).
     */
    public static Vectors.Vector3d vecteurUnitaire(double x1, double y1, double z1, double x2, double y2, double z2) {
        Vectors.Vector3d V = new Vectors.Vector3d(x2 - x1, y2 - y1, z2 - z1);
        if (V.lengthSquared() == 0) {
            return null;
        }
        V.normalize();
        return V;
    }

    
    /**
       Point répondant à l'équation P_1 + lambda.V 
       avec P_1 unPointDeLaDroite.
    */
    public static Point3d additionne(double x, double y, double z, double vx, double vy, double vz, double scal) {
        // Point of the parametric line P + scal·V; when V has unit length, scal is the signed
        // distance travelled from P.
        return new Point3d(x + scal * vx, y + scal * vy, z + scal * vz);
    }

    /**
     * Plain translation P + V, which is the scal = 1 case.
     */
    public static Point3d additionne(double x, double y, double z, double vx, double vy, double vz) {
        return new Point3d(x + vx, y + vy, z + vz);
    }

   /**
    * This generic overload reads components in double, so any Point3 and Vector3 implementations
    * can be used.
    */
   public static Point3d additionne(Point3 P1, Vector3 V, double scal) {
        return new Point3d(P1.xd() + scal * V.xd(),
                           P1.yd() + scal * V.yd(),
                           P1.zd() + scal * V.zd());
    }
    
    /**
     * Vector combination V1 + scal·V2; the soustrait variants call it with a negated scal.
     */
    public static Vectors.Vector3d additionne(Vector3 V1, Vector3 V2, double scal) {
        return new Vectors.Vector3d(V1.xd() + scal * V2.xd(),
                                    V1.yd() + scal * V2.yd(),
                                    V1.zd() + scal * V2.zd());
    }

    /**
     * scal is cast to float before multiplying, so the step is computed in single precision.
     */
    public static Point3f additionne(Point3f P1, Vectors.Vector3f V, double scal) {
        return new Point3f(P1.x + (float) scal * V.x,
                           P1.y + (float) scal * V.y,
                           P1.z + (float) scal * V.z);
    }
    
    public static Vectors.Vector3f additionne(Vectors.Vector3f V1, Vectors.Vector3f V2, double scal) {
        return new Vectors.Vector3f(V1.x + (float) scal * V2.x,
                                    V1.y + (float) scal * V2.y,
                                    V1.z + (float) scal * V2.z);
    }

    public static Point2d additionne(Point2 P1, Vector2 V, double scal) {
        return new Point2d(P1.xd() + scal * V.xd(),
                           P1.yd() + scal * V.yd());
    }
    
    public static Vectors.Vector2d additionne(Vector2 V1, Vector2 V2, double scal) {
        return new Vectors.Vector2d(V1.xd() + scal * V2.xd(),
                                    V1.yd() + scal * V2.yd());
    }

    /**
     * Shorthand calls with scal = 1.
     */
    public static Point3d additionne(Point3 P1, Vector3 V) {
        return additionne(P1, V, 1);
    }
    
    public static Point3f additionne(Point3f P1, Vectors.Vector3f V) {
        return additionne(P1, V, 1);
    }

    public static Vectors.Vector3d additionne(Vector3 V1, Vector3 V2) {
        return additionne(V1, V2, 1);
    }

    public static Vectors.Vector3f additionne(Vectors.Vector3f V1, Vectors.Vector3f V2) {
        return additionne(V1, V2, 1);
    }
    
    public static Vectors.Vector2d additionne(Vector2 V1, Vector2 V2) {
        return additionne(V1, V2, 1);
    }
    
    public static Point2d additionne(Point2 P1, Vector2 V) {
        return additionne(P1, V, 1);
    }
    
    /**
       Point "P1" addicionné avec le complémentaire d'un vecteur.
    */
    public static Point3f soustrait(Point3f P1, Vectors.Vector3f V, double scal) {
        // Returns P1 − scal·V computed in float.
        return new Point3f(P1.x - (float) scal * V.x, P1.y - (float) scal * V.y, P1.z - (float) scal * V.z);
    }
   
    public static Vectors.Vector3f soustrait(Vectors.Vector3f V1, Vectors.Vector3f V2, double scal) {
        return new Vectors.Vector3f(V1.x - (float) scal * V2.x, V1.y - (float) scal * V2.y, V1.z - (float) scal * V2.z);
    }

    /**
       il s'agit de calculer le vecteur P1 - P2
    */
    public static Vectors.Vector3d soustrait(Point3 P1, Point3 P2) {
        // Vector from P2 to P1, the reverse operand order of vecteur(P1, P2).
        return new Vectors.Vector3d(P1.xd() - P2.xd(), P1.yd() - P2.yd(), P1.zd() - P2.zd());
    }

    public static Vectors.Vector2d soustrait(Point2 P1, Point2 P2) {
        return new Vectors.Vector2d(P1.xd() - P2.xd(), P1.yd() - P2.yd());
    }	

    public static Vectors.Vector2d soustrait(Vector2 V1, Vector2 V2) {
        return new Vectors.Vector2d(V1.xd() - V2.xd(), V1.yd() - V2.yd());
    }

    public static Vectors.Vector2d soustrait(Vector2 V1, Vector2 V2, double scal) {
    // Subtraction is written as addition with a negated factor, so the arithmetic stays in one
    // place.
    return additionne(V1, V2, -scal);
    }

    public static Point3d soustrait(Point3 P1, Vector3 V) {
      return additionne(P1, V, -1);
    }

    public static Point3d soustrait(Point3 P1, Vector3 V, double scal) {
      return additionne(P1, V, -scal);
    }

    public static Vectors.Vector3d soustrait(Vector3 V1, Vector3 V2) {
        return additionne(V1, V2, -1);
    }

    public static Vectors.Vector3d soustrait(Vector3 V1, Vector3 V2, double multiplier) {
        return additionne(V1, V2, -multiplier);
    }
    
  
    public static Point3f soustrait(Point3f P1, Vectors.Vector3f V) {
        return additionne(P1, V, -1);
    }
   
    public static Vectors.Vector3f soustrait(Vectors.Vector3f V1, Vectors.Vector3f V2) {
        return additionne(V1, V2, -1);
    }
   
    public static Point2d soustrait(Point2 P1, Vector2 V, double scal) {
        return additionne(P1, V, -scal);
    }
   
    public static Point2d soustrait(Point2 P1, Vector2 V) {
       return additionne(P1, V, -1);
    }

    /**
     * Returns a new scaled vector and leaves v unchanged.
     */
    public static Vectors.Vector3d scale(Vectors.Vector3d v, double scal) {
        return new Vectors.Vector3d(v.x * scal, scal * v.y, scal * v.z);
    }

    public static Vectors.Vector3f scale(Vectors.Vector3f v, float scal) {
        return new Vectors.Vector3f(v.x * scal, scal * v.y, scal * v.z);
    }

    public static Vectors.Vector2d scale(Vectors.Vector2d v, double scal) {
        return new Vectors.Vector2d(v.x * scal, scal * v.y);
    }

    public static Vectors.Vector2f scale(Vectors.Vector2f v, float scal) {
        return new Vectors.Vector2f(v.x * scal, scal * v.y);
    }

    /**
     * Param centre : Le centre de la sphère dont on souhaite projeter le point
     * P dessus ; Param rayon : Le rayon de la sphère dont on souhaite projeter
     * le point P dessus ; Param P : Le point sur lequel on souhaite réaliser la
     * projection ; Retourne le point projeté
     */
    public static Point3d projectionSurSphere(Point3d P, Point3d centre, double rayon) {
      // A null point or centre returns null. The radius is not checked, so a negative radius
      // places the result on the opposite side of the centre.
      if (P == null || centre == null) {
        return null;
      }    return projectionSurSphere(P.x, P.y, P.z,
                                 centre.x, centre.y, centre.z, rayon);
    }

    public static Point3d projectionSurSphere(double x, double y, double z,
                                              double cx, double cy, double cz, double rayon) {
        // Allocating wrapper around the version that writes into a given point.
        Point3d result = new Point3d();
        projectionSurSphere(x, y, z, cx, cy, cz, rayon, result);
        return result;
    }

    /**
     * Moves P along the ray from the centre until it lies at distance rayon. Example: centre
     * (0,0,0), radius 2 and P = (0,3,4) give CP of length 5, unit direction (0, 0.6, 0.8), and
     * result (0, 1.2, 1.6).
     */
    public static void projectionSurSphere(double x, double y, double z, double cx, double cy, double cz, double rayon,
                                           Point3d result) {
        double CPx = x - cx;
        double CPy = y - cy;
        double CPz = z - cz;
        double lengthSquared = CPx * CPx + CPy * CPy + CPz * CPz;
        // When P coincides with the centre the ray has no direction, so P itself is returned
        // unchanged rather than dividing by zero.
        if (lengthSquared == 0) {
            result.x = x;
            result.y = y;
            result.z = z;
            return;
        }
        double norm = Math.sqrt(lengthSquared);
        CPx /= norm;
        CPy /= norm;
        CPz /= norm;
        result.x = cx + rayon * CPx;
        result.y = cy + rayon * CPy;
        result.z = cz + rayon * CPz;
    }

    /**
     * Solves |L0 + t·v − C|² = r² with L0 = ptLine and C = ptCenter. Expanding with |v| = 1 gives
     * t² + 2(v·cd)t + |cd|² − r² = 0, so t = −ud ± √(ud² − |cd|² + r²). vLine must therefore have
     * unit length for these parameters to give the right points.
     */
    public static Point3d[] intersectionLineSphere(Point3f ptLine, Vectors.Vector3d vLine, Point3f ptCenter,
                                                   double radius) {
        // cd runs from the centre to the line point, because vecteur returns its second argument
        // minus its first.
        Vectors.Vector3f cd = vecteur(ptCenter, ptLine);
        double dist = distance(ptLine, ptCenter);
        double ud = produitScalaire(vLine, cd);
        double dd = dist * dist;

        double disc = ud * ud - dd + radius * radius; // discriminant
        // A negative discriminant means the line misses the sphere, and an empty array is
        // returned, never null.
        if (disc < 0) {
            return new Point3d[0];
        }
        
        double sqrtdisc = Math.sqrt(disc);
        double lam1 = (-ud - sqrtdisc);
        
        // An exactly zero discriminant means tangency and gives a one-element array; otherwise the
        // first element uses the smaller parameter −ud − √disc. Example: the line through (−5,0,0)
        // along (1,0,0) and the unit sphere at the origin give ud = −5, |cd|² = 25 and disc = 1,
        // so t = 4 and t = 6 produce (−1,0,0) and then (1,0,0).
        Point3d[] vResult = new Point3d[disc==0 ? 1 : 2];        
        vResult[0] = additionne(ptLine, vLine, lam1);
        if (disc != 0.){
            double lam2 = (-ud + sqrtdisc);
            vResult[1] = additionne(ptLine, vLine, lam2);
        }        
        return vResult;
    }
    
    /**
     * Turns the signed distances from intersectionLineCylinderDist into points by stepping that
     * far along vLine, which lands on the surface only when vLine has unit length. The array
     * always has two slots.
     */
    public static Point3f[] intersectionLineCylinder(Point3f ptLine, Vectors.Vector3f vLine, float fHalfHeight, float fRadius){
        float[] fDist = intersectionLineCylinderDist(ptLine, vLine, fHalfHeight, fRadius);
        Point3f[] vPoints = new Point3f[2];
        for(int i = 0; i < fDist.length; ++i){
            // An infinite entry means no hit in that slot, so the slot stays null; finite entries
            // become points.
            if(fDist[i] != Float.POSITIVE_INFINITY && fDist[i] != Float.NEGATIVE_INFINITY) {
              vPoints[i] = additionne(ptLine, vLine, fDist[i]);
            }
        }
        return vPoints;
    }
    
    /**
     * The cylinder is fixed in its local frame: axis Y through the origin, radius fRadius, with y
     * spanning [−fHalfHeight, fHalfHeight] and caps included, so the line must be given in that
     * frame. Each slot holds a signed distance |t·v|·sign(t) from ptLine along the line. The
     * initial pair {+∞, −∞} is what every early exit returns when nothing is hit.
     */
    public static float[] intersectionLineCylinderDist(Point3f ptLine, Vectors.Vector3f vLine, 
                                                       float fHalfHeight, float fRadius){
        float[] fDist = new float[]{Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY};
        
        Point3f e = ptLine;
        Vectors.Vector3f v = vLine;
        // cylinder of axis Y centred on the origin: solve fA*t^2 + fB*t + fC = 0
        float fC = -fRadius*fRadius + e.x*e.x + e.z*e.z;
        // The quadratic comes from x(t)² + z(t)² = r² with x(t) = e.x + t·v.x and z(t) = e.z +
        // t·v.z. y does not enter here, because the wall is treated as infinite along Y until the
        // height test below.
        float fB = 2.f * (e.x*v.x + e.z*v.z);
        float fA = v.x*v.x + v.z*v.z;
        
        // fA = v.x² + v.z² is never negative and is zero only when v.x = v.z = 0. That also makes
        // fB zero and the discriminant zero, so the two-root branch below never divides by a zero
        // fA.
        float quot = fB*fB - 4.f * fA * fC;
        // A tangent line gives one root, stored in slot 0 only. fA is zero when vLine is parallel
        // to the Y axis, and then the line can only cross the two cap planes.
        if(quot == 0.f){//One solution
            if(fA == 0.f) {
              // A vertical line outside the radius (fC > 0) misses everything, and a zero
              // direction cannot be followed; both cases return the initial pair.
              if(fC > 0.f || v.y == 0.f) return fDist;
              // Otherwise the vertical line runs inside the wall and meets both cap planes.
              // Example: e = (0,0,0), v = (0,1,0), half height 2 and radius 1 give fC = −1, fT0 =
              // 2 and fT1 = −2, so the result is {2, −2}.
              float fT0 = (fHalfHeight - e.y) / v.y;
              float fT1 = (-fHalfHeight - e.y) / v.y;
              fDist[0] = scale(v, fT0).length() * Math.signum(fT0);
              fDist[1] = scale(v, fT1).length() * Math.signum(fT1);
              return fDist;
            }
            // The line touches the wall at t = −fB / (2·fA). The touch point counts only if its
            // height lies inside the band; otherwise the initial pair comes back.
            float fT = -fB / 2.f / fA;
            if(Math.abs(fT*v.y + e.y) <= fHalfHeight) {
              fDist[0] = scale(v, fT).length() * Math.signum(fT);
            }
            return fDist;
        }//TODO : use fastinvsqrt
        // A negative discriminant means the line never comes within the radius, so it cannot cross
        // a cap either, and the initial pair is returned.
        if(quot < 0)return fDist;
        float squot = (float)Math.sqrt(quot);
        Point2f t = new Point2f();
        // Because fA > 0, t.x ≥ t.y, so slot 0 holds the wall crossing farther along v and slot 1
        // the nearer one. Example: e = (−2,0,0), v = (1,0,0), radius 1 and half height 1 give fA =
        // 1, fB = −4, fC = 3 and a discriminant of 4. Then t.x = 3 and t.y = 1, both at height 0,
        // so the result is {3, 1}.
        t.x = (-fB + squot) / 2.f / fA;
        t.y = (-fB - squot) / 2.f / fA;
        
        // These are the heights y = e.y + t·v.y of the two wall crossings. A crossing outside the
        // band is marked +∞ below and may then be replaced by a cap hit.
        Point2f interH = new Point2f(t.x*v.y + e.y, t.y*v.y + e.y);
        //y = f(x), y is height and x is t
        if(Math.abs(interH.x) > fHalfHeight) {
            fDist[0] = Float.POSITIVE_INFINITY;
        }else {
            fDist[0] = scale(v, t.x).length() * Math.signum(t.x);
        }
        if(Math.abs(interH.y) > fHalfHeight){
            fDist[1] = Float.POSITIVE_INFINITY;
        }else {
            fDist[1] = scale(v, t.y).length() * Math.signum(t.y);
        }  
        // Both roots are outside the height band: on the same side, both entries stay
        // POSITIVE_INFINITY and the caller gets no points; on opposite sides, the line crosses
        // both cap planes.
        if (fDist[0] == Float.POSITIVE_INFINITY && fDist[1] == Float.POSITIVE_INFINITY) {
          if (Math.signum(interH.x) != Math.signum(interH.y)) {
            // Each cap plane is picked by the sign of its out-of-band height. Between the two wall
            // crossings the line is inside the radius, so it passes the cap on the side where each
            // crossing overshot. Different heights imply v.y ≠ 0, so the division is defined.
            t.x = (Math.signum(interH.x) * fHalfHeight - e.y) / v.y;
            fDist[0] = scale(v, t.x).length() * Math.signum(t.x);
            t.y = (Math.signum(interH.y) * fHalfHeight - e.y) / v.y;
            fDist[1] = scale(v, t.y).length() * Math.signum(t.y);
          }
          return fDist;
        }
        //Only one solution
        if (fDist[0] == Float.POSITIVE_INFINITY) {
          // Exactly one crossing lies outside the band, so the line enters or leaves through the
          // cap on that crossing's side, found by solving e.y + t·v.y = ±fHalfHeight. As one
          // height is in the band and the other is not, v.y is nonzero here.
          t.x = (Math.signum(interH.x) * fHalfHeight - e.y) / v.y;
          fDist[0] = scale(v, t.x).length() * Math.signum(t.x);
        } else if (fDist[1] == Float.POSITIVE_INFINITY) {
          t.y = (Math.signum(interH.y) * fHalfHeight - e.y) / v.y;
          fDist[1] = scale(v, t.y).length() * Math.signum(t.y);
        }
        return fDist;
    }
    
    /**
     * Projection d'un vecteur sur un plan dont la normale est fournie.
     * 
     * Pour se ramener au cas d'un plan de normale unitaire :
     * N = N / |N|.
     * 
     * Projeter un vecteur V sur un plan dont on connait la normale N revient à 
     * supprimer la composante parallèle à N dans V. Dans la mesure où N est unitaire,
     * projvecteur(V) = V - (V.N) * N.
     * 
     * @param vecteurAProjeter Le vecteur à projeter sur le plan
     * @param normaleDuPlan La normale au plan sur lequel projeter ce vecteur
     * @param bForceNormalization normaliser la normale avant la projection
     * @return le vecteur projeté, ou <code>null</code> si un argument est <code>null</code>
     */
    public static Vectors.Vector3d projectionSurPlan(Vectors.Vector3d vecteurAProjeter, Vectors.Vector3d normaleDuPlan,
                                                     boolean bForceNormalization) {
        // Null inputs give null instead of an exception; every float and double combination shares
        // projectionSurPlan_Vector.
        if (vecteurAProjeter == null || normaleDuPlan == null) {
            return null;
        }

        return projectionSurPlan_Vector(vecteurAProjeter.x, vecteurAProjeter.y, vecteurAProjeter.z, normaleDuPlan.x,
                                        normaleDuPlan.y, normaleDuPlan.z, bForceNormalization);
    }

    public static Vectors.Vector3d projectionSurPlan(Vectors.Vector3d vecteurAProjeter, Vectors.Vector3f normaleDuPlan,
                                                     boolean bForceNormalization) {
        if (vecteurAProjeter == null || normaleDuPlan == null) {
            return null;
        }

        return projectionSurPlan_Vector(vecteurAProjeter.x, vecteurAProjeter.y, vecteurAProjeter.z, normaleDuPlan.x,
                                        normaleDuPlan.y, normaleDuPlan.z, bForceNormalization);
    }

    public static Vectors.Vector3d projectionSurPlan(Vectors.Vector3f vecteurAProjeter, Vectors.Vector3d normaleDuPlan,
                                                 boolean bForceNormalization) {
        if (vecteurAProjeter == null || normaleDuPlan == null) {
            return null;
        }

        return projectionSurPlan_Vector(vecteurAProjeter.x, vecteurAProjeter.y, vecteurAProjeter.z, normaleDuPlan.x,
                                        normaleDuPlan.y, normaleDuPlan.z, bForceNormalization);
    }
    
    /**
     * A Point3f is accepted here as a vector: its coordinates are taken as the vector to project.
     */
    public static Vectors.Vector3d projectionSurPlan(Point3f vecteurAProjeter, Vectors.Vector3f normaleDuPlan, 
                                                     final boolean bForceNormalization) {
        if (vecteurAProjeter == null || normaleDuPlan == null) {
            return null;
        }
        
        return projectionSurPlan_Vector(vecteurAProjeter.x,
                                        vecteurAProjeter.y,
                                        vecteurAProjeter.z,
                                        normaleDuPlan.x,
                                        normaleDuPlan.y,
                                        normaleDuPlan.z, 
                                        bForceNormalization);
    }
   
    /**
     * Removes the component along the normal: v − (v·n)n. Example: v = (1,2,3) and n = (0,0,2)
     * with normalization give n = (0,0,1), v·n = 3 and result (1,2,0). Without normalization the
     * normal is used as given and must already have unit length; the same unnormalized n would
     * give (1,2,−9).
     */
    public static Vectors.Vector3d projectionSurPlan_Vector(final double vx, final double vy, final double vz,
                                                        final double nx, final double ny, final double nz,
                                                        final boolean bForceNormalization) {
        double nx_unit = nx,
               ny_unit = ny,
               nz_unit = nz;
        if(bForceNormalization) {
          final double norm = Math.sqrt(nx * nx + ny * ny + nz * nz);
          // A zero normal has no direction to project against, so null is returned; this check
          // runs only when normalization is requested.
          if (norm == 0) {
              return null;
          }
          nx_unit /= norm;
          ny_unit /= norm;
          nz_unit /= norm;
        }
        double scal = produitScalaire(vx, vy, vz, nx_unit, ny_unit, nz_unit);
        return new Vectors.Vector3d(vx - scal * nx_unit, vy - scal * ny_unit, vz - scal * nz_unit);
    }

    public static Vectors.Vector3d projectionSurPlan(Vectors.Vector3f vecteurAProjeter, Vectors.Vector3f normaleDuPlan,
                                                 boolean bForceNormalization) {
        if (vecteurAProjeter == null || normaleDuPlan == null) {
            return null;
        }

        return projectionSurPlan_Vector(vecteurAProjeter.x, vecteurAProjeter.y, vecteurAProjeter.z, normaleDuPlan.x,
                                        normaleDuPlan.y, normaleDuPlan.z, bForceNormalization);
    }

//----------------------------------------Projection de point sur un plan----------------------------------------

    public static Point3d projectionSurPlan(Point3d pointAProjeter,
                                            Point3d unPointDuPlan,
                                            Vectors.Vector3d normaleDuPlan, boolean bForceNormalization) {
        // Forwards to the double-coordinate point projection that keeps the Point3d plane point.
        return projectionSurPlan(pointAProjeter.x, pointAProjeter.y, pointAProjeter.z, unPointDuPlan, normaleDuPlan, bForceNormalization);
    }
   
    public static Point3d projectionSurPlan(Point3d pointAProjeter, Point3f unPointDuPlan, Vectors.Vector3d normaleDuPlan,
                                            boolean bForceNormalization) {
      // The mixed-precision overloads pass raw coordinates to the ten-argument primitive version.
      return projectionSurPlan(pointAProjeter.x, pointAProjeter.y, pointAProjeter.z,
                               unPointDuPlan.x, unPointDuPlan.y, unPointDuPlan.z,
                               normaleDuPlan.x, normaleDuPlan.y, normaleDuPlan.z, bForceNormalization);
    }

    public static Point3d projectionSurPlan(Point3d pointAProjeter, Point3d unPointDuPlan, Vectors.Vector3f normaleDuPlan,
                                            boolean bForceNormalization) {
      return projectionSurPlan(pointAProjeter.x, pointAProjeter.y, pointAProjeter.z,
                               unPointDuPlan.x, unPointDuPlan.y, unPointDuPlan.z,
                               normaleDuPlan.x, normaleDuPlan.y, normaleDuPlan.z, bForceNormalization);
    }

    public static Point3d projectionSurPlan(Point3d pointAProjeter, Point3f unPointDuPlan, Vectors.Vector3f normaleDuPlan,
                                            boolean bForceNormalization) {
        return projectionSurPlan(pointAProjeter.x, pointAProjeter.y, pointAProjeter.z,
                                 unPointDuPlan.x, unPointDuPlan.y, unPointDuPlan.z,
                                 normaleDuPlan.x, normaleDuPlan.y, normaleDuPlan.z, bForceNormalization);
    }


    public static Point3d projectionSurPlan(Point3f pointAProjeter, Point3f unPointDuPlan, Vectors.Vector3d normaleDuPlan,
                                            boolean bForceNormalization) {
        return projectionSurPlan(pointAProjeter.x, pointAProjeter.y, pointAProjeter.z,
                                 unPointDuPlan.x, unPointDuPlan.y, unPointDuPlan.z,
                                 normaleDuPlan.x, normaleDuPlan.y, normaleDuPlan.z, bForceNormalization);
    }

    public static Point3d projectionSurPlan(Point3f pointAProjeter, Point3d unPointDuPlan, Vectors.Vector3f normaleDuPlan,
                                            boolean bForceNormalization) {
      return projectionSurPlan(pointAProjeter.x, pointAProjeter.y, pointAProjeter.z,
                               unPointDuPlan.x, unPointDuPlan.y, unPointDuPlan.z,
                               normaleDuPlan.x, normaleDuPlan.y, normaleDuPlan.z, bForceNormalization);
    }
    
    public static Point3d projectionSurPlan(Point3f pointAProjeter, Point3d unPointDuPlan, Vectors.Vector3d normaleDuPlan, 
                                            boolean bForceNormalization) {
      return projectionSurPlan(pointAProjeter.x, pointAProjeter.y, pointAProjeter.z,
                               unPointDuPlan.x, unPointDuPlan.y, unPointDuPlan.z,
                               normaleDuPlan.x, normaleDuPlan.y, normaleDuPlan.z, bForceNormalization);
    }
    
    public static Point3d projectionSurPlan(double x, double y, double z, Point3d unPointDuPlan, 
                                            Vectors.Vector3d normaleDuPlan, boolean bForceNormalization) {
        // Only the normal is checked for null; a null plane point throws NullPointerException when
        // it is read below.
        if (normaleDuPlan == null) {
            return null;
        }
        Vectors.Vector3d n = normaleDuPlan;
        if(bForceNormalization) {
          // Normalizes a copy, so the caller's normal is left untouched.
          n = new Vectors.Vector3d(normaleDuPlan);
          n.normalize();
        }   
        // Orthogonal projection P − ((P − P0)·n)n. Example: the plane z = 1 (P0 = (0,0,1), n =
        // (0,0,1)) and P = (2,3,5) give (P − P0)·n = 4, so the result is (2,3,1).
        double P0Px = x - unPointDuPlan.x;
        double P0Py = y - unPointDuPlan.y;
        double P0Pz = z - unPointDuPlan.z;
        double scal = produitScalaire(P0Px, P0Py, P0Pz,
                                      n.x, n.y, n.z);
        return new Point3d(x - scal * n.x, y - scal * n.y, z - scal * n.z);
    }

    public static Point3d projectionSurPlan(double x, double y, double z, Point3f unPointDuPlan,
                                            Vectors.Vector3d normaleDuPlan, boolean bForceNormalization) {
        if (normaleDuPlan == null) {
            return null;
        }

        Vectors.Vector3d n = normaleDuPlan;
        if (bForceNormalization) {
            // Again a copy is normalized, so the argument keeps its length.
            n = new Vectors.Vector3d(normaleDuPlan);
            n.normalize();
        }

        double P0Px = x - unPointDuPlan.x;
        double P0Py = y - unPointDuPlan.y;
        double P0Pz = z - unPointDuPlan.z;
        double scal = produitScalaire(P0Px, P0Py, P0Pz,
                                      n.x, n.y, n.z);
        return new Point3d(x - scal * n.x, y - scal * n.y, z - scal * n.z);
    }
    
    public static Point3d projectionSurPlan(double x, double y, double z,
                                     double unPointDuPlanX, double unPointDuPlanY, double unPointDuPlanZ,
                                     double normaleDuPlanX, double normaleDuPlanY, double normaleDuPlanZ,
                                     boolean bForceNormalization) {
        double nx = normaleDuPlanX, ny = normaleDuPlanY, nz = normaleDuPlanZ;
        if (bForceNormalization) {
            // With normalization requested, a zero normal means dividing by a zero length, and the
            // coordinates become NaN.
            double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
            nx /= length; ny /= length; nz /= length;
        }   
        double P0Px = x - unPointDuPlanX;
        double P0Py = y - unPointDuPlanY;
        double P0Pz = z - unPointDuPlanZ;
        double scal = produitScalaire(P0Px, P0Py, P0Pz, nx, ny, nz);
        return new Point3d(x - scal * nx, y - scal * ny, z - scal * nz);
    }
    
    public static Point3f projectionSurPlan(Point3f pointAProjeter, Point3f unPointDuPlan, Vectors.Vector3f normaleDuPlan,
                                            boolean bForceNormalization) {
        // The float version widens every input to double, projects in double, and narrows the
        // result back to float.
        return new Point3f(projectionSurPlan(new Point3d(pointAProjeter), new Point3d(unPointDuPlan),
                                             new Vectors.Vector3d(normaleDuPlan), bForceNormalization));
    }


//----------------------------------------Projection de point sur un plan à partir d'un centre de projection----------------------------------------

    public static Point3d projectionSurPlan(Point3d pointAProjeter,
                                            Point3d unPointDuPlan, Vectors.Vector3d normaleDuPlan,
                                            Point3d centreProjection) {
        // All four arguments are checked for null here; the double-coordinate overloads further
        // down do no checks.
        if (pointAProjeter == null || unPointDuPlan == null || normaleDuPlan == null || centreProjection == null) {
            return null;
        }
        return projectionSurPlan(pointAProjeter.x, pointAProjeter.y, pointAProjeter.z, unPointDuPlan,
                                 normaleDuPlan, centreProjection);
    }


    public static Point3d projectionSurPlan(Point3d pointAProjeter, Point3f unPointDuPlan,
                                            Vectors.Vector3d normaleDuPlan, Point3d centreProjection) {
        if (pointAProjeter == null || unPointDuPlan == null || normaleDuPlan == null || centreProjection == null) {
            return null;
        }
        // The result is written into a fresh point by the twelve-double void version.
        Point3d res = new Point3d();
        projectionSurPlan(pointAProjeter.x, pointAProjeter.y, pointAProjeter.z,
                          unPointDuPlan.x, unPointDuPlan.y, unPointDuPlan.z,
                          normaleDuPlan.x, normaleDuPlan.y, normaleDuPlan.z, 
                          centreProjection.x, centreProjection.y, centreProjection.z, res);
        return res;
    }


    public static Point3d projectionSurPlan(Point3d pointAProjeter,
                                            Point3d unPointDuPlan, Vectors.Vector3f normaleDuPlan,
                                            Point3d centreProjection) {
        if (pointAProjeter == null || unPointDuPlan == null || normaleDuPlan == null || centreProjection == null) {
            return null;
        }
        Point3d res = new Point3d();
        projectionSurPlan(pointAProjeter.x, pointAProjeter.y, pointAProjeter.z,
                          unPointDuPlan.x, unPointDuPlan.y, unPointDuPlan.z,
                          normaleDuPlan.x, normaleDuPlan.y, normaleDuPlan.z,
                          centreProjection.x, centreProjection.y, centreProjection.z, res);
        return res;
    }

    public static Point3d projectionSurPlan(Point3d pointAProjeter, Point3f unPointDuPlan,
                                            Vectors.Vector3f normaleDuPlan, Point3d centreProjection) {
        if (pointAProjeter == null || unPointDuPlan == null || normaleDuPlan == null || centreProjection == null) {
            return null;
        }
        Point3d res = new Point3d();
        projectionSurPlan(pointAProjeter.x, pointAProjeter.y, pointAProjeter.z,
                          unPointDuPlan.x, unPointDuPlan.y, unPointDuPlan.z,
                          normaleDuPlan.x, normaleDuPlan.y, normaleDuPlan.z,
                          centreProjection.x, centreProjection.y, centreProjection.z, res);
        return res;
    }
    
    public static Point3d projectionSurPlan(Point3d pointAProjeter, Point3f unPointDuPlan,
                                         Vectors.Vector3f normaleDuPlan, Point3f centreProjection) {
        if (pointAProjeter == null || unPointDuPlan == null || normaleDuPlan == null || centreProjection == null) {
            return null;
        }
        Point3d res = new Point3d();
        projectionSurPlan(pointAProjeter.x, pointAProjeter.y, pointAProjeter.z,
                        unPointDuPlan.x, unPointDuPlan.y, unPointDuPlan.z,
                        normaleDuPlan.x, normaleDuPlan.y, normaleDuPlan.z,
                        centreProjection.x, centreProjection.y, centreProjection.z, res);
        return res;
    }
    
    public static Point3d projectionSurPlan(Point3f pointAProjeter, Point3d unPointDuPlan, 
                                         Vectors.Vector3d normaleDuPlan, Point3d centreProjection) {
        if (pointAProjeter == null || unPointDuPlan == null || normaleDuPlan == null || centreProjection == null) {
            return null;
        }
        Point3d res = new Point3d();
        projectionSurPlan(pointAProjeter.x, pointAProjeter.y, pointAProjeter.z,
                        unPointDuPlan.x, unPointDuPlan.y, unPointDuPlan.z,
                        normaleDuPlan.x, normaleDuPlan.y, normaleDuPlan.z, 
                        centreProjection.x, centreProjection.y, centreProjection.z, res);
        return res;
    }
    
    public static Point3d projectionSurPlan(Point3f pointAProjeter, Point3d unPointDuPlan, 
                                            Vectors.Vector3f normaleDuPlan, Point3d centreProjection) {
        if (pointAProjeter == null || unPointDuPlan == null || normaleDuPlan == null || centreProjection == null) {
            return null;
        }
        Point3d res = new Point3d();
        projectionSurPlan(pointAProjeter.x, pointAProjeter.y, pointAProjeter.z, 
                          unPointDuPlan.x, unPointDuPlan.y, unPointDuPlan.z,
                          normaleDuPlan.x, normaleDuPlan.y, normaleDuPlan.z,
                          centreProjection.x, centreProjection.y, centreProjection.z, res);
        return res;
    }
    
    public static Point3f projectionSurPlan(Point3f pointAProjeter, Point3f unPointDuPlan, 
                                             Vectors.Vector3f normaleDuPlan, Point3f centreProjection) {
        if (pointAProjeter == null || unPointDuPlan == null || normaleDuPlan == null || centreProjection == null) {
            return null;
        }
        Point3d res = new Point3d();
        projectionSurPlan(pointAProjeter.x, pointAProjeter.y, pointAProjeter.z, 
                          unPointDuPlan.x, unPointDuPlan.y, unPointDuPlan.z, 
                          normaleDuPlan.x, normaleDuPlan.y, normaleDuPlan.z,
                          centreProjection.x, centreProjection.y, centreProjection.z, res);
        // Computed in double and then narrowed to float.
        return new Point3f(res);
    }

    public static Point3d projectionSurPlan(double x, double y, double z, 
                                            Point3d unPointDuPlan, Vectors.Vector3d normaleDuPlan, 
                                            Point3d centreProjection) {
        // Allocating wrapper with no null checks.
        Point3d res = new Point3d();
        projectionSurPlan(x, y, z,
                          unPointDuPlan.x, unPointDuPlan.y, unPointDuPlan.z,
                          normaleDuPlan.x, normaleDuPlan.y, normaleDuPlan.z,
                          centreProjection.x, centreProjection.y, centreProjection.z, res);
        return res;
    }

    public static Point3d projectionSurPlan(double x, double y, double z, 
                                            Point3f unPointDuPlan, Vectors.Vector3f normaleDuPlan,
                                            Point3d centreProjection) {
        Point3d res = new Point3d();
        projectionSurPlan(x, y, z, 
                          unPointDuPlan.x, unPointDuPlan.y, unPointDuPlan.z,
                          normaleDuPlan.x, normaleDuPlan.y, normaleDuPlan.z,
                          centreProjection.x, centreProjection.y, centreProjection.z, res);
        return res;
    }

    public static Point3d projectionSurPlan(double x, double y, double z,
                                            Point3f unPointDuPlan, Vectors.Vector3f normaleDuPlan,
                                            Point3f centreProjection) {
        Point3d res = new Point3d();
        projectionSurPlan(x, y, z, 
                          unPointDuPlan.x, unPointDuPlan.y, unPointDuPlan.z,
                          normaleDuPlan.x, normaleDuPlan.y, normaleDuPlan.z,
                          centreProjection.x, centreProjection.y, centreProjection.z, res);
        return res;
    }

    public static Point3d projectionSurPlan(double x, double y, double z, 
                                     double unPointDuPlanX, double unPointDuPlanY, double unPointDuPlanZ,
                                     double normaleDuPlanX, double normaleDuPlanY, double normaleDuPlanZ,
                                     double centreProjectionX, double centreProjectionY, double centreProjectionZ) {
        Point3d res = new Point3d();
        projectionSurPlan(x, y, z,
                          unPointDuPlanX, unPointDuPlanY, unPointDuPlanZ,
                          normaleDuPlanX, normaleDuPlanY, normaleDuPlanZ,
                          centreProjectionX, centreProjectionY, centreProjectionZ, res);
        return res;
    }

    /**
     * Central projection: the point is sent along the line from the projection centre through it
     * until that line meets the plane. Example: centre (0,0,0), the plane z = 1 with normal
     * (0,0,1) and P = (2,2,4) give the direction (1,1,2)/√6, and the line reaches z = 1 at (0.5,
     * 0.5, 1).
     */
    public static void projectionSurPlan(double x, double y, double z,
                                         double unPointDuPlanX, double unPointDuPlanY, double unPointDuPlanZ,
                                         double normaleDuPlanX, double normaleDuPlanY, double normaleDuPlanZ,
                                         double centreProjectionX, double centreProjectionY, double centreProjectionZ,
                                         Point3d res) {

        // We create a non-zero vector direction
        double dirX = x - centreProjectionX;
        double dirY = y - centreProjectionY;
        double dirZ = z - centreProjectionZ;
        double norm = Math.sqrt(dirX * dirX + dirY * dirY + dirZ * dirZ);
        // When P coincides with the centre there is no direction, so the plane normal is used,
        // which drops the centre perpendicularly onto the plane.
        if (norm == 0) {
            dirX = normaleDuPlanX;
            dirY = normaleDuPlanY;
            dirZ = normaleDuPlanZ;
        } else {
            dirX /= norm;
            dirY /= norm;
            dirZ /= norm;
        }
        // The line starts at the centre, so the hit depends only on the line through centre and P,
        // not on which side of the centre P lies. The return value is dropped: if the direction is
        // parallel to the plane, res is left at the centre itself.
        intersectionDroitePlan(unPointDuPlanX, unPointDuPlanY, unPointDuPlanZ,
                               normaleDuPlanX, normaleDuPlanY, normaleDuPlanZ,
                               centreProjectionX, centreProjectionY, centreProjectionZ,
                               dirX, dirY, dirZ,
                               res);
    }

    public static void projectionSurPlan(double x, double y, double z, 
                                         Point3d unPointDuPlan, Vectors.Vector3d normaleDuPlan, 
                                         Point3d centreProjection, Point3d res) {
        projectionSurPlan(x, y, z,
                          unPointDuPlan.x, unPointDuPlan.y, unPointDuPlan.z,
                          normaleDuPlan.x, normaleDuPlan.y, normaleDuPlan.z, 
                          centreProjection.x, centreProjection.y, centreProjection.z, res);
    }


    public static void projectionSurPlan(double x, double y, double z,
                                         Point3f unPointDuPlan, Vectors.Vector3f normaleDuPlan, 
                                         Point3d centreProjection, Point3d res) {
        projectionSurPlan(x, y, z, 
                          unPointDuPlan.x, unPointDuPlan.y, unPointDuPlan.z,
                          normaleDuPlan.x, normaleDuPlan.y, normaleDuPlan.z,
                          centreProjection.x, centreProjection.y, centreProjection.z, res);
    }

    /**
      Projette le point P sur la droite passant par le point "unPointSurLaDroite" et de vecteur directeur "directionNormalisee".
    */
    public static Point3d projectionSurDroite(Point3d p, Point3d unPointSurLaDroite, Vectors.Vector3d directionNormalisee) {
        // Allocating wrapper; directionNormalisee must have unit length.
        Point3d Pproj = new Point3d() ;
        projectionSurDroite(p, unPointSurLaDroite, directionNormalisee, Pproj);
        return Pproj;
    }
    
    public static void projectionSurDroite(Point3d P, Point3d unPointSurLaDroite, Vectors.Vector3d directionNormalisee, Point3d res) {
       // scal is the signed length of P0P along the unit direction, and the projection is P0 +
       // scal·u. Example: P = (3,4,0) and the line through the origin along (1,0,0) give scal = 3
       // and the result (3,0,0).
       double scal = produitScalaire(vecteur(unPointSurLaDroite, P), directionNormalisee);
      
      res.x = unPointSurLaDroite.x + scal * directionNormalisee.x;
      res.y = unPointSurLaDroite.y + scal * directionNormalisee.y;
      res.z = unPointSurLaDroite.z + scal * directionNormalisee.z;
    }
    
    // variables
    // "P" : le point (en coordonnees cartesiennes) dont on veut la projection sur la droite (P1, P2)

    public static Point3d projectionSurDroite(Point3d P, Point3d P1, Point3d P2) {
        // Here the line is given by two points instead of a point and a unit direction.
        Point3d Pproj = new Point3d() ;
        projectionSurDroite(P, P1, P2, Pproj);
        return Pproj;
    }
    
    public static void projectionSurDroite(Point3d P, Point3d P1, Point3d P2, Point3d res) {
        // Uses the raw direction d = P2 − P1 and divides by its squared length, so no
        // normalization is needed: P1 + ((P − P1)·d / |d|²)d. P1 and P2 must differ, otherwise D2
        // is zero and the coordinates become non-finite. Example: P1 = (0,0,0), P2 = (2,0,0) and P
        // = (1,5,0) give scal = 2 and D2 = 4, so the result is (1,0,0).
        double scal = produitScalaire(P.x - P1.x, P.y - P1.y, P.z - P1.z, P2.x - P1.x,P2.y - P1.y, P2.z - P1.z);
        double D2 = distanceCarree(P1, P2);
        res.x = P1.x + scal * (P2.x - P1.x) / D2;
        res.y = P1.y + scal * (P2.y - P1.y) / D2;
        res.z = P1.z + scal * (P2.z - P1.z) / D2;
    }

    public static Point2d projectionSurDroite(Point2d P, Point2d unPointSurLaDroite, Vectors.Vector2d directionNormalisee) {
      Point2d Pproj = new Point2d() ;
      projectionSurDroite(P, unPointSurLaDroite, directionNormalisee, Pproj);
      return Pproj;
  }
  
  public static void projectionSurDroite(Point2d P, Point2d unPointSurLaDroite, Vectors.Vector2d directionNormalisee, Point2d res) {
     // 2D version of the point-and-unit-direction projection; the direction must have unit length.
     double scal = produitScalaire(vecteur(unPointSurLaDroite, P), directionNormalisee);
    
    res.x = unPointSurLaDroite.x + scal * directionNormalisee.x;
    res.y = unPointSurLaDroite.y + scal * directionNormalisee.y;
  }


   public static Point2d projectionSurDroite(Point2d P, Point2d P1, Point2d P2) {
      Point2d Pproj = new Point2d() ;
      projectionSurDroite(P, P1, P2, Pproj);
      return Pproj;
   }
  
  public static void projectionSurDroite(Point2d P, Point2d P1, Point2d P2, Point2d res) {
      // 2D two-point form; P1 and P2 must differ because D2 is a divisor.
      double scal = produitScalaire(P.x - P1.x, P.y - P1.y
                                    , P2.x - P1.x,P2.y - P1.y);
      double D2 = distanceCarree(P1, P2);
      res.x = P1.x + scal * (P2.x - P1.x) / D2;
      res.y = P1.y + scal * (P2.y - P1.y) / D2;
  }

//---------------------------------------------Intersection de droites---------------------------------------------------------------------

    /**
     * Les coordonnees cartesiennes dans le repere (X, Y, Z). La droite 1 etant
     * definie par le point "P1(x1, y1, z1)" et la direction "W1(wx1, wy1, wz1)".
     * La droite 2 etant definie par "P2(x2, y2, z2)" et "W2(wx2, wy2, wz2)".
     */
     public static Point3d intersectionDroiteDroite (Point3 unPointDeLaDroite1, Vector3 directionDeLaDroite1, 
                                           Point3 unPointDeLaDroite2, Vector3 directionDeLaDroite2,
                                           boolean bForceNormalisation) {
        // Returns null if any argument is null; otherwise every component goes through the double
        // accessors to the primitive version.
        if (unPointDeLaDroite1 == null || directionDeLaDroite1 == null || unPointDeLaDroite2 == null || directionDeLaDroite2 == null) {
          return null;
        }
        return intersectionDroiteDroite (unPointDeLaDroite1.xd(), unPointDeLaDroite1.yd(), unPointDeLaDroite1.zd(),
                                         directionDeLaDroite1.xd(), directionDeLaDroite1.yd(), directionDeLaDroite1.zd(),
                                         unPointDeLaDroite2.xd(), unPointDeLaDroite2.yd(), unPointDeLaDroite2.zd(),
                                         directionDeLaDroite2.xd(), directionDeLaDroite2.yd(), directionDeLaDroite2.zd(), bForceNormalisation);
    }
/**
 *   
 * @param unPointDeLaDroite1x
 * @param unPointDeLaDroite1y
 * @param unPointDeLaDroite1z
 * @param directionDeLaDroite1x
 * @param directionDeLaDroite1y
 * @param directionDeLaDroite1z
 * @param unPointDeLaDroite2x
 * @param unPointDeLaDroite2y
 * @param unPointDeLaDroite2z
 * @param directionDeLaDroite2x
 * @param directionDeLaDroite2y
 * @param directionDeLaDroite2z
 * @param bForceNormalisation
 * @return the middle of the shortest segment between the 2 lines
 */
    
    
// not exact since lines may not be coplanar. May return the nearest point to the 2 lines.
     
    public static Point3d intersectionDroiteDroite(double unPointDeLaDroite1x, double unPointDeLaDroite1y, double unPointDeLaDroite1z,
                                            double directionDeLaDroite1x, double directionDeLaDroite1y, double directionDeLaDroite1z, 
                                            double unPointDeLaDroite2x, double unPointDeLaDroite2y, double unPointDeLaDroite2z,
                                            double directionDeLaDroite2x, double directionDeLaDroite2y, double directionDeLaDroite2z,
                                            boolean bForceNormalisation) {
        // Finds the closest points Q1 = P1 + λ1·u1 and Q2 = P2 + λ2·u2, where Q1Q2 is
        // perpendicular to both lines, and returns their midpoint. u1 must have unit length,
        // either already or through bForceNormalisation, because λ1 is read off as a dot product
        // with u1.
        double u1x = directionDeLaDroite1x, u1y = directionDeLaDroite1y, u1z = directionDeLaDroite1z;
        
        if (bForceNormalisation) {
            double norm = Math.sqrt(u1x * u1x + u1y * u1y + u1z * u1z);
            u1x /= norm; u1y /= norm; u1z /= norm;
        }
        
        double u2x = directionDeLaDroite2x, u2y = directionDeLaDroite2y, u2z = directionDeLaDroite2z;
        
        if (bForceNormalisation) {
            double norm = Math.sqrt(u2x * u2x + u2y * u2y + u2z * u2z);
            u2x /= norm; u2y /= norm; u2z /= norm;
        }
        // Requiring Q1Q2 ⊥ u1 gives λ1 = P1P2·u1 + λ2(u1·u2), the relation applied once λ2 is
        // known.
        double u1Scalu2 = produitScalaire(u1x, u1y, u1z, u2x, u2y, u2z);
        double P1P2x = unPointDeLaDroite2x - unPointDeLaDroite1x;
        double P1P2y = unPointDeLaDroite2y - unPointDeLaDroite1y;
        double P1P2z = unPointDeLaDroite2z - unPointDeLaDroite1z;
        
        double P1P2ScalU1 = produitScalaire(P1P2x, P1P2y, P1P2z, u1x, u1y, u1z);
        // The 'diminuee' vectors are u2 and P1P2 with their u1 components removed. Once λ1 is
        // eliminated, Q1Q2 equals P1P2⊥ + λ2·u2⊥. Requiring it to be perpendicular to u2, which is
        // the same as perpendicular to u2⊥, gives λ2 = −(P1P2⊥·u2⊥)/|u2⊥|².
        double u2diminueeX =  u2x - u1Scalu2 * u1x;
        double u2diminueeY =  u2y - u1Scalu2 * u1y;
        double u2diminueeZ =  u2z - u1Scalu2 * u1z;
        double P1P2diminueeX =  P1P2x - P1P2ScalU1 * u1x;
        double P1P2diminueeY =  P1P2y - P1P2ScalU1 * u1y;
        double P1P2diminueeZ =  P1P2z - P1P2ScalU1 * u1z;

        double N = produitScalaire(P1P2diminueeX, P1P2diminueeY, P1P2diminueeZ,
                                   u2diminueeX, u2diminueeY, u2diminueeZ);
        // D is zero when the lines are parallel; then −N/D is not finite and neither is the
        // returned point.
        double D = u2diminueeX * u2diminueeX + u2diminueeY *u2diminueeY + u2diminueeZ*u2diminueeZ;

        double lambda2= -N/D;
        double lambda1=lambda2*u1Scalu2 + P1P2ScalU1;
        
        // point de la droite 1 le plus proche de la droite 2
        double Q1x = unPointDeLaDroite1x + lambda1 * u1x;
        double Q1y = unPointDeLaDroite1y + lambda1 * u1y;
        double Q1z = unPointDeLaDroite1z + lambda1 * u1z;
        // point de la droite 2 le plus proche de la droite 1
        double Q2x = unPointDeLaDroite2x + lambda2 * u2x;
        double Q2y = unPointDeLaDroite2y + lambda2 * u2y;
        double Q2z = unPointDeLaDroite2z + lambda2 * u2z;
        
        //Le point resultat est le milieu du segment Q1Q2. Si les droites sont secantes,
        //le résultat sera le point d'intersection, sinon, le centre d'un segment commun
        
        return new Point3d(0.5 * (Q1x + Q2x),
                           0.5 * (Q1y + Q2y),
                           0.5 * (Q1z + Q2z));
    }

    public static Point2d intersectionDroiteDroite(Point2d unPointDeLaDroite1, Vectors.Vector2d directionDeLaDroite1,
                                            Point2d unPointDeLaDroite2, Vectors.Vector2d directionDeLaDroite2,
                                            boolean bForceNormalisation) {
      // Working copies keep the caller's direction vectors unchanged when they are normalized.
      Vectors.Vector2d u1 = new Vectors.Vector2d(directionDeLaDroite1);
      if (bForceNormalisation) {
        u1.normalize();
      }
      
      Vectors.Vector2d u2 = new Vectors.Vector2d(directionDeLaDroite2);
      if (bForceNormalisation) {
        u2.normalize();
      }
      
      double u1x = u1.x;
      double u1y = u1.y;
      double u2x = u2.x;
      double u2y = u2.y;
      
      double x12 = unPointDeLaDroite2.x - unPointDeLaDroite1.x;
      double y12 = unPointDeLaDroite2.y - unPointDeLaDroite1.y;
      
      // P1 + λ1·u1 = P2 + λ2·u2 is rewritten as λ1·u1 − λ2·u2 = P2 − P1 and solved for λ1 by
      // Cramer's rule; the discriminant is the determinant with columns u1 and −u2. Normalization
      // is optional here, because λ1 multiplies the same u1 it was solved for.
      double discriminant = u1x * -u2y - u1y * -u2x;
      
      // Only an exactly zero determinant, meaning parallel directions, returns null; nearly
      // parallel lines still produce a distant point.
      if (discriminant == 0) {
        return null;
      }
      
      // Example: P1 = (0,0), u1 = (1,0), P2 = (2,−1) and u2 = (0,1) give a determinant of −1 and
      // Dlambda1 = −2, so λ1 = 2 and the result is (2,0).
      double Dlambda1 = x12 * -u2y - y12 * -u2x;

      double lambda1 = Dlambda1 / discriminant;

      return new Point2d( unPointDeLaDroite1.x + lambda1 * u1.x, 
                          unPointDeLaDroite1.y + lambda1 * u1.y);
    }
    
//---------------------------------------------Intersection droite/plan---------------------------------------------------------------------

    public static Point3d intersectionDroitePlan(Point3 unPointDuPlan, Vector3 normaleDuPlan, Point3 unPointDeLaDroite,
                                                 Vector3 directionDeLaDroite) {
        // A null argument returns null instead of a point.
        if(unPointDuPlan == null || normaleDuPlan == null || unPointDeLaDroite == null || directionDeLaDroite == null) {
            return null;
        }
        return intersectionDroitePlan(unPointDuPlan.xd(), unPointDuPlan.yd(), unPointDuPlan.zd(),
                                      normaleDuPlan.xd(), normaleDuPlan.yd(), normaleDuPlan.zd(),
                                      unPointDeLaDroite.xd(), unPointDeLaDroite.yd(), unPointDeLaDroite.zd(),
                                      directionDeLaDroite.xd(), directionDeLaDroite.yd(), directionDeLaDroite.zd());
    }
    
    
    public static double intersectionDroitePlan(Point3 unPointDuPlan, Vector3 normaleDuPlan, 
                                                Point3 unPointDeLaDroite, Vector3 directionDeLaDroite, Point3d resultat) {
        // The result point is written even on null input, set to infinities, so resultat itself
        // must not be null.
        if(unPointDuPlan == null || normaleDuPlan == null || unPointDeLaDroite == null || directionDeLaDroite == null) {
            resultat.set(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
            return Double.POSITIVE_INFINITY;
        }
        return intersectionDroitePlan(unPointDuPlan.xd(), unPointDuPlan.yd(), unPointDuPlan.zd(),
                                             normaleDuPlan.xd(), normaleDuPlan.yd(), normaleDuPlan.zd(),
                                             unPointDeLaDroite.xd(), unPointDeLaDroite.yd(),unPointDeLaDroite.zd(),
                                             directionDeLaDroite.xd(), directionDeLaDroite.yd(), directionDeLaDroite.zd(),
                                             resultat);
    }

    public static Point3d intersectionDroitePlan(double unPointDuPlanX, double unPointDuPlanY, double unPointDuPlanZ,
                                                 double normaleDuPlanX, double normaleDuPlanY, double normaleDuPlanZ,
                                                 double unPointDeLaDroiteX, double unPointDeLaDroiteY, double unPointDeLaDroiteZ,
                                                 double directionDeLaDroiteX, double directionDeLaDroiteY, double directionDeLaDroiteZ) {
        // Converts the parallel case, signalled by positive infinity, into a null result.
        Point3d resultat = new Point3d();
        double d= intersectionDroitePlan(unPointDuPlanX, unPointDuPlanY, unPointDuPlanZ,
                                     normaleDuPlanX, normaleDuPlanY, normaleDuPlanZ,
                                     unPointDeLaDroiteX, unPointDeLaDroiteY, unPointDeLaDroiteZ,
                                     directionDeLaDroiteX, directionDeLaDroiteY, directionDeLaDroiteZ,
                                     resultat);
        if (d == Double.POSITIVE_INFINITY) {
          return null;
        }        
        return resultat;
    }
    
    public static double intersectionDroitePlan(double p0x, double p0y, double p0z, 
                                                double nx, double ny, double nz,
                                                double L0x, double L0y, double L0z, 
                                                double Lx, double Ly, double Lz, Point3d resultat) {
          /**
           P0(p0x,p0y,p0z) est un point du plan et n sa normale,
           L0(L0x,L0y,L0z) est un point de la droite et L sa direction.
           On résout en lambda l'équation (L0 + lambda * L - P0).n = 0,
           soit lambda = (P0 - L0).n / L.n.
           
           Si L.n est nul, la droite est parallèle au plan (ou incluse dans le plan) :
           le résultat vaut L0 et on retourne Double.POSITIVE_INFINITY.
         */  
        double dx = p0x - L0x, dy = p0y - L0y, dz = p0z - L0z;
        // Example: the plane z = 0 (P0 at the origin, n = (0,0,1)) and a line from (0,0,5) along
        // (0,0,−1) give scal1 = −5 and scal2 = −1, so λ = 5 and the hit is (0,0,0). λ is a
        // distance along the line only when L has unit length, and it is negative when the plane
        // lies behind L0 with respect to L.
        double scal1 = produitScalaire(dx, dy, dz,
                                       nx, ny, nz) ;
        double scal2 = produitScalaire(Lx, Ly, Lz,
                                      nx, ny, nz);

        // The test is exact, so a direction almost parallel to the plane gives a very large λ
        // instead.
        if (scal2 == 0) {
           resultat.set(L0x, L0y, L0z);
           return Double.POSITIVE_INFINITY;
        }
        double lambda = scal1/scal2;
        resultat.set(L0x + lambda * Lx, L0y + lambda * Ly, L0z + lambda * Lz);
        return lambda;
    }

    /**
     Intersection du plan 1 (Point p1 et normale n1) et du plan 2 (Point p2 et normale n2).
     <p/>
     La direction de la droite d'intersection est donnée par le produit vectoriel des normales n1 et n2.
     On cherche ensuite un point de cette droite en annulant la coordonnée selon
     la plus grande composante de cette direction.

     @param p1            un point du plan 1
     @param n1            la normale au plan 1
     @param p2            un point du plan 2
     @param n2            la normale au plan 2
     @param res           la direction de la droite d'intersection, normalisée en sortie
     @return un point de la droite d'intersection, ou <code>null</code> si les plans sont parallèles
     */
    public static Point3d intersectionPlanePlane(Point3d p1, Vectors.Vector3d n1, Point3d p2, Vectors.Vector3d n2, Vectors.Vector3d res){
        // res receives n1 × n2, the direction of the intersection line. It stays unnormalized
        // until the point is found, because its components are the determinants used as divisors
        // below.
        res.set(produitVectoriel(n1, n2));

        Point3d p0 = new  Point3d();

        // d1 and d2 are the constant terms of the plane equations n·X + d = 0, so d = −n·p.
        double d1 = -n1.dot(new Vectors.Vector3d(p1));
        double d2 = -n2.dot(new Vectors.Vector3d(p2));
        int iMaxVal = -1;
        double dBest = 0;
        //Find the line values (x / y / z) with more precision
        double[] dAbs = new double[] {Math.abs(res.x), Math.abs(res.y), Math.abs(res.z)};
        for(int i = 0; i < 3; ++i){
            // The strict comparison keeps the first index on ties and skips zeros. iMaxVal
            // therefore stays −1 only when n1 × n2 is the zero vector, which happens for parallel
            // planes or a zero normal.
            if(dAbs[i] <= dBest)continue;
            dBest = dAbs[i];
            iMaxVal = i;
        }
        // For parallel planes, null is returned and res holds the zero cross product.
        if(iMaxVal == -1)return null;//TODO : manage this case
        /**
         * The coordinate of p0 along the largest component of res is set to 0,
         * the two others solve the 2 plane equations n1.p0 + d1 = 0 and n2.p0 + d2 = 0.
         */

        switch (iMaxVal) {
            // With x = 0, the system n1.y·y + n1.z·z = −d1 and n2.y·y + n2.z·z = −d2 has
            // determinant n1.y·n2.z − n1.z·n2.y = res.x, so Cramer's rule gives y and z over
            // res.x. Choosing the largest component keeps this divisor as far from zero as
            // possible.
            case 0: // intersect with x=0
                p0.y = det(d2, n2.z, d1, n1.z) / res.x ;
                p0.z = det(d1, n1.y, d2, n2.y) / res.x ;
                break;

            // Example: the plane z = 0 (n1 = (0,0,1) through the origin) and the plane x = 1 (n2 =
            // (1,0,0), p2 = (1,0,0)) give res = (0,1,0), d1 = 0 and d2 = −1. Case 1 applies and p0
            // = (1,0,0).
            case 1: // intersect with y=0
                p0.x = det(d1, n1.z, d2, n2.z) / res.y;
                p0.z = det(d2, n2.x, d1, n1.x) / res.y;
                break;

            case 2: // intersect with z=0
                p0.x = det(d2, n2.y, d1, n1.y) / res.z;
                p0.y = det(d1, n1.x, d2, n2.x) / res.z;
                break;
        }
        // Normalized last, after its raw components have served as divisors.
        res.normalize();
        return p0;
    }


    /**
     * Determinant of the 2×2 matrix [[a, b], [c, d]].
     */
    public static double det(double a, double b, double c, double d){
        return a * d -b * c;
    }

//---------------------------------------------Calcul des coordonnees dans le repere indique---------------------------------------------------------------------

    /**
     On de place le point P dans le repère indiqué (a, b, c). Le repère à pour origine le point "origineRepere"
       * et les axes du repères sont indiqués par les 3 vecteurs u, v et w tous 3 de norme 1.
       * @param P
       * @param origineRepere
       * @param axeX
       * @param axeY
       * @param axeZ
       * @return local coordinates of point in the selected frame.
    */
    public static Point3d coordonneesDansRepereLocal(Point3d P, Point3d origineRepere,
                                                         Vectors.Vector3d axeX, Vectors.Vector3d axeY, Vectors.Vector3d axeZ) {
        // Each local coordinate is the dot product of OP with one axis, which inverts the frame
        // only when the three axes are orthonormal. Example: origin (1,0,0) with the standard axes
        // maps P = (3,2,1) to (2,2,1).
        Point3d Plocal = new Point3d();
        Vectors.Vector3d V = new Vectors.Vector3d(P.x - origineRepere.x, P.y - origineRepere.y, P.z - origineRepere.z);
        Plocal.set(produitScalaire(V, axeX), produitScalaire(V, axeY), produitScalaire(V, axeZ));
        return Plocal;
    }
 
/**
 * Conversion double -> float

 */
    public static ArrayList<Point3f> arrayList3dTOarrayList3f(ArrayList<Point3d> list3d) {
        // Builds a new list and narrows each coordinate to float, so values beyond float precision
        // are rounded. A null list or element throws NullPointerException.
        ArrayList<Point3f> list3f = new ArrayList<Point3f>();
        for (int i = 0; i < list3d.size(); i++) {
            Point3d tmp = list3d.get(i);
            list3f.add(new Point3f((float) tmp.x, (float) tmp.y, (float) tmp.z));
        }
        return list3f;
    }

    public static Vectors.Vector3f[] vec3dTOvec3f(Vectors.Vector3d[] vec3d) {
        // The output array has the same length as the input, and each element is a new float
        // vector.
        Vectors.Vector3f[] vec3f = new Vectors.Vector3f[vec3d.length]; 
        for (int i = 0; i < vec3d.length; i++) {
            Vectors.Vector3d tmp = vec3d[i];
            vec3f[i] = new Vectors.Vector3f((float) tmp.x, (float) tmp.y, (float) tmp.z);
        }
        return vec3f;
    } 
    
    /**
     * Create a view matrix from the eye position, the up vector and the forward direction.
     * @param eye eye position
     * @param up base up vector expression
     * @param forwardDir viewing direction
     * @return the view matrix
     */
    @Deprecated
  public static Matrices.Mat4d createViewMatrix(Point3d eye, Vectors.Vector3d up, 
                                       Vectors.Vector3d forwardDir) {
    // Builds a right-handed camera frame whose Z axis points opposite the viewing direction, with
    // X = up × Z and Y = Z × X. up therefore need not be perpendicular to forwardDir, but it must
    // not be parallel to it, or the cross product for X vanishes.
    Matrices.Mat4d mtxRot = new Matrices.Mat4d();
    mtxRot.setIdentity();
    
    Vectors.Vector3d axisZ = new Vectors.Vector3d(forwardDir);
    axisZ.normalize();
    axisZ.negate();

    Vectors.Vector3d axisX = RvUtilGeom.produitVectoriel(up, axisZ);
    axisX.normalize();

    Vectors.Vector3d axisY = RvUtilGeom.produitVectoriel(axisZ, axisX);
    axisY.normalize();
    
    Vectors.Vector3d trans = new Vectors.Vector3d(eye);
    trans.negate();
    
    // Each of the first three rows pairs one camera axis with −eye projected onto that axis, so a
    // world point p maps to (p − eye)·axis on each axis. The fourth row keeps the value left by
    // setIdentity.
    mtxRot.setRow(0, axisX.x, axisX.y, axisX.z, trans.dot(axisX));
    mtxRot.setRow(1, axisY.x, axisY.y, axisY.z, trans.dot(axisY));
    mtxRot.setRow(2, axisZ.x, axisZ.y, axisZ.z, trans.dot(axisZ));
    return mtxRot;
  }

    public static RvCartesianSystem.AxisIndex whichAxis(IProperty prop){
        // The item axis property and the trihedron axis property select the same axis; any other
        // property, including null, maps to W.
        if(prop == RvDEItem.ItemProperty.AXISX || prop == RvTrihedronItem.TrihedronProperty.CS_AXISX){
            return RvCartesianSystem.AxisIndex.U;
        }
        if(prop == RvDEItem.ItemProperty.AXISY  || prop == RvTrihedronItem.TrihedronProperty.CS_AXISY){
           return RvCartesianSystem.AxisIndex.V;
        }
        return RvCartesianSystem.AxisIndex.W;
    }

  /**
   * For example, positive equivalent value of -5% is 95%
   * @param dividend number to compute modulo
   * @param divisor modulo to consider
   * @return A value in interval [0, divisor)
   */
  public static double positiveModulo(double dividend, double divisor){
      // Java's % keeps the sign of the dividend, so adding the divisor and applying % again moves
      // negative remainders into range. Example with divisor 100: −5 % 100 = −5, then 95 % 100 =
      // 95; 105 gives 5 + 100 = 105 and then 5. The [0, divisor) range holds for a positive
      // divisor.
      return (dividend%divisor + divisor)%(divisor);
  }

    /**
     * Return <code>true</code> if first 2D point has the same
     * coordinates that second point within the limits of
     * {@link RvAlgoSettings#EPSILON}
     */public static boolean epsilonEquals(Point2 P1, Point2 P2) {
        // Per-coordinate box test with strict <, so points exactly EPSILON apart in one coordinate
        // are not equal, unlike epsilonEqual, which uses ≤.
        if(Math.abs(P2.xd() - P1.xd()) < RvAlgoSettings.EPSILON &&
                Math.abs(P2.yd() - P1.yd()) < RvAlgoSettings.EPSILON){
            return true;
        }
        return false;
    }

    /**
     * @param vec vector to inverse
     * @return An inverted vector. All coordinates are actually
     * minus original one.
     */
    public static Vectors.Vector3d negation(Vectors.Vector3d vec){
        // Returns a new vector and leaves vec unchanged.
        return new Vectors.Vector3d(-vec.x, -vec.y, -vec.z);
    }

    /**
     * Return <code>true</code> if first 3D point has the same
     * coordinates that second point within the limits of
     * {@link RvAlgoSettings#EPSILON}
     */public static boolean epsilonEquals(Point3 P1, Point3 P2) {
        // Each coordinate is tested separately, so two points judged equal may be up to about
        // √3·EPSILON apart in Euclidean distance.
        if(Math.abs(P2.xd() - P1.xd()) < RvAlgoSettings.EPSILON &&
                Math.abs(P2.yd() - P1.yd()) < RvAlgoSettings.EPSILON &&
        		Math.abs(P2.zd() - P1.zd()) < RvAlgoSettings.EPSILON ) {
            return true;
        }
        return false;
    }
    
     public static boolean epsilonEquals(double[] P1, double[] P2) {
        // Only indexes 0 to 2 are compared: longer arrays have the rest ignored, and shorter ones
        // throw ArrayIndexOutOfBoundsException.
        if(Math.abs(P2[0] - P1[0]) < RvAlgoSettings.EPSILON &&
                Math.abs(P2[1] - P1[1]) < RvAlgoSettings.EPSILON &&
        		Math.abs(P2[2] - P1[2]) < RvAlgoSettings.EPSILON ) {
            return true;
        }
        return false;
    }    
    
}

/*
 * Fits an infinite cylinder to 3D points with the Levenberg–Marquardt routine inherited from
 * RvMeanSquareFitParameters, using five parameters: axis angles theta and phi, axis offsets a and
 * b, and radius r. From theta and phi it derives an 18-slot support array holding an orthonormal
 * basis u, v, w, the helper vector w1 and their sines and cosines. Each residual is the axis
 * distance D1 minus r, and the analytic partial derivatives reuse the D1 that the caller passes
 * in. The static entry points turn two section centres and a radius into this parameter vector,
 * then either evaluate signed distances or run a fit from it.
 */
package algo.detection;

import static java.lang.Math.acos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;
import static util.gen.RvUtil.isNullOrEmpty;
import static util.geom.RvUtilGeom.produitScalaire;

import java.util.List;

import rv3D.NotNull;

import settings.RvAlgoSettings;

import tuples.Point3;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.geom.RvUtilGeom;
import util.indexation.IRvSpatialIndexingRecord;

public class RvAlgoCylinderLevenbergMarquardt extends RvMeanSquareFitParameters
{
	public @Override int classId() 
	{
		return classId;
	}

	/**
	 * Identifier returned by classId(); the fixed-radius variant in this package uses 100005.
	 */
	public static final int classId = 100002;
	/**
	 * One slot per fitted parameter (theta, phi, a, b, r); also returned as the minimum point
	 * count.
	 */
	public static final int searchDim = 5;
	
	// Définition de la tête à 5 dimensions
	public static final int index_theta=0, index_phi=1, index_a=2, index_b=3, index_r=4;
	
	/**
	 * Layout of the 18-entry support array: vectors u, v, w and w1 occupy 0–11, trigonometric
	 * values 12–15, and the raw angles 16–17, so a caller starting from a direction can read back
	 * the angles it produced.
	 */
	public static final int index_support_ux=0, index_support_uy=1,index_support_uz=2;
	public static final int index_support_vx=3, index_support_vy=4,index_support_vz=5;
	public static final int index_support_wx=6, index_support_wy=7,index_support_wz=8;
	public static final int index_support_w1x=9, index_support_w1y=10,index_support_w1z=11;
	public static final int index_support_cosTheta=12;
	public static final int index_support_sinTheta=13;
	public static final int index_support_cosPhi=14;
	public static final int index_support_sinPhi=15;
	public static final int index_support_theta=16;
	public static final int index_support_phi=17;

	// u, axe du Cylindre
	// v, w : axes perpendiculaires à u, leur orientation exacte ne compte pas tant qu'ils sont orthogonaux à u
	// w1 : vecteur (cosPhi, sinPhi, 0), utilisé pour la dérivée selon phi. L'axe du cylindre passe par C = av+bw
	
	public static double[] getCartesianSystemSupportParameters(double axisU_theta, double axisU_phi)
	{
		// u is the spherical unit direction, v equals du/dtheta and w equals (du/dphi)/sinTheta,
		// which makes u, v, w orthonormal. Also dv/dtheta = -u, dw/dtheta = 0, dv/dphi =
		// cosTheta·w and dw/dphi = -w1, which the derivative methods rely on. Example: theta = phi
		// = 0 gives u = (0,0,1), v = (1,0,0), w = (0,1,0), w1 = (1,0,0).
		double cosTheta = Math.cos(axisU_theta);
		double sinTheta = Math.sin(axisU_theta);
		double cosPhi = Math.cos(axisU_phi);
		double sinPhi = Math.sin(axisU_phi);

		Vector3d u = new Vector3d(), v = new Vector3d(), w = new Vector3d(), w1 = new Vector3d();
		u.set(cosPhi*sinTheta, sinPhi*sinTheta, cosTheta);
		v.set(cosPhi*cosTheta, sinPhi*cosTheta, -sinTheta);
		w.set(-sinPhi, cosPhi, 0);
		w1.set(cosPhi, sinPhi, 0);
		
		// Size 18 matches the highest support index, 17.
		double [] supportParams = new double[18];
		supportParams[index_support_ux] = u.x;
		supportParams[index_support_uy] = u.y;
		supportParams[index_support_uz] = u.z;
		supportParams[index_support_vx] = v.x;
		supportParams[index_support_vy] = v.y;
		supportParams[index_support_vz] = v.z;
		supportParams[index_support_wx] = w.x;
		supportParams[index_support_wy] = w.y;
		supportParams[index_support_wz] = w.z;
		supportParams[index_support_w1x] = w1.x;
		supportParams[index_support_w1y] = w1.y;
		supportParams[index_support_w1z] = w1.z;
		supportParams[index_support_cosTheta] = cosTheta;
		supportParams[index_support_sinTheta] = sinTheta;
		supportParams[index_support_cosPhi] = cosPhi;
		supportParams[index_support_sinPhi] = sinPhi;
		supportParams[index_support_theta] = axisU_theta;
		supportParams[index_support_phi] = axisU_phi;

		return supportParams;
	}

	public static double[] getCartesianSystemSupportParameters(double towardsx, double towardsy, double towardsz)
	{
		// A zero vector has no direction, so callers get null and must check for it.
		if(towardsx==0 && towardsy==0 && towardsz==0) return null;
		
		double norm = sqrt(towardsx*towardsx+towardsy*towardsy+towardsz*towardsz);
		double ux = towardsx/norm, uy = towardsy/norm, uz = towardsz/norm;
		// acos returns theta in [0, π], so the z component fixes theta without ambiguity.
		double theta = acos(uz);
		// Sachant que ux = cos(phi) sin(theta) et que -PI < phi < PI
		double sinTheta = sin(theta);
		double phi;
		// With theta exactly 0 the axis is +z, phi has no effect on u, and dividing by sinTheta
		// would fail, so phi is set to 0.
		if(theta==0)
		{
			phi = 0;
		}
		else
		{
			double val = ux/sinTheta;
			// Rounding can push the ratio slightly outside [-1, 1], where acos would return NaN,
			// so it is clamped first.
			if(val<-1)val=-1;
			if(val>1)val=1;
			double phiAlwaysPositive = acos(val);
			
			// Et sachant que uy = sin(phi) sin(theta)
			int signPhi = (uy/sinTheta)<0 ? -1 : 1;
			phi = signPhi*phiAlwaysPositive;
		}
		
		return getCartesianSystemSupportParameters(theta, phi);
	}
	
	// IMPORTANT : Dans tous les systèmes d'équations, il y a une différence entre le système de coordonnées cartésien 3D et le système cylindrique
	// Il faut faire attention à bien utiliser les supportParameters qui sont en 3D cartésien
	
	public RvAlgoCylinderLevenbergMarquardt()
	{
		// Passes the five-parameter dimension to the base class before any fit runs.
		initialize(searchDim);
	}

	public double[] calculateSupportParameters(double[] parameters)
	{
		// Only the two angles feed the support array; a, b and r are read from the parameter
		// vector by each method that needs them.
		return getCartesianSystemSupportParameters(parameters[index_theta], parameters[index_phi]);
	}
	
	/**
	 * Despite its name, the result is the distance D1 from the point to the cylinder axis, which
	 * the caller then hands to distanceSigneeFast and deriveePartielleFast.
	 */
	public double distanceToCenter(double x, double y, double z, double[] parameters, double[] supportParams)
	{
		double a = parameters[index_a];
		double b = parameters[index_b];
		double r = parameters[index_r];
		
		double ux = supportParams[index_support_ux];
		double uy = supportParams[index_support_uy];
		double uz = supportParams[index_support_uz];
		double vx = supportParams[index_support_vx];
		double vy = supportParams[index_support_vy];
		double vz = supportParams[index_support_vz];
		double wx = supportParams[index_support_wx];
		double wy = supportParams[index_support_wy];
		double wz = supportParams[index_support_wz];

		return distanceToAxis(x, y, z, a, b, r, ux, uy, uz, vx, vy, vz, wx, wy, wz);
	}


	public double distanceSigneeFast(double x, double y, double z, double[] parameters, double[] supportParams, double D1)
	{
		// Residual D1 - r: positive outside the surface, negative inside, zero on it.
		return distanceSigneeCylindreFast(x, y, z, parameters, supportParams, D1);
	}

	public double deriveePartielleFast(int i, double x, double y, double z, double[] parameters, double[] supportParams, double D1)
	{
		// Dispatches on the parameter slot; any index outside 0–4 yields a derivative of 0.
		switch (i)
		{
			case index_theta:return deriveeThetaCylindreFast(x, y, z, parameters, supportParams, D1);
			case index_phi:return deriveePhiCylindreFast(x, y, z, parameters, supportParams, D1);
			case index_a:return deriveeACylindreFast(x, y, z, parameters, supportParams, D1);
			case index_b:return deriveeBCylindreFast(x, y, z, parameters, supportParams, D1);
			case index_r:return deriveeRCylindreFast(x, y, z, parameters, supportParams, D1);
			
			default:return 0;
		}
	}


	/**
	 * Same residual as the fast form, but it computes the axis distance itself, for callers that
	 * have no D1.
	 */
	private static double distanceSigneeCylindre(double x, double y, double z, double[] parameters, double[] supportParams)
	{
		double distanceToAxis = distanceToAxis(x, y, z, parameters[index_a], parameters[index_b], parameters[index_r],
							supportParams[index_support_ux], supportParams[index_support_uy], supportParams[index_support_uz],
							supportParams[index_support_vx], supportParams[index_support_vy], supportParams[index_support_vz],
							supportParams[index_support_wx], supportParams[index_support_wy], supportParams[index_support_wz]);
		return distanceToAxis - parameters[index_r];
	}

	private static double distanceSigneeCylindreFast(double x, double y, double z, double[] parameters, double[] supportParams, double D1)
	{
		return D1 - parameters[index_r];
	}
	

	/**
	 * Projects the point onto v and w and ignores its u component, so this is the distance to the
	 * infinite line through a·v + b·w along u. Example: theta = phi = 0, a = 1, b = 0, point
	 * (4,4,7) gives scalV = 4, scalW = 4 and sqrt(9 + 16) = 5.
	 */
	public static double distanceToAxis(double x, double y, double z, double a, double b, double r,
										double ux, double uy, double uz,
										double vx, double vy, double vz,
										double wx, double wy, double wz)
	{
		double scalV = produitScalaire(x, y, z, vx, vy, vz);
		double scalW = produitScalaire(x, y, z, wx, wy, wz);
		return sqrt((scalV-a)*(scalV-a) + (scalW-b)*(scalW-b));
	}
	

	
	private static double deriveeThetaCylindreFast(double x, double y, double z, double[] parameters, double[] supportParams, double D1)
	{
		return deriveeThetaCylindreFast(x, y, z, parameters[index_a], supportParams, D1);
	}
	
	/**
	 * Since dv/dtheta = -u and w does not depend on theta, differentiating D1 gives -(P·v -
	 * a)(P·u)/D1. A point lying on the axis makes D1 zero and the result infinite or NaN.
	 */
	public static double deriveeThetaCylindreFast(double x, double y, double z, double a, double[] supportParams, double D1)
	{
		double ux = supportParams[index_support_ux];
		double uy = supportParams[index_support_uy];
		double uz = supportParams[index_support_uz];
		double vx = supportParams[index_support_vx];
		double vy = supportParams[index_support_vy];
		double vz = supportParams[index_support_vz];

		double PscalU = produitScalaire(x,y,z, ux,uy,uz);
		double PscalV = produitScalaire(x,y,z, vx,vy,vz);
		
		return -(PscalV-a)*PscalU/D1;
	}
	
	private static double deriveePhiCylindreFast(double x, double y, double z, double[] parameters, double[] supportParams, double D1)
	{
		return deriveePhiCylindreFast(x, y, z, parameters[index_a], parameters[index_b], supportParams, D1);
	}

	/**
	 * Uses dv/dphi = cosTheta·w and dw/dphi = -w1, so dD1/dphi = (cosTheta(P·v - a)(P·w) - (P·w -
	 * b)(P·w1))/D1.
	 */
	public static double deriveePhiCylindreFast(double x, double y, double z, double a, double b, double[] supportParams, double D1)
	{
		double vx = supportParams[index_support_vx];
		double vy = supportParams[index_support_vy];
		double vz = supportParams[index_support_vz];
		double wx = supportParams[index_support_wx];
		double wy = supportParams[index_support_wy];
		double wz = supportParams[index_support_wz];
		double w1x = supportParams[index_support_w1x];
		double w1y = supportParams[index_support_w1y];
		double w1z = supportParams[index_support_w1z];
		
		double cosTheta = supportParams[index_support_cosTheta];
	
		double PscalV = produitScalaire(x,y,z, vx,vy,vz);
		double PscalW = produitScalaire(x,y,z, wx,wy,wz);
		double PscalW1 = produitScalaire(x,y,z, w1x,w1y,w1z);
		
		return (cosTheta*(PscalV-a)*PscalW - (PscalW-b)*PscalW1)/D1;
	}
	
	private static double deriveeACylindreFast(double x, double y, double z, double[] parameters, double[] supportParams, double D1)
	{
		double a = parameters[index_a];
		double vx = supportParams[index_support_vx];
		double vy = supportParams[index_support_vy];
		double vz = supportParams[index_support_vz];
		
		double PscalV = produitScalaire(x,y,z, vx,vy,vz);

		// The residual depends on a only through (P·v - a), hence -(P·v - a)/D1.
		return -(PscalV-a)/D1;
	}

	private static double deriveeBCylindreFast(double x, double y, double z, double[] parameters, double[] supportParams, double D1)
	{
		double a = parameters[index_a];
		double b = parameters[index_b];
		double r = parameters[index_r];
		double ux = supportParams[index_support_ux];
		double uy = supportParams[index_support_uy];
		double uz = supportParams[index_support_uz];
		double vx = supportParams[index_support_vx];
		double vy = supportParams[index_support_vy];
		double vz = supportParams[index_support_vz];
		double wx = supportParams[index_support_wx];
		double wy = supportParams[index_support_wy];
		double wz = supportParams[index_support_wz];

		double PscalW = produitScalaire(x,y,z, wx,wy,wz);
		
		double distanceToAxis = distanceToAxis(x, y, z, a, b, r,
												ux, uy, uz,
												vx, vy, vz,
												wx, wy, wz);
		
		if(distanceToAxis < RvAlgoSettings.EPSILON) distanceToAxis = RvAlgoSettings.EPSILON;
		
		// Mirrors the a derivative with w and b: -(P·w - b)/D1.
		return -(PscalW-b)/D1;
	}
	
	private static double deriveeRCylindreFast(double x, double y, double z, double[] parameters, double[] supportParams, double D)
	{
		// r enters the residual D1 - r linearly, so its derivative is the constant -1.
		return -1;
	}

	public static double[] axisAndRadiusToStandardParameters(Point3 C1, Point3 C2, double radius)
	{
		// Either missing endpoint gives null rather than a parameter vector.
		if(C1==null || C2==null) return null;
		return axisAndRadiusToStandardParameters(C1.xd(), C1.yd(), C1.zd(), C2.xd(), C2.yd(), C2.zd(), radius);
	}

	public static double[] axisAndRadiusToStandardParameters(double C1x, double C1y, double C1z, double C2x, double C2y, double C2z, double radius)
	{
		// Le repère support (u, v, w) est défini par la direction C1C2 ; les paramètres a, b situent l'axe du cylindre dans ce repère.

		double r = radius;
		// The direction from C1 to C2 becomes u; coincident points give a zero direction and so a
		// null result.
		double[] supportParams = getCartesianSystemSupportParameters(C2x-C1x, C2y-C1y, C2z-C1z);
		if(supportParams==null) return null;
		double ux = supportParams[index_support_ux], 
			uy = supportParams[index_support_uy], 
			uz = supportParams[index_support_uz];
		double vx = supportParams[index_support_vx], 
			vy = supportParams[index_support_vy], 
			vz = supportParams[index_support_vz];
		double wx = supportParams[index_support_wx], 
			wy = supportParams[index_support_wy], 
			wz = supportParams[index_support_wz];
		
		// On cherche le point C qui appartient à l'axe du cylindre et tel que (O,C) soit orthogonal à l'axe u.
		// La projection du point C1 sur l'axe u permet de trouver ce point : C = C1 - OC1.u
		
		double scal = produitScalaire(C1x, C1y, C1z, ux, uy, uz);
		// Removing C1's component along u leaves the axis point C with OC orthogonal to u.
		// Example: C1 = (2,3,5), C2 = (2,3,9) gives u = (0,0,1), scal = 5, C = (2,3,0).
		double Cx = C1x-scal*ux, Cy = C1y-scal*uy, Cz = C1z-scal*uz;

		
		// C s'exprime ainsi : C = av + bw
		// Autrement dit (x, y, z) se projette selon (v, w)
		// OC . v = a
		// OC . w = b

		double a = produitScalaire(Cx, Cy, Cz, vx, vy, vz);
		double b = produitScalaire(Cx, Cy, Cz, wx, wy, wz);
		
		double [] parameters = new double[5];
		// The angles are copied from the support array, so they match exactly the basis used to
		// compute a and b.
		parameters[index_theta] = supportParams[index_support_theta];
		parameters[index_phi] = supportParams[index_support_phi];
		parameters[index_a] = a;
		parameters[index_b] = b;
		parameters[index_r] = r;

		return parameters;
	}

	/** Extracteur des paramètres de Rayon */
	public static double getRadius(double[] parametres)
	{
		return parametres[index_r];
	}

	public static Point3d getCenter(double[] parametres)
	{
		// Rebuilds the basis from the stored angles and combines v with a and w with b through
		// RvUtilGeom.additionne, giving the axis point closest to the origin rather than either
		// section centre.
		double[] supportParams = getCartesianSystemSupportParameters(parametres[index_theta], parametres[index_phi]);
		Vector3d u = new Vector3d(supportParams[index_support_ux], supportParams[index_support_uy], supportParams[index_support_uz]);
		Vector3d v = new Vector3d(supportParams[index_support_vx], supportParams[index_support_vy], supportParams[index_support_vz]);
		Vector3d w = new Vector3d(supportParams[index_support_wx], supportParams[index_support_wy], supportParams[index_support_wz]);
		Point3d C = RvUtilGeom.additionne(new Point3d(), v, parametres[index_a]);
		C = RvUtilGeom.additionne(C, w, parametres[index_b]);
		return C;
	}

	public static Vector3d getAxis(double[] parametres)
	{
		double[] supportParams = getCartesianSystemSupportParameters(parametres[index_theta], parametres[index_phi]);
		// The unit axis u, oriented by theta and phi, which for parameters built from C1 and C2
		// points from C1 towards C2.
		return new Vector3d(supportParams[index_support_ux], supportParams[index_support_uy], supportParams[index_support_uz]);
	}


	/** Calcule la distance entre un point et un cylindre infini (passant par les positions des deux sections) */
	public static double distanceToInfiniteCylinder(@NotNull Point3 P, @NotNull Point3 C1, @NotNull Point3 C2, double radius)
	{
		// Unwraps the three points into coordinates for the scalar overload.
		return distanceToInfiniteCylinder(P.xd(), P.yd(), P.zd(), C1.xd(), C1.yd(), C1.zd(), C2.xd(), C2.yd(), C2.zd(), radius);
	}

	/** Calcule la distance entre un point et un cylindre infini (passant par les positions des deux sections)
	 *
	 * @return 	Distance entre un point et l'axe du cylindre - radius
	 */
	public static double distanceToInfiniteCylinder(double x, double y, double z, double C1x, double C1y, double C1z, double C2x, double C2y, double C2z, double radius)
	{
		// Runs the same path a fit uses: parameters, then support array, then axis distance D,
		// then the signed residual D - radius.
		double[] parameters = axisAndRadiusToStandardParameters(C1x,C1y,C1z, C2x,C2y,C2z, radius);
		RvAlgoCylinderLevenbergMarquardt fitter = new RvAlgoCylinderLevenbergMarquardt();
		fitter.setParameters(parameters);
		double [] supportParam = fitter.calculateSupportParameters(parameters);
		double D = fitter.distanceToCenter(x, y, z, parameters, supportParam);
		return fitter.distanceSigneeFast(x, y, z, parameters, supportParam, D);
	}

	/** Calcule la distance entre les points et un cylindre infini (passant par les positions des deux sections)
	 *
	 * @param points Liste de IRvSpatialIndexingRecord
	 * @return 	Pour chaque point, distance entre le point et l'axe du cylindre - radius
	 */
	public static double[] distanceToInfiniteCylinder(List<IRvSpatialIndexingRecord> points, double C1x, double C1y, double C1z, double C2x, double C2y, double C2z, double radius)
	{
		// A null or empty list, or coincident section centres, yields null rather than an empty
		// array.
		if(points==null || points.isEmpty()) return null;
		double[] parameters = axisAndRadiusToStandardParameters(C1x,C1y,C1z, C2x,C2y,C2z, radius);
		if(parameters==null) return null;
		RvAlgoCylinderLevenbergMarquardt fitter = new RvAlgoCylinderLevenbergMarquardt();
		fitter.setParameters(parameters);
		double [] supportParam = fitter.calculateSupportParameters(parameters);
		double [] distancesSignees = new double[points.size()];
		for(int i=0; i<points.size(); i++)
		{
			IRvSpatialIndexingRecord P = points.get(i);
			// Each point's signed distance is computed directly, without a precomputed axis
			// distance.
			distancesSignees[i] = distanceSigneeCylindre(P.getXD(), P.getYD(), P.getZD(), parameters, supportParam);
		}
		return distancesSignees;
	}



	public int nbPointsMinRequired()
	{
		// Five points, one per fitted parameter.
		return searchDim;
	}
	
	public static RvMeanSquareFitParameters doLevenbergMarquardt(Point3d C1, Point3d C2, double radius, List<IRvSpatialIndexingRecord> pts,
	                                                             boolean bOnlyConsiderPointsBetweenBothSections)
	{
		if(C1==null || C2==null || isNullOrEmpty(pts)) return null;
		// A null unit axis ends the call with null before any projection.
		Vector3d axis = RvUtilGeom.vecteurUnitaire(C1, C2);
		if(axis == null) return null;
		double length = RvUtilGeom.distance(C1, C2);

		short[] pointsActifs = null;
		if(bOnlyConsiderPointsBetweenBothSections)
		{
			pointsActifs = new short[pts.size()];
			for(int i=0; i<pts.size(); i++)
			{
				IRvSpatialIndexingRecord P = pts.get(i);
				// Scalar projection of C1P onto the unit axis, i.e. how far along the C1→C2
				// segment the point lies.
				double compAxis = RvUtilGeom.produitScalaire(P.getXD()-C1.x, P.getYD()-C1.y, P.getZD()-C1.z, axis.x, axis.y, axis.z);
				// Only points strictly between the two sections are marked 1; those on or beyond
				// either end get 0. Example: C1 = (0,0,0), C2 = (0,0,2): z = 1 is active, z = 2 is
				// not. Without the flag the mask stays null.
				pointsActifs[i] = compAxis>0 && compAxis<length ? (short)1 : (short)0;
			}
		}

		return doLevenbergMarquardt(C1, C2, radius, pts, pointsActifs);
	}

	public static RvMeanSquareFitParameters doLevenbergMarquardt(Point3d C1, Point3d C2, double radius, List<IRvSpatialIndexingRecord> pts, short [] pointsActifs)
	{
		if(C1==null || C2==null || isNullOrEmpty(pts)) return null;
		// The initial guess comes from the given centres and radius, so its quality depends on
		// them.
		double[] parametresInitiaux = axisAndRadiusToStandardParameters(C1, C2, radius);
		// One slot per input point, handed to the base routine.
		double[] pointsScores = new double[pts.size()];
		RvMeanSquareFitParameters fitter = new RvAlgoCylinderLevenbergMarquardt();
		fitter.setParameters(parametresInitiaux);
		fitter.methodeLevenbergMarquardt(pts, pointsActifs, pointsScores);
		// The fitter object itself is returned, so callers read the fit results from it rather
		// than from an array.
		return fitter;
	}
}

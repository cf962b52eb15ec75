/*
 * Fits spheres to 3D points and detects them around a picked pivot. Closed-form fits (two
 * eigenvector methods on packed arrays, and fitToPoints with least squares or an exact four-point
 * solve) give starting values. The inherited Levenberg-Marquardt loop then refines them through
 * the distanceSigneeFast and deriveePartielleFast overrides. detectSphere parses options and calls
 * detectSphereParameters, which gathers points near the pivot, estimates a seed radius and normal,
 * then grows a voxel region with repeated refits or analyses circle slices, before an RvSphereItem
 * is added to the project. Parameter arrays follow the x, y, z, radius layout of the index_*
 * constants.
 */
package algo.detection;

import Jama.EigenvalueDecomposition;
import Jama.Matrix;

import algo.IRvRegion.IntersectState;
import algo.detection.RvDetectionProgressInfo.DetectionAction;
import algo.detection.RvDetectionProgressInfo.DetectionState;
import algo.segmentation.IRvVoxel;
import algo.segmentation.RvPanoramicSegmentationHelper;
import algo.segmentation.RvVoxelGrid;
import algo.segmentation.RvVoxelRegionGrowthResult;

import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemHelper;
import app.deitem.RvElementStatusFlag;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;

import demolition.ClippingContainer;
import demolition.RvClippingManager;

import io.project.IRvProject;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import object.obj3d.volumes.RvSphereItem;

import octree.RvPointCloudOctreeNode;

import settings.RvAlgoSettings;

import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.components.RvProgressBar;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingRecord.SimpleCoord3D;
import util.indexation.RvPointSearchParameters;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.picking.RvNormalTool;
import util.pointcloud.RvPointCloudNormalCalculator;

import lorranix.RegionContainer;

/**
 * Instances carry one sphere's parameters in the inherited fit state; the overrides below supply
 * the per-point residual and its gradient that the inherited Levenberg-Marquardt loop evaluates.
 */
public class RvAlgoSphere extends RvMeanSquareFitParameters
{
	/** pick radius used in picking mode "point-like" */
	public static final double pickRadiusPointLike = 0.1;

	/** class identifier : 100003 */
	public static final int classId = 100003;
	/**
	 * Returns the same value as the classId constant above, so the two must be changed together.
	 */
	@Override
	public int classId() { return 100003; }

	// detection methods
	public static final int SLICE_ANALYSIS = 1;
	/**
	 * detectSphere always passes REGION_GROWTH; SLICE_ANALYSIS is reached only when a caller such
	 * as main passes it to detectSphereParameters directly.
	 */
	public static final int REGION_GROWTH = 2;

	/**
	 * Number of fitted parameters; it is handed to the inherited initialize and sizes the arrays
	 * built by toStandardParameters, so it must stay equal to the count of index_* slots.
	 */
	public static final int searchDim = 4;	// 0, 1, 2 = center coords; 3 = radius
	/** param index of center's x coordinate */							public static final int index_x = 0;
	/** param index of center's y coordinate */							public static final	int index_y = 1;
	/** param index of center's z coordinate */							public static final	int index_z = 2;
	/** param index of radius */											public static final	int index_r = 3;

	/**
	 * constructor  
	 */
	public RvAlgoSphere()
	{
		super();
		// Hands searchDim to the inherited initialize so the instance works with the four sphere
		// parameters before any setParameters call.
		initialize(searchDim);
	}
	
	/**
	 * returns the recommended voxel size as a function of the provided radius (radius / 16)
	 * @param radius
	 * @return
	 */
	public static double getAdaptiveVoxelSize(double radius) { return radius/16d; }
	
	
	/*------------------------------------------------------------------------------
	|
	|	distanceSigneeFast = distance signee (= preserve orientation) en utilisant
	|	un calcul de distance deja precalcule D1
	|
	|_____________________________________________________________________________*/
	@Override
	public double distanceSigneeFast(double x, double y, double z, 
										double parameters[], 
										double supportParams[],
										double D1)
	{
		// D1 is the precomputed distance from the point to the center, so the residual is positive
		// outside the sphere, zero on it and negative inside; e.g. D1 = 1.2 with radius 1 gives
		// 0.2.
		return (D1-parameters[index_r]);
	}
	
	
	/*------------------------------------------------------------------------------
	|
	|	distanceToCenter
	|
	|_____________________________________________________________________________*/
	@Override
	public double distanceToCenter(double x, double y, double z,
										double parameters[], 
										double supportParams[])
	{
		// Plain Euclidean distance from (x, y, z) to the center slots of parameters; supportParams
		// is not read. E.g. point (3,4,0) with center at the origin gives 5.
		double cx = parameters[index_x];
		double cy = parameters[index_y];
		double cz = parameters[index_z];
		return Math.sqrt(((x-cx)*(x-cx) + (y-cy)*(y-cy) + (z-cz)*(z-cz)));
	}

	
	/*------------------------------------------------------------------------------
	|
	|	deriveePartielleFast = derivee partielle de la distance signee par rapport 
	|	a la variable i : i=0 ==> suivant X, i=1 ==> suivant Y, i=2 ==> suivant Z,
	|	i=3 ==> suivant le rayon
	|	Utilise D1 pour accelerer les calculs
	|
	|_____________________________________________________________________________*/
	@Override
	public double deriveePartielleFast(int i, double x, double y, double z, 
										double parameters[],
										double supportParams[],
										double D1)
	{
		// Returns the derivative of the residual D1 - r with respect to parameter i, reusing D1 to
		// avoid a second square root; D1 must be non-zero, since a point exactly on the center
		// divides by zero in the three center cases.
		double cx = parameters[index_x];
		double cy = parameters[index_y];
		double cz = parameters[index_z];
		double r = parameters[index_r];
		switch(i)
		{
			// d(|P - C|)/dcx = (cx - x)/D1; e.g. point (2,0,0), center at the origin and D1 = 2
			// give -1, since moving the center towards the point shrinks the residual.
			case 0 : return (deriveeXSphereFast(x, y, z, cx, cy, cz, r, D1));
			case 1 : return (deriveeYSphereFast(x, y, z, cx, cy, cz, r, D1));
			case 2 : return (deriveeZSphereFast(x, y, z, cx, cy, cz, r, D1));
			// The residual is D1 - r, so its derivative with respect to r is the constant -1 for
			// every point.
			case 3 : return (deriveeRSphere(x, y, z, cx, cy, cz, r));
			
			// Only indices 0 to 3 exist because searchDim is 4; any other index contributes a zero
			// derivative.
			default : return (0); // should not happen
		}
	}

	/*------------------------------------------------------------------------------
	|																	Static methods
	|_____________________________________________________________________________*/

	/*------------------------------------------------------------------------------
	|
	|	deriveeXSphereFast = derivee partielle de la distance signee par rapport
	|	a la variable x (optimisee)
	|
	|_____________________________________________________________________________*/
	private static double deriveeXSphereFast(double x, double y, double z, 
											double cx, double cy, double cz, double r, double D) 
		{return ((cx-x)/D);} // suppose que D = distance deja calculee
	
	/*------------------------------------------------------------------------------
	|
	|	deriveeYSphereFast = derivee partielle de la distance signee par rapport
	|	a la variable y (optimisee)
	|
	|_____________________________________________________________________________*/
	private static double deriveeYSphereFast(double x, double y, double z, 
											double cx, double cy, double cz, double r, double D) 
		{return ((cy-y)/D);} // suppose que D = distance deja calculee

	/*------------------------------------------------------------------------------
	|
	|	deriveeZSphereFast = derivee partielle de la distance signee par rapport
	|	a la variable Z (optimisee)
	|
	|_____________________________________________________________________________*/
	private static double deriveeZSphereFast(double x, double y, double z, 
											double cx, double cy, double cz, double r, double D) 
		{return ((cz-z)/D);} // suppose que D = distance deja calculee

	/*------------------------------------------------------------------------------
	|
	|	deriveeRSphere = derivee partielle de la distance signee par rapport
	|	au rayon
	|
	|_____________________________________________________________________________*/
	private static double deriveeRSphere(double x, double y, double z, 
											double cx, double cy, double cz, double r)
		{ return (-1); }

	
	/*------------------------------------------------------------------------------
	|
	|	calculateQSharp()
	|
	|_____________________________________________________________________________*/
	private static void calculateQSharp(double x, double y, double z, boolean bAddInResult, double result[])
	{
		// Builds the lifted vector q = (x, y, z, x²+y²+z²) used by the algebraic fit; with
		// bAddInResult it is summed into result, otherwise result is overwritten. E.g. point
		// (1,2,2) gives (1,2,2,9). result needs at least four slots.
		if (bAddInResult)
		{
			result[0] += x;
			result[1] += y;
			result[2] += z;
			result[3] += x*x + y*y + z*z;
		}
		else
		{
			result[0] = x;
			result[1] = y;
			result[2] = z;
			result[3] = x*x + y*y + z*z;
		}
	}
	/*------------------------------------------------------------------------------
	|
	|	calculateQSharpMean()
	|
	|_____________________________________________________________________________*/
	private static void calculateQSharpMean(double points[], int N, double result[])
	{
		// points is packed as consecutive x, y, z triples, so point i occupies indices 3i to 3i+2
		// and only the first N triples are read.
		int i;
		for (i=0; i<result.length; i++) result[i] = 0;
		// With N of zero the zeroed result is returned as the mean instead of dividing by zero.
		if (N==0) return;
		for (i=0; i<N; i++)
			calculateQSharp(points[3*i], points[3*i+1], points[3*i+2], true, result);
		for (i=0; i<result.length; i++)
			result[i] /= (double)N;
	}
	/*------------------------------------------------------------------------------
	|
	|	getMSharp
	|	Retourne une matrice sous forme de tableau[x][y] (x = ligne, y = colonne)
	|
	|_____________________________________________________________________________*/
	private static Matrix getMSharp(double points[], int N)
	{
		int r,c;
		double qSharpMean[] = new double[4];
		// The mean of q is computed first so that each point's lifted vector can be centred before
		// it is accumulated.
		calculateQSharpMean(points, N, qSharpMean);
		double m[][] = new double[4][4];
		for (r=0; r<4; r++)
			for (c=0; c<4; c++)
				m[r][c] = 0;

		double qSharp[] = new double[4];
		double qSharpDelta[] = new double[4];
		int i,k;

		// Only the upper triangle is accumulated per point; the lower triangle is mirrored after
		// the loop, which makes the matrix exactly symmetric so its eigenvalues are real.
		for (i=0; i<N; i++)
		{
			calculateQSharp(points[3*i], points[3*i+1], points[3*i+2], false, qSharp);
			for (k=0; k<qSharp.length; k++)
				qSharpDelta[k] = qSharp[k] - qSharpMean[k];
			m[0][0] += qSharpDelta[0]*qSharpDelta[0];
			m[0][1] += qSharpDelta[0]*qSharpDelta[1]; // = m10
			m[0][2] += qSharpDelta[0]*qSharpDelta[2]; // = m20
			m[0][3] += qSharpDelta[0]*qSharpDelta[3]; // = m30
			m[1][1] += qSharpDelta[1]*qSharpDelta[1];
			m[1][2] += qSharpDelta[1]*qSharpDelta[2]; // = m21
			m[1][3] += qSharpDelta[1]*qSharpDelta[3]; // = m31
			m[2][2] += qSharpDelta[2]*qSharpDelta[2];
			m[2][3] += qSharpDelta[2]*qSharpDelta[3]; // = m32
			m[3][3] += qSharpDelta[3]*qSharpDelta[3];
		}
		// symmetrie
		m[1][0] = m[0][1];
		m[2][0] = m[0][2];
		m[3][0] = m[0][3];

		m[2][1] = m[1][2];
		m[3][1] = m[1][3];

		m[3][2] = m[2][3];

		// moyenne
		for (r=0; r<4; r++)
			for (c=0; c<4; c++)
				m[r][c] /= N;

		return new Matrix(m);
	}
	/**
	 * Calculates the root-mean square distance of sphere (C, R) to the provided points.
	 * @param points
	 * @param N
	 * @return
	 */
	public static double calculateRMS(Point3d C, double R, double points[], int N)
	{
		double val = 0;
		double x,y,z;
		double distToSurface;
		for (int i=0; i<N; i++)
		{
			x = points[3*i];
			y = points[3*i+1];
			z = points[3*i+2];
			// Residual of one point: its distance to C minus R, positive outside and negative
			// inside.
			distToSurface = Math.sqrt((x-C.x)*(x-C.x) + (y-C.y)*(y-C.y) + (z-C.z)*(z-C.z)) - R;
			val += distToSurface*distToSurface;
		}
		// N must be positive. E.g. points at distances 1.1 and 0.9 from C with R = 1 give
		// residuals ±0.1, a mean square of 0.01 and an RMS of 0.1.
		return Math.sqrt(val/(double)N);
	}
	/*------------------------------------------------------------------------------
	|
	|	getFittedSphere
	|
	|_____________________________________________________________________________*/
	/**
	 * returns a RvConfigurationManager containing :
	 * "CONVERGED" : Boolean
	 * "CENTER" : Point3d
	 * "RADIUS" : double
	 * "SCORE" : double (RMS distance of points to the found sphere)
	 * @param points
	 * @param N
	 * @return
	 */
	public static RvConfigurationManager getFittedSphere(double points[], int N)
	{
		// Algebraic fit: a sphere satisfies a1 + a2 x + a3 y + a4 z + a5 (x²+y²+z²) = 0, and the
		// coefficients (a2..a5) minimizing the centred algebraic error form the eigenvector of the
		// covariance of q with the smallest eigenvalue.
		Matrix MSharp = getMSharp(points, N);

		// valeurs propres de MSharp
		EigenvalueDecomposition e = MSharp.eig();
		if (e==null) return null;
		Matrix D = e.getD();
		if (D==null) return null;
		double eigenValues[] = new double[4];
		for (int i=0; i<4; i++) eigenValues[i] = D.get(i,i);

			// trouver la plus petite valeur propre
		double valmin = Double.POSITIVE_INFINITY;
		int indSmallestValue = -1;
		for (int i=0; i<4; i++)
			if (eigenValues[i]<valmin)
			{
				valmin = eigenValues[i];
				indSmallestValue = i;
			}

		// trouver le vecteur propre associe
		double v;
		double aSharp[] = new double[4];
		// Column indSmallestValue of V holds that eigenvector; its scale and sign are arbitrary,
		// and the center and radius formulas below cancel both out.
		Matrix V = e.getV();
		for (int i=0; i<4; i++)
		{
			v = V.get(i, indSmallestValue);
			aSharp[i] = v;
		}

		// calculation
		double a2 = aSharp[0];
		double a3 = aSharp[1];
		double a4 = aSharp[2];
		double a5 = aSharp[3];
		double a5abs = Math.abs(a5);

		// An a5 near zero means the best algebraic surface is nearly a plane, with an unbounded
		// radius, so no sphere is returned.
		if (a5abs < RvAlgoSettings.EPSILON) return null;

		double qSharpMean[] = new double[4];
		calculateQSharpMean(points, N, qSharpMean);

		// a1 is fixed by making the mean algebraic residual vanish: a1 = -mean(q)·(a2, a3, a4,
		// a5).
		double a1 = 0;
		for (int i=0; i<4; i++)
			a1 -= qSharpMean[i]*aSharp[i];
		
		// resultat
		double denom = -1d/(2d*a5);
		// Completing the square gives the center -(a2, a3, a4)/(2 a5). Example: the unit sphere at
		// the origin, x²+y²+z² - 1 = 0, has a5 = 1, a2 = a3 = a4 = 0 and a1 = -1, so the center is
		// (0,0,0).
		Point3d C = new Point3d(denom*a2, denom*a3, denom*a4);
		double lambda = a2*a2 + a3*a3 + a4*a4 - 4*a1*a5;
		// R = sqrt(a2²+a3²+a4²-4 a1 a5)/(2|a5|); the unit-sphere example gives sqrt(4)/2 = 1. A
		// negative lambda makes R NaN.
		double R = Math.sqrt(lambda) / (2*a5abs);
		RvConfigurationManager mgr = new RvConfigurationManager();
		// CONVERGED is always true on this path; every failure above returns null instead of a
		// result with false.
		mgr.setConfigurationItem("CONVERGED", Boolean.valueOf(true));
		mgr.setConfigurationItem("CENTER", C);
		mgr.setConfigurationItem("RADIUS", Double.valueOf(R));
		mgr.setConfigurationItem("SCORE", Double.valueOf(calculateRMS(C, R, points, N)));
		return mgr;
	}

	
	/*------------------------------------------------------------------------------
	|
	|	getMatrixP
	|	Retourne une matrice sous forme de tableau[x][y] (x = ligne, y = colonne)
	|
	|_____________________________________________________________________________*/
	private static Matrix getMatrixP(double points[], int N)
	{
		// calculation
		double sumXi2 = 0, sumYi2 = 0, sumZi2 = 0, sumXiYi = 0, sumXiZi = 0, sumYiZi = 0, sumXi = 0, sumYi = 0, sumZi = 0,
				sumNiXi = 0, sumNiYi = 0, sumNiZi = 0, sumNi = 0, sumNi2 = 0;
	
		// Accumulates the moments of w = (x, y, z, 1, n) per point, with n = (x²+y²+z²)/2; N must
		// be positive because P is divided by it.
		for (int i=0; i<N; i++)
		{
			double x = points[3*i];
			double y = points[3*i+1];
			double z = points[3*i+2];
			double x2 = x*x;
			double y2 = y*y;
			double z2 = z*z;
			// Halving the squared norm lets the sphere equation read p·c - k - n = 0 with k =
			// (|c|² - R²)/2, which avoids any factor 2 in the eigenvector.
			double n = (x2+y2+z2)/2;
			
			sumXi2 += x2;
			sumYi2 += y2;
			sumZi2 += z2;
			sumXiYi += x*y;
			sumXiZi += x*z;
			sumYiZi += y*z;
			sumXi += x;
			sumYi += y;
			sumZi += z;
			sumNiXi += n*x;
			sumNiYi += n*y;
			sumNiZi += n*z;
			sumNi += n;
			sumNi2 += n * n;
		}
		
		// E is the symmetric moment matrix, the sum of w wᵀ over all points; E[3][3] equals N
		// because the fourth component of w is 1 for every point.
		double E[][] = new double[5][5];
		E[0][0] = sumXi2;	E[1][0] = sumXiYi;	E[2][0] = sumXiZi;	E[3][0] = sumXi;	E[4][0] = sumNiXi;
		E[0][1] = sumXiYi;	E[1][1] = sumYi2;	E[2][1] = sumYiZi;	E[3][1] = sumYi;	E[4][1] = sumNiYi;
		E[0][2] = sumXiZi;	E[1][2] = sumYiZi;	E[2][2] = sumZi2;	E[3][2] = sumZi;	E[4][2] = sumNiZi;
		E[0][3] = sumXi;	E[1][3] = sumYi;	E[2][3] = sumZi;	E[3][3] = N;		E[4][3] = sumNi;
		E[0][4] = sumNiXi;	E[1][4] = sumNiYi;	E[2][4] = sumNiZi;	E[3][4] = sumNi;	E[4][4] = sumNi2;
	
		// M is the identity on the three center components and couples components 3 and 4 with a
		// minus sign, so M·(c, 1, k) = (c, -k, -1), the coefficient vector of p·c - k - n, which
		// is zero on the sphere.
		double M[][] = new double[5][5];
		M[0][0] = 1;
		M[1][1] = 1;
		M[2][2] = 1;
		M[3][4] = -1;
		M[4][3] = -1;
	
		double P[][] = new double[5][5];
		int r,c,k;
		for (r=0; r<5; r++)
			for (c=0; c<5; c++)
			{
				P[r][c] = 0;
				for (k=0; k<5; k++) P[r][c] += E[r][k]*M[k][c];
				// P = E·M / N, so an eigenvector x of P reads directly as (c, 1, k) once scaled.
				P[r][c] /= N;
			}
		
		return new Matrix(P);
	}
		
	/**
	 * returns a RvConfigurationManager containing :
	 * "CONVERGED" : Boolean
	 * "CENTER" : Point3d
	 * "RADIUS" : double
	 * "SCORE" : double (RMS distance of points to the found sphere)
	 * @param points
	 * @param N
	 * @return
	 */
	public static RvConfigurationManager getFittedSphereNew(double points[], int N)
	{
		// Produces the same four result keys as getFittedSphere, so callers can switch between the
		// two fits.
		Matrix matP = getMatrixP(points, N);
		
		// valeurs propres de P
		EigenvalueDecomposition e = matP.eig();
		if (e==null) return null;
		Matrix D = e.getD();
		if (D==null) return null;
		double eigenValues[] = new double[5];
		for (int i=0; i<5; i++) eigenValues[i] = D.get(i,i);

			// trouver la plus petite valeur propre en valeur absolue (la contrainte M est indefinie :
			// les valeurs negatives ne sont pas des spheres)
		double valmin = Double.POSITIVE_INFINITY;
		int indSmallestValue = -1;
		for (int i=0; i<5; i++)
			if (Math.abs(eigenValues[i])<valmin)
			{
				valmin = Math.abs(eigenValues[i]);
				indSmallestValue = i;
			}

		// trouver le vecteur propre associe
		double xstar[] = new double[5];
		// The eigenvector column has arbitrary scale; it is divided below by its component 3 so
		// that it reads (c, 1, k).
		Matrix V = e.getV();
		for (int i=0; i<5; i++) xstar[i] = V.get(i, indSmallestValue);
		
		// calculation

		if (Math.abs(xstar[3]) < RvAlgoSettings.EPSILON) return null;

		// = x* / x*[3] :
		xstar[0] /= xstar[3];
		// Every other component is divided by the original xstar[3] before that slot is reset to
		// 1; values of xstar[3] near zero were rejected just above.
		xstar[1] /= xstar[3];
		xstar[2] /= xstar[3];
		xstar[4] /= xstar[3];
		xstar[3] = 1;
		
		Point3d C = new Point3d(xstar[0], xstar[1], xstar[2]);
		double c2 = xstar[0]*xstar[0] +  xstar[1]*xstar[1] +  xstar[2]*xstar[2];
		// R = sqrt(|c|² - 2k); e.g. the unit sphere at the origin has k = -1/2, so R = sqrt(0 + 1)
		// = 1. A negative argument yields NaN.
		double R = Math.sqrt(c2 - 2*xstar[4]);
		RvConfigurationManager mgr = new RvConfigurationManager();
		mgr.setConfigurationItem("CONVERGED", Boolean.valueOf(true));
		mgr.setConfigurationItem("CENTER", C);
		mgr.setConfigurationItem("RADIUS", Double.valueOf(R));
		mgr.setConfigurationItem("SCORE", Double.valueOf(calculateRMS(C, R, points, N)));
		return mgr;
	}
	
	/**
	 * Calls Levenberg Marquardt algorithm with provided initial center and candidate points.<br>
	 * Instance calculates the best fit parameters and the mean square score over those points.<br>
	 * @param C	first guess : center of the sphere
	 * @param radius	first guess : radius of the sphere
	 * @param pts
	 * @param pointsActifs	list of activation states matching points in pts. can be null
	 * @return instance with best fit parameters and score
	 */
	public static RvMeanSquareFitParameters doLevenbergMarquardt(Point3d C, double radius, List<IRvSpatialIndexingRecord> pts, short pointsActifs[])
	{
		// A null center or an empty point list returns null without fitting; otherwise each call
		// builds a fresh RvAlgoSphere as the fit state.
		if ((C==null) || RvUtil.isNullOrEmpty(pts)) return null;
		RvMeanSquareFitParameters param = new RvAlgoSphere();
		// The starting guess is packed in index_* order, the layout the derivative overrides read.
		final double parametresInitiaux[] = toStandardParameters(C.x, C.y, C.z, radius);	// x0, y0, z0, R
		param.setParameters(parametresInitiaux);
		// The per-point score array is sized to the point list and passed in, but nothing is read
		// back from it here; the caller gets only the instance's parameters and score.
		double pointsScores[] = new double[pts.size()];
		param.methodeLevenbergMarquardt(pts, pointsActifs, pointsScores);
		return param;
	}
	
	/**
	 * Generates the specific parameters for sphere item, designed to be sent to method LevenbergMarquardt
	 * @param cx
	 * @param cy
	 * @param cz
	 * @param radius
	 * @return 	first guess parameters
	 */
	public static double[] toStandardParameters(double cx, double cy, double cz, double radius)
	{
		// Packs the values in index_* order; e.g. (1, 2, 3, 0.5) becomes {1, 2, 3, 0.5}.
		double params[] = new double[searchDim];
		params[index_x] = cx; params[index_y] = cy; params[index_z] = cz; params[index_r] = radius;
		return params;
	}


	/*------------------------------------------------------------------------------
	|
	|	detectSphere
	|
	|_____________________________________________________________________________*/
	/**
	 * when called from AlgoManager, perform the actual detection+creation
	 	if (specificData instanceof String)
	 	{
	 		"select 		= 0 or 1 (default = 0)"
			"showIn3D		= 0 or 1 (default = 1)"
			"showInPovView	= 0 or 1 (default = 0)"
			"showInTopView	= 0 or 1 (default = 0)"
			"verbose		= 0 or 1 (default = 0)"
	 		"searchSize		= (double)
	 		"Rmin			= (double)"
	 		"Rmax			= (double)"
	 		
	 	}
	 * @param job
	 * @param sih
	 * @param pivot
	 * @param pivotTowards
	 * @param pivotRefProject
	 * @param searchPointsNbAncestorsFromLeaf
	 * @param bFilteredWithMask
	 * @param mask
	 * @param algoResultPath
	 * @param specificData
	 * @param parentGsNode
	 * @param ctr
	 * @return null if success, an error messages if failed and specificData configures this algorithm to be verbose
	 */
	public static String detectSphere(	RvDetectionFactory.RvDetectionJob job,
										RvSpatialIndexingHelper sih,
										Point3d pivot,
										Vector3d pivotTowards,
										RvProject pivotRefProject,
										int searchPointsNbAncestorsFromLeaf,
										
										boolean bFilteredWithMask,
										int mask,
										
										Path algoResultPath,
										Object specificData, 
										RvGroupStructureNode parentGsNode,
										int ctr)
	{
		// default values
		boolean bUseRadiusConstraint = RvAlgoSettings.useSphereRadiusConstraint;
		// Radius bounds start from RvAlgoSettings and are overridden by rmin or rmax in the option
		// string.
		double rMin = RvAlgoSettings.sphereRadiusAllowedMin;
		double rMax = RvAlgoSettings.sphereRadiusAllowedMax;

		// The helper carries the pivot, search direction, spatial index and result path into
		// detectSphereParameters; the pivot is given in pivotRefProject coordinates and converted
		// there.
		RvAlgoDetectionHelperSphere helper = new RvAlgoDetectionHelperSphere(null, bUseRadiusConstraint, rMin, rMax);
		helper.setSearchPivot(pivot, pivotRefProject);
		helper.searchTowards = pivotTowards;
		helper.setSpatialIndexingHelper(sih);
		helper.algoResultPath = algoResultPath;

		// options
		boolean bVerbose = false;
		boolean bShowIn3D = true;
		boolean bShowInPovView = false;
		boolean bShowInTopView = false;
		// Default search size; it is passed on as a float and becomes the radius of the initial
		// point-search sphere.
		double searchVolumeSize = 2;
		boolean bSelectResult = false;
		if (specificData instanceof String)
		{
			RvConfigurationManager paramMgr = RvDEItemHelper.parseItemParameters((String) specificData);
			if (paramMgr != null)
			{
				String tag;
				String valStr;
				for (Entry<Object, Object> entry : paramMgr.getiterableSet())
				{
					// Keys are compared in lower case, so option names are case-insensitive;
					// unknown keys are ignored.
					tag = (String) entry.getKey();
					valStr  = (String) entry.getValue();
			        switch(tag.toLowerCase()) {
				        case "select":
				        	// A flag given without a value counts as set; any value other than "1"
				        	// clears it.
				        	bSelectResult = (valStr==null) || "1".equals(valStr);
				        	break;
				        case "searchsize":
			        		// Numeric values must parse as doubles; otherwise Double.parseDouble
			        		// throws NumberFormatException, which leaves detectSphere.
			        		searchVolumeSize = Double.parseDouble(valStr.trim());
				        	break;
				        case "showin3d":
				        	bShowIn3D = (valStr==null) || "1".equals(valStr);
				        	break;
				        case "showinpovview":
				        	bShowInPovView = (valStr==null) || "1".equals(valStr);
				        	break;
				        case "showintopview":
				        	bShowInTopView = (valStr==null) || "1".equals(valStr);
				        	break;
				        case "verbose":
				        	bVerbose = (valStr==null) || "1".equals(valStr);
				        	break;
				        case "rmin":
				        	// Giving either bound turns the radius constraint on, keeping the
				        	// settings default for the other bound.
				        	bUseRadiusConstraint = true;
			        		rMin = Double.parseDouble(valStr.trim());
				        	break;
				        case "rmax":
				        	bUseRadiusConstraint = true;
			        		rMax = Double.parseDouble(valStr.trim());
				        	break;
				       	default: break;
			        }
				}
				// The constraint is pushed into the helper only after all entries are read, so the
				// order of rmin and rmax in the string does not matter.
				if (bUseRadiusConstraint) helper.circleSearchParam.set(bUseRadiusConstraint, rMin, rMax);
			}
		}
		
		// signal "item is being created"
		RvDetectionProgressInfoSphere progressInfo = new RvDetectionProgressInfoSphere(job);
		// Listeners receive ONGOING before the search starts, then DONE_FAIL or DONE_SUCCESS when
		// it ends normally.
		progressInfo.setAction(DetectionAction.DETECT);
		progressInfo.setState(DetectionState.ONGOING);
		RvDetectionFactory.fireEvent(new RvDetectionEvent(progressInfo));

		// detection
		Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes = new HashMap<>();
		List<RegionContainer> outsideTheseVolumes = null;
		String itemName = "SPHERE_" + ctr;

		// No exclusion volumes are passed, and the method is fixed to REGION_GROWTH.
		RvMeanSquareFitParameters sphereFitParams = detectSphereParameters(	helper, outsideTheseVolumes, bFilteredWithMask, mask, parentGsNode, (float)searchVolumeSize, REGION_GROWTH, temporarilyLoadedOctreeNodes, searchPointsNbAncestorsFromLeaf);
		// Unloading happens before the result is checked, so temporary nodes are released on both
		// success and failure.
		RvPointCloudOctreeNode.unloadNodes(temporarilyLoadedOctreeNodes);
		if (sphereFitParams == null)
		{
			progressInfo = new RvDetectionProgressInfoSphere(job);
			progressInfo.setAction(DetectionAction.DETECT);
			progressInfo.setState(DetectionState.DONE_FAIL);
			RvDetectionFactory.fireEvent(new RvDetectionEvent(progressInfo));
			
			Rvlog.logger.error("AUCUNE STRUCTURE DETECTEE");
			RvProgressBar.undisplay(helper.progressBar);
			// A message is returned only when verbose is set; otherwise failure and success both
			// return null.
			return (bVerbose ? "Aucune structure détectée" : null);
		}
		
		// transfer result into a new RvSphereItem
		RvProject destProject = (parentGsNode!=null) ? parentGsNode.getRelatedProject() : helper.refProject;
		RvSphereItem aSphere = new RvSphereItem(null, destProject);
		double sphereParams[] = sphereFitParams.getParameters(); // x0, y0, z0, R
		aSphere.setCenter(new Point3d(sphereParams[index_x], sphereParams[index_y], sphereParams[index_z]), destProject, false);
		aSphere.setRadius(sphereParams[index_r], false);
		aSphere.doneCreating_DUM();
		aSphere.name(itemName, false);
		Date dateCreation = new Date();
		aSphere.setDateCreation(dateCreation);
		boolean bStoreInDB = true;
		// save fit score
		RvMeanSquareFitParameters fitResults = aSphere.computeFitResults(sih, outsideTheseVolumes, bFilteredWithMask, mask);
		if (fitResults != null) aSphere.addMetadata("meanSquareFitParameters", fitResults.toString(), false);
		// The item goes into the DE of the parent node's project, or of the active project when no
		// project is found for the node.
		IRvProject activeProject = RvProjectManager.getRelatedProject(parentGsNode);
		if (activeProject == null) activeProject = RvSelectionManager.getActiveProject();   					
		RvDE activeDE = activeProject.getDE();
		RvGroupStructure activeGroupStructure = activeProject.getGroupStructure();
		// The visibility flags from the options decide where the item is shown; bStoreInDB is
		// always true here.
		activeDE.processAddItem(aSphere, parentGsNode, new RvElementStatusFlag(bShowIn3D, bShowInPovView, bShowInTopView), bStoreInDB, -1, null);
		if (bSelectResult) RvSelectionManager.getCurrent().selectElement(aSphere);

		// signal "item is created"
		progressInfo = new RvDetectionProgressInfoSphere(job);
		progressInfo.setAction(DetectionAction.DETECT);
		progressInfo.setState(DetectionState.DONE_SUCCESS);
		progressInfo.setDiameter(2*aSphere.getRadius(false));
		RvDetectionFactory.fireEvent(new RvDetectionEvent(progressInfo));
		Rvlog.logger.debug("Done creating item " + aSphere.getName());
		// ITEM_ADDED is fired on the group structure last, after the success event.
		activeGroupStructure.fireEvent(RvDEItemEvent.Type.ITEM_ADDED, parentGsNode, false, aSphere);
		return null;
	}
	
	
	
	/*------------------------------------------------------------------------------
	|
	|	detectSphereParameters
	|
	|_____________________________________________________________________________*/
	/**
	 * 
	 * @param helper			contains pivot & properties
	 * @param excludedVolumes	[can be null]. points in these volumes will be discarded from consideration
	 * @param bFilteredWithMask
	 * @param mask
	 * @param parentGsNode
	 * @param searchVolumeSize
	 * @param detectionMethod		1 = SLICE_ANALYSIS, 2 = REGION_GROWTH
	 * @param temporarilyLoadedOctreeNodes
	 * @param searchPointsNbAncestorsFromLeaf
	 * @return
	 */
	public static RvMeanSquareFitParameters detectSphereParameters(RvAlgoDetectionHelperSphere helper, 
																	List<RegionContainer> excludedVolumes,
																	boolean bFilteredWithMask,
																	int mask,
																	RvGroupStructureNode parentGsNode,
																	float searchVolumeSize,
																	int detectionMethod,
																	Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes,
																	int searchPointsNbAncestorsFromLeaf)
	{
		// Must resolve the same destProject as detectSphere so that the returned parameters are in
		// that project's coordinates.
		RvProject destProject = (parentGsNode!=null) ? parentGsNode.getRelatedProject() : helper.refProject;
		// input parameters
		Point3d pivotInDestProject = (helper.getSearchPivot() != null) ? RvProjectManager.getPoint(helper.getSearchPivot(), helper.refProject, destProject) : null;
		// Without a pivot, or when the conversion yields null, there is no place to search.
		if (pivotInDestProject==null)
		{
			Rvlog.logger.debug("No search pivot indicated: can't do anything....");
			return null;
		}

		// calculate local slope using local patch around pivot, in "tablePlane" with local gaussian normal as "N"
		Point3d seedPivot = null, seedCenter = null;
		double seedRadius = 0;
		
		// we search for points inside the initial search volume (sphere of radius searchVolumeSize around the pivot)
		double searchVolumeSizeConsidered = 2*searchVolumeSize;
		// The isolation sphere has radius 0.5 × 2 × searchVolumeSize, i.e. searchVolumeSize
		// itself: the default 2 gives a sphere of radius 2 around the pivot.
		RvSphereItem insideThat = new RvSphereItem(null, destProject);	// in CS destProject
		insideThat.setCenter(pivotInDestProject, destProject, false);
		insideThat.setRadius(0.5*searchVolumeSizeConsidered, false);
		insideThat.doneCreating_DUM();

		List<RegionContainer> insideTheseVolumes = new ArrayList<>();
		insideTheseVolumes.add(new ClippingContainer(insideThat));
		// Kept points must lie inside the isolation sphere, outside any excluded volume and pass
		// the mask predicate; nodes loaded during the search are recorded in
		// temporarilyLoadedOctreeNodes.
		RvPointSearchParameters pointSearchParams = new RvPointSearchParameters()
														.setDestinationProject(destProject)
														.setIsolationVolumes(insideTheseVolumes)
														.setExclusionVolumes(excludedVolumes)
														.setConditionOnMask(RvClippingManager.getMaskPredicate(bFilteredWithMask, mask))
														.setGranularity(1)
														.setTask(null, 0)
														.setMapper(IRvSpatialIndexingRecord.Coord3D::new)
														.setLoadNodeMap(temporarilyLoadedOctreeNodes);
		// These points feed the voxel grid and, in slice analysis, the circle detection as well.
		List<IRvSpatialIndexingRecord> ptsInitialSearchArea = helper.getSpatialIndexingHelper().getLeafNodePoints(pointSearchParams, searchPointsNbAncestorsFromLeaf);
		if (RvUtil.isNullOrEmpty(ptsInitialSearchArea))
		{
			Rvlog.logger.debug("Didn't find any point within search area");
			return null;
		}
		// gridded local point cloud to find pivot point whose patch is representative
		// note : local point cloud is in destProject
		RvVoxelGrid griddedLocalPointCloudInDestProject = new RvVoxelGrid(100, 0.01f, ptsInitialSearchArea, destProject);

		// The pivot cell is searched within half the search size, e.g. 1 for the default 2, so a
		// pivot slightly off the cloud still finds a cell.
		double searchRange = 0.5*searchVolumeSize;
		IRvVoxel pivotCellInDestProject = griddedLocalPointCloudInDestProject.getClosestNonEmptyCell(pivotInDestProject.x, pivotInDestProject.y, pivotInDestProject.z, searchRange);
		if (pivotCellInDestProject==null)
		{
			Rvlog.logger.error("No pivot cell found!");
			return null;
		}
		// neighbors around PivotCellInDestProject
		RvVoxelRegionGrowthResult regionGrowthResult = new RvVoxelRegionGrowthResult(griddedLocalPointCloudInDestProject, pivotCellInDestProject);
		// Grows from the pivot cell until enough points for a normal are gathered; null ends the
		// detection.
		List<IRvSpatialIndexingRecord> neighborsForNormalCalculation = regionGrowthResult.startGrowingAndGetNeighbors(RvAlgoSettings.nbPtsMinNeededForNormalCalculation);
		if (neighborsForNormalCalculation==null)
		{
			Rvlog.logger.error("No significant neighbors found!");
			return null;
		}
		
		// calculate local slope & gauss radius using points
		RvPointCloudNormalCalculator calculator = RvPointCloudNormalCalculator.getLocalNormal(neighborsForNormalCalculation, RvAlgoSettings.nbPtsMinNeededForNormalCalculation, false);
		// The normal seeds the slope analysis, so detection stops when none can be computed.
		if ((calculator==null) || (calculator.normal==null))
		{
			Rvlog.logger.debug("Unable to calculate seed normal");
			return null;
		}
		{
			// calculate significant "tablePlane" & normal vector + gauss radius
			int nbNeighborsRequiredForSlopeCalculation = 1000;
			// The same region-growth object is expanded to about 1000 points; later growth in the
			// region-growth branch continues from this state.
			regionGrowthResult.doRegionExpansionToReach(nbNeighborsRequiredForSlopeCalculation);
			List<IRvSpatialIndexingRecord> neighbors = regionGrowthResult.getPoints();
			if (neighbors==null)
			{
				Rvlog.logger.error("No significant neighbors found!");
				return null;
			}

			Vector3d suggestedNormal = new Vector3d(calculator.normal);
			// The returned vector's x and y feed getSurfaceType and its z is taken as the seed
			// radius.
			Vector3d slopeAndGaussRadius = RvPanoramicSegmentationHelper.getSlopeAndGaussRadius(pivotInDestProject, suggestedNormal, neighbors);
			int presumedSurfaceType = RvPanoramicSegmentationHelper.getSurfaceType(slopeAndGaussRadius.x, slopeAndGaussRadius.y);
			// For surface type 2 the normal is reversed and the values recomputed, so the
			// following steps can treat the center as lying against the normal.
			if (presumedSurfaceType == 2)
			{
				// turn the normal around and recompute
				suggestedNormal.negate();
				slopeAndGaussRadius = RvPanoramicSegmentationHelper.getSlopeAndGaussRadius(pivotInDestProject, suggestedNormal, neighbors);
			}

			// A zero seed radius stops the detection.
			seedRadius = slopeAndGaussRadius.z;
			if (seedRadius == 0)
			{
				Rvlog.logger.error("Gauss radius is null. There is no sphere here.");
				return null;
			}
			
			// check compatibility with user defined parameters
			double ratioAllowedWrtMaxForSeed = 3;
			double maxRadiusAllowed = ratioAllowedWrtMaxForSeed*seedRadius;
			// The seed may exceed the allowed maximum by up to a factor 3: with a maximum of 2,
			// seeds up to 6 pass and 6.3 is rejected. maxRadiusAllowed, 3 × seed, caps circles in
			// slice analysis.
			if (seedRadius/ratioAllowedWrtMaxForSeed > helper.circleSearchParam.getRadiusAllowedMax())
			{
				Rvlog.logger.error("Gauss radius is too big ("+seedRadius+"). We don't allow such type of sphere.");
				return null;
			}

			// cartesian system with origin "pivot" and vertical axis pointing towards the center
			Vector3d towardsCenter  = new Vector3d(suggestedNormal);
			towardsCenter.negate();
			RvCartesianSystem tangentInwardsCartesian  = new RvCartesianSystem();
			tangentInwardsCartesian.setOrigin(pivotInDestProject);
			tangentInwardsCartesian.setVerticalAxis(towardsCenter, false);

			List<IRvSpatialIndexingRecord> pointsToConsider = null;
			RvMeanSquareFitParameters sphereFitParams = null;
			// Any value other than SLICE_ANALYSIS takes the region-growth branch.
			if (detectionMethod != SLICE_ANALYSIS)
			{
				// retained points are the points from region growth
				int regionGrowthNbPointsIncr = 100*1000;
				// The fitted surface must pass within 0.5% of its radius from the pivot, e.g.
				// 0.005 for radius 1, so a sphere that misses the picked point is refused.
				double ratioPivotProximityThreshold = 0.005; // allowed distance of the pivot to the surface, relative to the radius
				seedPivot = pivotInDestProject;
				pointsToConsider = neighbors;
				boolean bDone = false;

				// The first fit uses the roughly 1000 neighbours gathered above.
				sphereFitParams = new RvAlgoSphere();
				boolean bSuccess = ((RvAlgoSphere)sphereFitParams).fitToPoints(pointsToConsider);
				if (!bSuccess)
				{
					Rvlog.logger.debug("didn't find anything");
					sphereFitParams = null;
					return null;
				}
				double[] params = sphereFitParams.getParameters();
				sphereFitParams.getScore();
				double cx = params[index_x];
				double cy = params[index_y];
				double cz = params[index_z];
				double r  = params[index_r];
				double x = pivotInDestProject.x;
				double y = pivotInDestProject.y;
				double z = pivotInDestProject.z;
				// Signed distance from the pivot to the fitted surface, tested against the
				// proximity threshold.
				double d = Math.sqrt((x-cx)*(x-cx) + (y-cy)*(y-cy) + (z-cz)*(z-cz)) - r;	// distance signée à la surface de la sphère
				if (Math.abs(d) > (ratioPivotProximityThreshold*r))
				{
					Rvlog.logger.debug("didn't find anything");
					return null;
				}

				// region growth iterations
				int nbExtraTryAllowed = 10;
				// nbTry counts worse refits and is never reset; with nbExtraTryAllowed at 10, the
				// loop stops at the twelfth worse result, when nbTry has reached 11.
				int nbTry = 0;
				RvMeanSquareFitParameters newFitParams;
				RvMeanSquareFitParameters currFitParams = sphereFitParams;
				// Ends when an iteration returns null (no more growth, no new points or no fit) or
				// when the worse-result limit is reached.
				while (!bDone)
				{
					// pointsToConsider is extended in place with each batch, so every refit and
					// the final coverage test see all points gathered so far.
					newFitParams = processRegionGrowthIteration(regionGrowthResult, regionGrowthNbPointsIncr, pointsToConsider, currFitParams, destProject);
					if (newFitParams == null)
					{
						bDone = true;
						break;
					}
					// A higher score counts as worse: the current fit is kept and one try is used.
					if (newFitParams.getScore() > currFitParams.getScore())
					{
						if (nbTry > nbExtraTryAllowed)
						{
							bDone = true;
							break;
						}
						nbTry++;
					}
					else
					{
						params = newFitParams.getParameters();
						cx = params[index_x];
						cy = params[index_y];
						cz = params[index_z];
						r  = params[index_r];
						x = pivotInDestProject.x;
						y = pivotInDestProject.y;
						z = pivotInDestProject.z;
						d = Math.sqrt((x-cx)*(x-cx) + (y-cy)*(y-cy) + (z-cz)*(z-cz)) - r;	// distance signée à la surface de la sphère
						if (Math.abs(d) > (ratioPivotProximityThreshold*r))
						{
							// A better fit that drifts more than 0.5% of its radius from the pivot
							// is skipped without counting a try, and the current fit stays.
							continue;
						}
						// The accepted fit becomes the reference whose shell filters the next
						// batch.
						currFitParams = newFitParams;
					}
				}
				sphereFitParams = currFitParams;
			}
			else
			{
				// slice analysis
				if (seedRadius <= 0.1)
				{
					// For a seed radius up to 0.1 the seed sphere is returned as is, with neither
					// fitting nor the coverage check below.
					seedPivot = pivotInDestProject;
					// The seed center lies one seed radius from the pivot against the normal.
					seedCenter  = RvUtilGeom.additionne(seedPivot, suggestedNormal, -seedRadius);
					double sphereParams[] = new double[4];
					sphereParams[index_x] = seedCenter.x;
					sphereParams[index_y] = seedCenter.y;
					sphereParams[index_z] = seedCenter.z;
					sphereParams[index_r] = seedRadius;
					sphereFitParams = new RvAlgoSphere();
					sphereFitParams.setParameters(sphereParams);
					return sphereFitParams;
				}
				
				String faceName = "Sphere_";
				// Slice geometry from the seed: square side 3r, 12 slices spaced 2r/12 with
				// thickness 0.3 of the spacing; a seed of 0.6 gives 1.8, 0.1 and 0.03.
				double rectSize = 3*seedRadius;
				double circleScoreThreshold = 0.001;
				int nbSlices = 12;
				double deltaSlice = 2*seedRadius/nbSlices;
				double thicknessSlice = 0.3*deltaSlice;
				// Circle detection runs on the initial search-area points in the tangent frame;
				// null ends the detection.
				RvAlgoTubeResult bestTubePropagationResult = RvAlgoCylinderDetection.getCircleDetectionResults(	tangentInwardsCartesian, rectSize, rectSize, 
																												ptsInitialSearchArea, faceName, 
																												seedRadius, 0, Double.POSITIVE_INFINITY, 
																												null, false, 
																												helper.algoResultPath, thicknessSlice, circleScoreThreshold);
				if (bestTubePropagationResult == null) return null;

				// we get all the circle points found (filtered a little)
				Predicate<RvCircleSearchElement> filterCondition = (elem) -> {
					// Keeps only circles that exist, have points and a radius below three times
					// the seed radius.
					if (	(elem != null) 
							&& (elem.r < maxRadiusAllowed)
							&& !RvUtil.isNullOrEmpty(elem.pointsIndices) )
						return true;
					else return false;
				};
				pointsToConsider = bestTubePropagationResult.getAllCirclePoints(filterCondition);
				if (RvUtil.isNullOrEmpty(pointsToConsider))
				{
					Rvlog.logger.debug("didn't find anything");
					sphereFitParams = null;
					return null;
				}

				// do first fit
				seedPivot = pivotInDestProject;
				seedCenter  = RvUtilGeom.additionne(seedPivot, suggestedNormal, -seedRadius);
				sphereFitParams = new RvAlgoSphere();
				// The fit uses only the gathered circle points; this branch does no
				// Levenberg-Marquardt refinement.
				boolean bSuccess = ((RvAlgoSphere)sphereFitParams).fitToPoints(pointsToConsider);
				if (!bSuccess)
				{
					sphereFitParams = null;
					return null;
				}
			}
			
			// Guard shared by both branches before the coverage test.
			if (sphereFitParams == null) return null;

			// check returned sphere covers at least 5% of its surface with points
			RvSphereItem sphereProposition = new RvSphereItem(null, destProject);
			// Temporary item used only to measure signed distances in the coverage test.
			double sphereParams[] = sphereFitParams.getParameters(); // x0, y0, z0, R
			sphereProposition.setCenter(new Point3d(sphereParams[index_x], sphereParams[index_y], sphereParams[index_z]), destProject, false);
			double r = sphereParams[index_r];
			sphereProposition.setRadius(r, false);
			sphereProposition.doneCreating_DUM();

			// At least 5% of the expected surface points must lie on the fit: 4πr² / spacing².
			// E.g. r = 1 and spacing 0.01 expect about 125663 points, so at least 6284 must lie
			// within acceptableFitDistance.
			double ratioCouvertureThreshold = 0.05;
			// calc moyenne estimation équivalente de la surface d'un point
			double meanPointArea = RvAlgoSettings.distanceMoyenneEntrePoints*RvAlgoSettings.distanceMoyenneEntrePoints;
			// aire de sphère estimée
			double totalSurface = 4*Math.PI*r*r;
			// nb de pts surface-équivalents attendus
			int totalEquivalentPoints = (int)(totalSurface/meanPointArea);

			// nb de points signifiants de la surface
			int nbPtsOnTheSurface = 0;
			double d;
			// Counts over pointsToConsider, i.e. the region-grown or circle points, not the whole
			// search area.
			for (IRvSpatialIndexingRecord rec : pointsToConsider)
			{
				d = sphereProposition.distanceToSigned_raw(rec.getCoordsD());
				if (Math.abs(d)<RvAlgoSettings.acceptableFitDistance) nbPtsOnTheSurface++;
			}
			// ratio
			double ratioCouverture = nbPtsOnTheSurface / (double)totalEquivalentPoints;
			if (ratioCouverture < ratioCouvertureThreshold)
			{
				Rvlog.logger.debug("Proposition non retenue car ratio couverture insuffisant");
				return null;
			}
			
			return sphereFitParams;
		}
	}
	
	/*------------------------------------------------------------------------------
	|
	|	processRegionGrowthIteration()
	|
	|_____________________________________________________________________________*/
	private static RvMeanSquareFitParameters processRegionGrowthIteration(	RvVoxelRegionGrowthResult regionGrowthResult,
																		int regionGrowthNbPointsIncr,
																		List<IRvSpatialIndexingRecord> retainedPoints,	// source + target
																		RvMeanSquareFitParameters currParams,
																		RvProject destProject)
	{
		// grow region if necessary
		if (regionGrowthResult.cannotGrowAnymore()) return null;
		// Each call asks for about regionGrowthNbPointsIncr more points, with a new flag that is
		// false and is not set from here.
		regionGrowthResult.doRegionGrowth(regionGrowthNbPointsIncr, null, new AtomicBoolean(false));
		// Only the points added by this growth step are returned, so earlier batches are not
		// appended twice.
		List<IRvSpatialIndexingRecord> newPoints = regionGrowthResult.getNewPoints();
		if (RvUtil.isNullOrEmpty(newPoints)) return null;
		
		// add retrieved neighborhood to previous set of retained points
		retainedPoints.addAll(newPoints);

		// optimisation courante
		double parametresOptimises[] = currParams.getParameters();
		// The shell is centred on the current estimate, not on the pivot.
		Point3d currCenterEstimates = new Point3d(parametresOptimises[index_x], parametresOptimises[index_y], parametresOptimises[index_z]);
		double currRadiusEstimates = parametresOptimises[index_r];
		
		// shell between 0.8 and 1.2 times the current radius
		RvSphereItem largerSphere = new RvSphereItem(null, destProject);
		largerSphere.setCenter(currCenterEstimates, destProject, false);
		// Shell from 0.8r to 1.2r: for r = 1, points between 0.8 and 1.2 from the center are kept.
		largerSphere.setRadius(1.2*currRadiusEstimates, false);
		largerSphere.doneCreating_DUM();
		RvSphereItem smallerSphere = new RvSphereItem(null, destProject);
		smallerSphere.setCenter(currCenterEstimates, destProject, false);
		smallerSphere.setRadius(0.8*currRadiusEstimates, false);
		smallerSphere.doneCreating_DUM();

		// epurate retained points from points that are outside this shell
		List<IRvSpatialIndexingRecord> allowedPoints = new ArrayList<>();
		double x,y,z;
		// Filters every retained point, not only the new batch, so points rejected earlier can
		// re-enter once the estimate moves.
		for (IRvSpatialIndexingRecord P : retainedPoints)
		{
			x = P.getXD();
			y = P.getYD();
			z = P.getZD();
			// A point is kept when it is inside the larger sphere and not inside the smaller one.
			if (largerSphere.contains_raw(x, y, z))
			{
				if (!smallerSphere.contains_raw(x, y, z))
				{
					allowedPoints.add(P);
				}
			}
		}

		// Refines from the current estimate; an empty shell returns null, which ends the growth
		// loop.
		return doLevenbergMarquardt(currCenterEstimates, currRadiusEstimates, allowedPoints, null);
	}
	
	


	
	/*------------------------------------------------------------------------------
	|
	|	main
	|
	|_____________________________________________________________________________*/
	public static void main(String[] args)
	{
		// Fixed seed, so every run produces the same synthetic cloud.
		Random randGen = new Random(0);
		
		// points sur sphere
		Point3d P0 = new Point3d(100, 0, 0);
		double r = 1;
		double sphereTotalSurface = 4*Math.PI*r*r;
		double decimation = 0.005;
		double voxelSize = decimation*decimation;
		// N = 4π / 0.005² ≈ 502654, one point per 5 mm square of the unit sphere's area.
		int N = (int)(sphereTotalSurface/voxelSize);
		double precision1meter = 0.001; // imprecision at 1 meter from the device source
		double points[] = new double[3*N];
		double utilRatio = 1.0; // ratio de la sphere réellement utilisé
		int ctr = 0;
		for (int k=0; k<N; k++)
		{
			// Angles are drawn uniformly in theta and phi; utilRatio of 1 spans the whole sphere.
			double theta = (-0.5+randGen.nextDouble())*utilRatio*2*Math.PI;
			double phi = (-0.5+randGen.nextDouble())*utilRatio*Math.PI;
			// Radial noise uniform in ±precision1meter, i.e. ±1 mm.
			double ecart = precision1meter*(-0.5+randGen.nextDouble())*2;
			points[ctr+0] = P0.x + (r+ecart) * Math.cos(theta) * Math.cos(phi);
			points[ctr+1] = P0.y + (r+ecart) * Math.sin(theta) * Math.cos(phi);
			points[ctr+2] = P0.z + (r+ecart) * Math.sin(phi);
			ctr+=3;
		}
		
		// The two eigenvalue fits run first on the packed array.
		System.out.println("-------------Methode 1-----------------------------------");

		// un appel sur un echantillon de points
		RvConfigurationManager result = getFittedSphere(points, N);
		// standard
		if (result == null) System.out.println("didn't fid anything");
		if (result != null)
		{
			result.getBoolean("CONVERGED", false);
			Point3d C = (Point3d) result.getConfigurationItem("CENTER");
			double R = result.getDouble("RADIUS", 0);
			double score = result.getDouble("SCORE", 0);
			System.out.println("Found sphere : C = "+C+", radius = "+R+", score = "+score);
		}
		System.out.println("-------------Methode 2-----------------------------------");

		result = getFittedSphereNew(points, N);
		if (result == null) System.out.println("didn't fid anything");
		if (result != null)
		{
			result.getBoolean("CONVERGED", false);
			Point3d C = (Point3d) result.getConfigurationItem("CENTER");
			double R = result.getDouble("RADIUS", 0);
			double score = result.getDouble("SCORE", 0);
			System.out.println("Found sphere : C = "+C+", radius = "+R+", score = "+score);
		}

		// par LevenbergMarquardt pour comparaison avec le detecteur (derivee, dist, etat...)
		System.out.println("Génération du nuage...");
		
		// The same points wrapped as records for the instance fits and Levenberg-Marquardt.
		List<IRvSpatialIndexingRecord> pointsAsList = new ArrayList<>();
		for (int i=0; i<N; i++)
			pointsAsList.add(new SimpleCoord3D(points[3*i+0], points[3*i+1], points[3*i+2]));

		// les 4 premier points
		
		System.out.println("-------------Methode directe avec seulement 4 points-----------");

		// Four points select the exact four-point solve in fitToPoints.
		List<IRvSpatialIndexingRecord> fourPointsOnly = new ArrayList<>();
		fourPointsOnly.add(pointsAsList.get(0));
		fourPointsOnly.add(pointsAsList.get(1));
		fourPointsOnly.add(pointsAsList.get(2));
		fourPointsOnly.add(pointsAsList.get(3));
		
		RvAlgoSphere fitParams = new RvAlgoSphere();
		fitParams.fitToPoints(fourPointsOnly);
		if (fitParams != null)
		{
			double sphereParams[] = fitParams.getParameters(); // x0, y0, z0, R
			Point3d Cinitial = new Point3d(sphereParams[index_x], sphereParams[index_y], sphereParams[index_z]);
			// Levenberg-Marquardt refines the four-point solution on those same four points.
			IRvMeanSquareFitter params = doLevenbergMarquardt(Cinitial, sphereParams[index_r], fourPointsOnly, null);
			params.getScore();
			sphereParams = params.getParameters();
			
			Rvlog.logger.debug("Found sphere : C = "+sphereParams[index_x]+", "+sphereParams[index_y]+", "+sphereParams[index_z]+", radius = "+sphereParams[index_r]+", score = "+fitParams.getScore());
		}


		System.out.println("-------------Methode directe-----------------------------------");

		// The whole list takes the least-squares path of fitToPoints.
		fitParams = new RvAlgoSphere();
		fitParams.fitToPoints(pointsAsList);
		if (fitParams != null)
		{
			double sphereParams[] = fitParams.getParameters(); // x0, y0, z0, R
			
			
			Rvlog.logger.debug("Found sphere : C = "+sphereParams[index_x]+", "+sphereParams[index_y]+", "+sphereParams[index_z]+", radius = "+sphereParams[index_r]+", score = "+fitParams.getScore());
		}
		

		System.out.println("-------------Methode directe avec 4 points ---------------------");
		// Fixed four points; results are printed only when some point lies more than 1 mm from the
		// fitted sphere.
		List<IRvSpatialIndexingRecord> quatrePoints = new ArrayList<>();
		quatrePoints.add(new SimpleCoord3D(-20.933936501996442, 0.9287282470814026, 6.548711827855398));
		quatrePoints.add(new SimpleCoord3D(-21.51858421167419, 0.011133721687282216, 6.598995239586808));
		quatrePoints.add(new SimpleCoord3D(-19.81517871410115, 0.1546376737120947, 5.849390354664491));
		quatrePoints.add(new SimpleCoord3D(-23.537619431789544, 0.002103257255721802, 3.064570158566127));
		
		
		fitParams = new RvAlgoSphere();
		fitParams.fitToPoints(quatrePoints);
		
		// Reads the inherited result fields directly instead of through getParameters and
		// getScore.
		double[] paramOptim = fitParams.parametresOptimises;
		double cx = paramOptim[index_x];
		double cy = paramOptim[index_y];
		double cz = paramOptim[index_z];
		double rad = paramOptim[index_r];
		String strResult = "C = "+cx+", "+cy+", "+cz+", R = "+rad+", score = "+fitParams.ecartTypeResidus;
		double d;
		String str = "     Distances importantes : ";
		int nbOutliers = 0;
		for (IRvSpatialIndexingRecord rec : quatrePoints)
		{
			double x = rec.getXD();
			double y = rec.getYD();
			double z = rec.getZD();
			d = Math.abs(RvUtilGeom.distance(x, y, z, cx, cy, cz)-rad);
			if (d > 0.001)
			{
				str +=  " " + d;
				nbOutliers++;
			}
		}
		if (nbOutliers > 0)
		{
			System.out.println(strResult);
			System.out.println(str);
		}

		// creation aléatoires
		int nbTests = 1000;
		double rTest = 20;
		double x0 = -500;
		double y0 = 1000;
		double z0 = 20;
		System.out.println("            (sphere de rayon "+rTest + " centree en "+x0+", " +y0+", " +z0+")");
		for (int k=0; k<nbTests; k++)
		{
			long seed = k;
			randGen = new Random(seed);
			quatrePoints = new ArrayList<>();
			for (int i=0; i<4; i++)
			{
				double theta = (-0.5+randGen.nextDouble())*2*Math.PI;
				double phi = (-0.5+randGen.nextDouble())*Math.PI;
				quatrePoints.add(new SimpleCoord3D(x0 + rTest*Math.cos(theta)*Math.cos(phi), y0 + rTest*Math.sin(theta)*Math.cos(phi), z0 + rTest*Math.sin(phi)));
			}
			fitParams = new RvAlgoSphere();
			fitParams.fitToPoints(quatrePoints);
			paramOptim = fitParams.parametresOptimises;
			cx = paramOptim[index_x];
			cy = paramOptim[index_y];
			cz = paramOptim[index_z];
			rad = paramOptim[index_r];
			String strResult1 = "seed = "+seed+ "=> C = "+cx+", "+cy+", "+cz+", R = "+rad+", score = "+fitParams.ecartTypeResidus;
			String str1 = "     Distances importantes : ";
			int nbOutliers1 = 0;
			for (IRvSpatialIndexingRecord rec : quatrePoints)
			{
				double x = rec.getXD();
				double y = rec.getYD();
				double z = rec.getZD();
				d = Math.abs(RvUtilGeom.distance(x, y, z, cx, cy, cz)-rad);
				if (d > 0.001)
				{
					str1 +=  " " + d;
					nbOutliers1++;
				}
			}
			if (nbOutliers1 > 0)
			{
				System.out.println(strResult1);
				System.out.println(str1);
			}
		}
		
		
		System.out.println("-------------Methode Levenberg-----------------------------------");

		// Starts from a surface point with radius 0.01, far from the true sphere, to test
		// convergence.
		Point3d Cinitial = new Point3d(P0.x + r, P0.y, P0.z);
		double Rinitial = 0.01;
		System.out.println("Détection...");
		IRvMeanSquareFitter params = doLevenbergMarquardt(Cinitial, Rinitial, pointsAsList, null);
		double score = params.getScore();
		paramOptim = params.getParameters();
		System.out.println("Found sphere : C = "+paramOptim[index_x]+", "+paramOptim[index_y]+", "+paramOptim[index_z]+", radius = "+paramOptim[index_r]+", score = "+score);

		// par analyse par slices
		
		System.out.println("-------------Methode Detection Factory : slice analysis-----------------------------------");

		RvProject refProject = null;
		double cellSize = 0.05;
		// A voxel grid with 0.05 cells serves as the spatial index, with no project.
		RvVoxelGrid SIH = new RvVoxelGrid(100, cellSize, pointsAsList, refProject);
		RvGroupStructureNode parentGsNode = null;
		boolean useRadiusConstraint = true;
		double maximumRadiusAllowed = 2.0; // in m
		// Radius constraint from 0 to 2 for the detection runs.
		RvAlgoDetectionHelperSphere helper = new RvAlgoDetectionHelperSphere(null, useRadiusConstraint, 0, maximumRadiusAllowed);
		helper.setSpatialIndexingHelper(SIH);
		helper.setSearchPivot(new Point3d(P0.x + r, P0.y, P0.z), refProject);
		helper.searchTowards = null;
		helper.algoResultPath = Paths.get("D:", "DATA", "_TMP");
		double searchVolumeSize = 2;
		boolean bFilteredWithMask = false;
		int mask = 0;

		// No exclusion volumes and no node map are given, with 0 ancestors from leaf.
		RvMeanSquareFitParameters sphereFitParams = detectSphereParameters(helper, null, bFilteredWithMask, mask, parentGsNode, (float)searchVolumeSize, SLICE_ANALYSIS, null, 0);
		if (sphereFitParams != null)
		{
			double sphereParams[] = sphereFitParams.getParameters(); // x0, y0, z0, R
			Rvlog.logger.debug("Found sphere : C = "+sphereParams[index_x]+", "+sphereParams[index_y]+", "+sphereParams[index_z]+", radius = "+sphereParams[index_r]+", score = "+sphereFitParams.getScore());
		}
		

		// par region growth
		
		System.out.println("-------------Methode Detection Factory : region growth-----------------------------------");

		// The same helper is reused for the region-growth run.
		sphereFitParams = detectSphereParameters(helper, null, bFilteredWithMask, mask, parentGsNode, (float)searchVolumeSize, REGION_GROWTH, null, 0);
		
		if (sphereFitParams != null)
		{
			double sphereParams[] = sphereFitParams.getParameters(); // x0, y0, z0, R
			Rvlog.logger.debug("Found sphere : C = "+sphereParams[index_x]+", "+sphereParams[index_y]+", "+sphereParams[index_z]+", radius = "+sphereParams[index_r]+", score = "+sphereFitParams.getScore());
		}
		
		System.out.println("Done");
		
	}


	
	/*------------------------------------------------------------------------------
	|
	|	fitToPoints
	|	Fait un fit d'une sphere sur les points requis
	|
	|_____________________________________________________________________________*/
	/**
	 * Fits a LMS sphere on points
	 * @return
	 */
	public boolean fitToPoints(List<IRvSpatialIndexingRecord> pts)
	{
		// Fewer than four points return false and leave the instance unchanged.
		if (RvUtil.isNullOrEmpty(pts) || (pts.size()<4)) return false;
		double params[] = null;

		// More than four points take the least-squares path; exactly four take the exact solve.
		if (pts.size() != 4)
		{
			// moindres carrés linéaires sur le centre, puis rayon moyen
			double xi, yi, zi, di;
			// Centroid used to centre the linear system.
			double xbar=0, ybar=0, zbar=0;
			int N=0;
			for (IRvSpatialIndexingRecord rec : pts)
			{
				xbar += rec.getXD();
				ybar += rec.getYD();
				zbar += rec.getZD();
				N++;
			}
			xbar /= N;
			ybar /= N;
			zbar /= N;
	
			// Each point satisfies |p|² = 2 p·c + (R² - |c|²); centring on the centroid removes
			// the constant, giving 2 S c = Σ |p_i|² (p_i - p̄) with S the scatter matrix that matA
			// accumulates.
			double matA[][] = new double[3][3];
			double matB[][] = new double[3][1];
			for (IRvSpatialIndexingRecord rec : pts)
			{
				xi = rec.getXD();
				yi = rec.getYD();
				zi = rec.getZD();
				di = xi*xi + yi*yi + zi*zi;
				
				matA[0][0] += xi*(xi-xbar);
				matA[0][1] += xi*(yi-ybar);
				matA[0][2] += xi*(zi-zbar);
				matA[1][0] += yi*(xi-xbar);
				matA[1][1] += yi*(yi-ybar);
				matA[1][2] += yi*(zi-zbar);
				matA[2][0] += zi*(xi-xbar);
				matA[2][1] += zi*(yi-ybar);
				matA[2][2] += zi*(zi-zbar);
				matB[0][0] += di*(xi-xbar);
				matB[1][0] += di*(yi-ybar);
				matB[2][0] += di*(zi-zbar);
			}
			
			// matA is scaled by 2/N and matB by 1/N; the common 1/N cancels, leaving the equation
			// above.
			double lambda = 2d/((double)N);
	
			int i,j;
			for (i=0; i<3; i++)
				for (j=0; j<3; j++)
				{
					matA[i][j] *= lambda;
				}
			for (i=0; i<3; i++)
				matB[i][0] /= ((double)N);

			// (AᵀA)⁻¹Aᵀ·B is the pseudo-inverse solution; for an invertible square A it equals
			// A⁻¹·B.
			Matrix A = new Matrix(matA);
			Matrix At = A.transpose();
			Matrix AtA = At.times(A);
			// Jama throws a RuntimeException when AtA is singular, e.g. when all points lie in one
			// plane.
			Matrix AtA_inv = AtA.inverse();
			Matrix M = AtA_inv.times(At);
			Matrix B = new Matrix(matB);
			Matrix C = M.times(B);
	
			// The solution vector holds the center coordinates.
			double xc = C.get(0, 0);
			double yc = C.get(1, 0);
			double zc = C.get(2, 0);

			// The radius is the root mean square of the center distances: distances 0.9 and 1.1
			// give sqrt((0.81 + 1.21)/2) ≈ 1.005.
			double R2 = 0;
			for (IRvSpatialIndexingRecord rec : pts)
			{
				xi = rec.getXD();
				yi = rec.getYD();
				zi = rec.getZD();
				R2 += (xi-xc)*(xi-xc) + (yi-yc)*(yi-yc) + (zi-zc)*(zi-zc);
			}
			R2 /= N;
			double R = Math.sqrt(R2);
			params = toStandardParameters(xc, yc, zc, R);
		}
		else
		{
			// 4 sphere points
			params = getParameters(pts.get(0).getCoordsD(), pts.get(1).getCoordsD(), pts.get(2).getCoordsD(), pts.get(3).getCoordsD());
		}
		// The four-point solve returns null for coplanar points or a negative squared radius.
		if (params == null) return false;

		// Parameters are stored before the results are computed, since that computation evaluates
		// the stored sphere against the points.
		this.setParameters(params);
		calculateMeanSquareFitResults(pts, null);
		return true;
	}
	
	/**
	 * Matches the four-point minimum enforced by fitToPoints.
	 */
	@Override
	public int nbPointsMinRequired() { return 4; }

	/*------------------------------------------------------------------------------
	|
	|	getParameters()
	| 	Retourne les parametres d'une sphere passant par les 4 points
	|
	|_____________________________________________________________________________*/
	private static double[] getParameters(Point3d P1, Point3d P2, Point3d P3, Point3d P4)
	{
		double x1 = P1.x; double y1 = P1.y; double z1 = P1.z;
		double x2 = P2.x; double y2 = P2.y; double z2 = P2.z;
		double x3 = P3.x; double y3 = P3.y; double z3 = P3.z;
		double x4 = P4.x; double y4 = P4.y; double z4 = P4.z;
		
		// Squared norms used in the first column of the cofactor matrices.
		double n1 = (x1*x1+y1*y1+z1*z1);
		double n2 = (x2*x2+y2*y2+z2*z2);
		double n3 = (x3*x3+y3*y3+z3*z3);
		double n4 = (x4*x4+y4*y4+z4*z4);

		// M11 = [x y z 1]; its determinant is zero exactly when the four points are coplanar.
		Mat4d M11 = new Mat4d();
		M11.m00 = x1; M11.m01 = y1; M11.m02 = z1; M11.m03 = 1;
		M11.m10 = x2; M11.m11 = y2; M11.m12 = z2; M11.m13 = 1;
		M11.m20 = x3; M11.m21 = y3; M11.m22 = z3; M11.m23 = 1;
		M11.m30 = x4; M11.m31 = y4; M11.m32 = z4; M11.m33 = 1;

		// M12 to M15 are the minors of the 5x5 determinant with rows (n, x, y, z, 1), whose
		// expansion gives the sphere A n + B x + C y + D z + E = 0 through the four points.
		Mat4d M12 = new Mat4d();
		M12.m00 = n1; M12.m01 = y1; M12.m02 = z1; M12.m03 = 1;
		M12.m10 = n2; M12.m11 = y2; M12.m12 = z2; M12.m13 = 1;
		M12.m20 = n3; M12.m21 = y3; M12.m22 = z3; M12.m23 = 1;
		M12.m30 = n4; M12.m31 = y4; M12.m32 = z4; M12.m33 = 1;

		Mat4d M13 = new Mat4d();
		M13.m00 = n1; M13.m01 = x1; M13.m02 = z1; M13.m03 = 1;
		M13.m10 = n2; M13.m11 = x2; M13.m12 = z2; M13.m13 = 1;
		M13.m20 = n3; M13.m21 = x3; M13.m22 = z3; M13.m23 = 1;
		M13.m30 = n4; M13.m31 = x4; M13.m32 = z4; M13.m33 = 1;

		Mat4d M14 = new Mat4d();
		M14.m00 = n1; M14.m01 = x1; M14.m02 = y1; M14.m03 = 1;
		M14.m10 = n2; M14.m11 = x2; M14.m12 = y2; M14.m13 = 1;
		M14.m20 = n3; M14.m21 = x3; M14.m22 = y3; M14.m23 = 1;
		M14.m30 = n4; M14.m31 = x4; M14.m32 = y4; M14.m33 = 1;

		Mat4d M15 = new Mat4d();
		M15.m00 = n1; M15.m01 = x1; M15.m02 = y1; M15.m03 = z1;
		M15.m10 = n2; M15.m11 = x2; M15.m12 = y2; M15.m13 = z2;
		M15.m20 = n3; M15.m21 = x3; M15.m22 = y3; M15.m23 = z3;
		M15.m30 = n4; M15.m31 = x4; M15.m32 = y4; M15.m33 = z4;
		
		// Cofactor signs alternate, hence the negated B and D.
		double A = M11.determinant();
		double B = -M12.determinant();
		double C = M13.determinant();
		double D = -M14.determinant();
		double E = M15.determinant();

		// Coplanar or nearly coplanar points admit no finite sphere.
		if (Math.abs(A)<RvAlgoSettings.EPSILON) return null;
		
		// Completing the square gives the center -(B, C, D)/(2A).
		double a = -B/(2*A);
		double b = -C/(2*A);
		double c = -D/(2*A);
		// E.g. the unit sphere at the origin has B = C = D = 0 and E = -A, so R² = 4A²/4A² = 1.
		double R2 = (B*B + C*C + D*D - 4*A*E)/(4*A*A);
		// A negative squared radius means no real sphere, so null is returned.
		if (R2 < 0) return null;
		
		return toStandardParameters(a, b, c, Math.sqrt(R2));
	}

	/*------------------------------------------------------------------------------
	|
	|	getRayCastedSurfaceElement_raw = retourne le point d'intersection du rayon et d'une surface
	|	spherique en coordonnées ABSOLUES avec normale portée par ce rayon.
	|
	|_____________________________________________________________________________*/
	/**
	 * Retourne le point d'intersection du rayon et d'une surface spherique en coordonnées ABSOLUES <br>
	 * avec normale portée par ce rayon.
	 * @param eye
	 * @param dir
	 * @param C centre de la sphère
	 * @param R rayon de la sphère
	 * @return	{@code IRvMutableSpatialIndexingRecord} with raycasted surface element if it exits
	 */
	public static IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(Point3d eye, Vector3d dir, Point3d C, double R)
	{
		// Returns null when the ray misses the sphere or the sphere lies behind the eye.
		double lambda = getLambda_raw(eye.x, eye.y, eye.z, dir.x, dir.y, dir.z, C.x, C.y, C.z, R);
		if (lambda == Double.POSITIVE_INFINITY) return null;
		double HITx = eye.x + lambda*dir.x;
		double HITy = eye.y + lambda*dir.y;
		double HITz = eye.z + lambda*dir.z;

		// The hit lies at distance R from the center, so dividing by R gives the unit outward
		// normal.
		double Nx = (HITx-C.x)/R;
		double Ny = (HITy-C.y)/R;
		double Nz = (HITz-C.z)/R;
		
		IRvMutableSpatialIndexingRecord rec = new IRvMutableSpatialIndexingRecord.Default();
		// Coordinates are narrowed to float in the returned record.
		rec.set((float)HITx, (float)HITy, (float)HITz, 0);
		rec.setNormalPacked(RvNormalTool.normal2defaultNormalPacked(Nx, Ny, Nz, 10)); // optim : pas besoin de l'allocation de Vector car seule sa direction importe
		return rec;
	}
	
	/*------------------------------------------------------------------------------
	|
	|	getLambda_raw = retourne la distance à l'origine où est situé le point d'intersection
	|	d'un rayon et d'une surface spherique en coordonnées ABSOLUES.
	|
	|_____________________________________________________________________________*/
	public static double getLambda_raw(	double x0, double y0, double z0, 
										double ux, double uy, double uz,
										double xc, double yc, double zc, double R)
	{
		// dir must be unit length: the ray eye + λ·dir meets the sphere where λ² + 2(u·V)λ + (V² -
		// R²) = 0.
		double Vx, Vy, Vz;
		double DELTA, SQRT_DELTA, lambda1, lambda2, lambda;
		
		Vx = x0-xc;
		Vy = y0-yc;
		Vz = z0-zc;
		
		double uV = ux*Vx+uy*Vy+uz*Vz;
		double V2 = Vx*Vx+Vy*Vy+Vz*Vz;
		// Quarter discriminant; negative means the line misses the sphere.
		DELTA = uV*uV-(V2-R*R);
		if (DELTA<0) return Double.POSITIVE_INFINITY;
		SQRT_DELTA = Math.sqrt(DELTA);
		// A negative root lies behind the eye and is replaced by infinity.
		lambda1 = -uV-SQRT_DELTA;
		if (lambda1 < 0) lambda1 = Double.POSITIVE_INFINITY;
		lambda2 = -uV+SQRT_DELTA;
		if (lambda2 < 0) lambda2 = Double.POSITIVE_INFINITY;
		// Nearest non-negative root: eye (0,0,-5), dir (0,0,1), center origin and R = 1 give roots
		// 4 and 6, so 4, hitting (0,0,-1). From inside, the first root is negative and the exit is
		// returned.
		lambda = Math.min(lambda1, lambda2);
		if (lambda == Double.POSITIVE_INFINITY) return Double.POSITIVE_INFINITY;

		return lambda;
	}
	
	/*------------------------------------------------------------------------------
	|
	|	contains_raw
	|
	|_____________________________________________________________________________*/
	public static boolean contains_raw(double cx, double cy, double cz, double r,
										double x, double y, double z)
	{
		// The boundary counts as inside; squared distances avoid a square root.
		double distCarree = RvUtilGeom.distanceCarree(x, y, z, cx, cy, cz);
		if (distCarree <= r*r) return true;
		else return false;
	}

	/*------------------------------------------------------------------------------
	|
	|	intersects_raw
	|
	|_____________________________________________________________________________*/
	public static boolean intersects_raw(RvBoundingBox BB, double cx, double cy, double cz, double r)
	{
		// Only EXCLUDED gives false.
		IntersectState state = contains3_raw(cx, cy, cz, r, BB);
		if ((state == IntersectState.INCLUDED) || (state == IntersectState.PARTIALLY)) return true;
		else return false;
	}

	/*------------------------------------------------------------------------------
	|
	|	contains3_raw
	|
	|_____________________________________________________________________________*/
	public static IntersectState contains3_raw(double cx, double cy, double cz, double r,
			RvBoundingBox BB)
	{
		// An invalid box never intersects.
		if (!RvBoundingBox.isValid(BB)) return IntersectState.EXCLUDED;
		
		double sphereXmin = cx - r;
		double sphereYmin = cy - r;
		double sphereZmin = cz - r;
		
		double sphereXmax = cx + r;
		double sphereYmax = cy + r;
		double sphereZmax = cz + r;

		double xmin = BB.xmin();
		double ymin = BB.ymin();
		double zmin = BB.zmin();
		double xmax = BB.xmax();
		double ymax = BB.ymax();
		double zmax = BB.zmax();

		// Quick reject when the sphere's bounding box and BB do not overlap.
		boolean bPossiblyIntersect = RvBoundingBox.intersects(	sphereXmin, sphereYmin, sphereZmin, sphereXmax, sphereYmax, sphereZmax,
																xmin, ymin, zmin, xmax, ymax, zmax);
		if (!bPossiblyIntersect) return IntersectState.EXCLUDED;
		
		// 8 test sur le bounding box de la sphere
		int nbSphereBoundingCornersInsideBB = 0;
		// All eight corners of the sphere's bounding box inside BB means the sphere lies within
		// BB, reported as PARTIALLY.
		if (RvBoundingBox.insideBox(sphereXmin, sphereYmin, sphereZmin, xmin, ymin, zmin, xmax, ymax, zmax)) nbSphereBoundingCornersInsideBB++;
		if (RvBoundingBox.insideBox(sphereXmax, sphereYmin, sphereZmin, xmin, ymin, zmin, xmax, ymax, zmax)) nbSphereBoundingCornersInsideBB++;
		if (RvBoundingBox.insideBox(sphereXmax, sphereYmax, sphereZmin, xmin, ymin, zmin, xmax, ymax, zmax)) nbSphereBoundingCornersInsideBB++;
		if (RvBoundingBox.insideBox(sphereXmin, sphereYmax, sphereZmin, xmin, ymin, zmin, xmax, ymax, zmax)) nbSphereBoundingCornersInsideBB++;
		
		if (RvBoundingBox.insideBox(sphereXmin, sphereYmin, sphereZmax, xmin, ymin, zmin, xmax, ymax, zmax)) nbSphereBoundingCornersInsideBB++;
		if (RvBoundingBox.insideBox(sphereXmax, sphereYmin, sphereZmax, xmin, ymin, zmin, xmax, ymax, zmax)) nbSphereBoundingCornersInsideBB++;
		if (RvBoundingBox.insideBox(sphereXmax, sphereYmax, sphereZmax, xmin, ymin, zmin, xmax, ymax, zmax)) nbSphereBoundingCornersInsideBB++;
		if (RvBoundingBox.insideBox(sphereXmin, sphereYmax, sphereZmax, xmin, ymin, zmin, xmax, ymax, zmax)) nbSphereBoundingCornersInsideBB++;
		
		if (nbSphereBoundingCornersInsideBB == 8) return IntersectState.PARTIALLY;
		
		// test sur les 8 corners de la BB
		int nbBBCornersInsideSphere = 0;
		// All eight box corners inside the sphere mean the whole box lies inside it, since a
		// sphere is convex, so INCLUDED.
		if (contains_raw(cx, cy, cz, r, xmin, ymin, zmin)) nbBBCornersInsideSphere++;
		if (contains_raw(cx, cy, cz, r, xmax, ymin, zmin)) nbBBCornersInsideSphere++;
		if (contains_raw(cx, cy, cz, r, xmax, ymax, zmin)) nbBBCornersInsideSphere++;
		if (contains_raw(cx, cy, cz, r, xmin, ymax, zmin)) nbBBCornersInsideSphere++;
		if (contains_raw(cx, cy, cz, r, xmin, ymin, zmax)) nbBBCornersInsideSphere++;
		if (contains_raw(cx, cy, cz, r, xmax, ymin, zmax)) nbBBCornersInsideSphere++;
		if (contains_raw(cx, cy, cz, r, xmax, ymax, zmax)) nbBBCornersInsideSphere++;
		if (contains_raw(cx, cy, cz, r, xmin, ymax, zmax)) nbBBCornersInsideSphere++;

		if (nbBBCornersInsideSphere == 8) return IntersectState.INCLUDED;

		// si on est arrivé là c'est qu'il y a intersection entre la sphere et la BB mais
		// que la sphere n'est ni completement incluse dans la BBox ni la BBox completement incluse
		// dans la sphere.
		if ((nbSphereBoundingCornersInsideBB == 0) && (nbBBCornersInsideSphere == 0))
		{
			// calculate Dmin
			double r2 = r*r;
			// With no corner of either inside the other, the squared distance from the center to
			// the box decides. E.g. box [0,1]³, center (1.5, 0.5, 0.5), r = 0.6: only x lies
			// outside, adding 0.25.
			double dmin = 0;

			double C[] = new double[3];
			C[0] = cx;
			C[1] = cy;
			C[2] = cz;
			double Bmin[] = new double[3];
			Bmin[0] = BB.xmin();
			Bmin[1] = BB.ymin();
			Bmin[2] = BB.zmin();
			double Bmax[] = new double[3];
			Bmax[0] = BB.xmax();
			Bmax[1] = BB.ymax();
			Bmax[2] = BB.zmax();
			for (int i=0; i<3; i++)
			{
				if (C[i]<Bmin[i]) dmin += (C[i]-Bmin[i])*(C[i]-Bmin[i]);
				else if (C[i]>Bmax[i]) dmin += (C[i]-Bmax[i])*(C[i]-Bmax[i]);
			}
			// 0.25 ≤ 0.36 in the example, so it returns PARTIALLY; any mixed corner count returns
			// PARTIALLY directly.
			if (dmin<=r2) return IntersectState.PARTIALLY;
			else return IntersectState.EXCLUDED;
		}
		else return IntersectState.PARTIALLY;
	}
}

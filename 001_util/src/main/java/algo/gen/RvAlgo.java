package algo.gen;

import Jama.EigenvalueDecomposition;
import Jama.Matrix;

import algo.detection.RvAlgoCircle;
import algo.detection.RvAlgoDetectionHelperMBR;
import algo.detection.RvAlgoRectangleDetection;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BiPredicate;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvAlgoSettings;

import tuples.Matrices;
import tuples.Points;
import tuples.Vector3;
import tuples.Vectors;

import util.RvMutable;
import util.gen.RvBoundingBox;
import util.gen.RvBoundingBox2D;
import util.gen.RvUtil;
import util.gen.RvUtilStatistics;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;

public class RvAlgo
{
	/**
	 * Solves A·x = b by Gaussian elimination with partial pivoting. A and b are overwritten in
	 * place: rows of A are swapped by reference and reduced, so callers must pass copies if they
	 * need the originals. solution must have length N; it is only written when true is returned.
	 */
	public static boolean lsolve(double[][] A, double[] b, double [] solution)
	{
		/* Résout Ax = b */
		int N = b.length;
		
		/* Triangulation de Gauss */
		for(int p=0; p<N; p++)
		{
			/* Recherche du pivot */
			int max = p;
			for(int i=p+1; i<N; i++)
			{
				if(Math.abs(A[i][p]) > Math.abs(A[max][p]))
					max = i;
			}
	
			// Swap matrice
			double[] temp = A[p];
			A[p] = A[max];
			A[max] = temp;
	
			// Swap vecteur b
			double t = b[p];
			b[p] = b[max];
			b[max] = t;
	
			// A pivot at or below EPSILON after choosing the largest remaining entry means the
			// matrix is singular or near-singular; returning false here avoids dividing by zero
			// during elimination and back substitution.
			if(Math.abs(A[p][p]) <= RvAlgoSettings.EPSILON)
			{
				return false;
			}
			
			/* Gauss */
			for(int i=p+1; i<N; i++)
			{
				double alpha = A[i][p]/A[p][p];
				b[i] -= alpha*b[p];
				// Starting at column p rather than 0 is enough because columns left of p are
				// already zero in every row below the pivot.
				for(int j=p; j<N; j++)
				{
					A[i][j] -= alpha*A[p][j];
				}
			}
		}
	
		
		/* Remontée */
		for(int i=N-1; i>=0; i--)
		{
			double sum = 0.0;
			for(int j=i+1; j<N; j++)
				sum += A[i][j]*solution[j];
			// Back substitution uses solution[j] for j > i, so this loop must run from the last
			// row upward.
			solution[i] = (b[i]-sum)/A[i][i];
		}
	
		
		return true;
	}

	
	
	/*##################################################
	 * 
	 * 			     EIGEN STRUCTURE
	 * 
	 */
	
	/**
	 * Détermination de la structure propre
	 * @param points Listes des points pour lesquels on souhaite déterminer la structure propre
	 * @return La structure propre centrée autour du barycentre de l'ensemble de points
	 */
	public static RvEigenStructure calculateEigenStructure(List<?> points, short [] pointsActifs)
	{
		// Initialisation
		RvEigenStructure structure = new RvEigenStructure();
		
		/* gets barycenter & calculates energy function of samples */
		double [] barycenter = new double[3];
		RvUtilStatistics.getMeanValue(points, pointsActifs, barycenter);
		structure.barycenter = new Points.Point3d(barycenter[0], barycenter[1], barycenter[2]);

		
		/* Gets eigen values */
		Matrix energyMatrix = getOrthogonalRegressionEnergyFunction(points, pointsActifs, barycenter);
		EigenvalueDecomposition e = energyMatrix.eig();
		Matrix D1 = e.getD();
		structure.eigenValues = new double[3];
		for (int i = 0; i < 3; i++)
			structure.eigenValues[i] = D1.get(i, i);
	
	
		/* Gets the indices of the smallest and highest eigen values */
		double valmin = Double.POSITIVE_INFINITY;
		double valmax = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < 3; i++)
		{
			if(structure.eigenValues[i] < valmin)
			{
				valmin = structure.eigenValues[i];
				structure.indSmallestValue = i;
			}
			if(structure.eigenValues[i] > valmax)
			{
				valmax = structure.eigenValues[i];
				structure.indHighestValue = i;
			}
		}
	
	
		/* Calculates the eigenVectors */
		Matrix V = e.getV();
		structure.eigenVectors = new Vectors.Vector3d[3];
		for (int ind = 0; ind < 3; ind++)
		{
			// Column ind of V pairs with eigenValues[ind], so the vectors keep the same order as
			// the values and are not sorted.
			structure.eigenVectors[ind] = new Vectors.Vector3d(V.get(0, ind), V.get(1, ind), V.get(2, ind));
			
			// Normalize
			structure.eigenVectors[ind].normalize();
		}
		
		
		
		/* Eigen system and BoundingBox */
		RvCartesianSystem cartesian = new RvCartesianSystem();
		cartesian.setOrigin(structure.barycenter);
		cartesian.setAxis(structure.eigenVectors[0], structure.eigenVectors[1], false, false);
		
		// The box is filled with the active points expressed in the eigen axes.
		structure.eigenBB = new RvBoundingBox();
		BiPredicate<Object,double[]> visitor = RvUtil.getPointParser(points);
		double [] P = new double[3];
		for(int i=0; i<points.size(); i++)
		{
			if(visitor.test(points.get(i), P) && ((pointsActifs == null) || (pointsActifs[i] == 1)))
				structure.eigenBB.add(cartesian.getLocalX(P), cartesian.getLocalY(P), cartesian.getLocalZ(P));
		}
		
	
		return structure;
	}
	
	@SuppressWarnings("unused")
	public static double getNormalBestFit(List<?> samplePoints, 
			short[] pointsActifs, 
			double [] pointsScores, 
			double[] bestNormal,
			double[] samplePointsAverage)
	{
		
		/* gets barycenter & calculates energy function of samples */
		RvUtilStatistics.getMeanValue(samplePoints, pointsActifs, samplePointsAverage);
		Matrix energyMatrix = getOrthogonalRegressionEnergyFunction(samplePoints, pointsActifs, samplePointsAverage);
		
		/* gets eigen vectors and values */
		EigenvalueDecomposition e = energyMatrix.eig();
		Matrix D1 = e.getD();
		double[] eigenValues = new double[3];
		for (int i = 0; i < 3; i++)
		{
			eigenValues[i] = D1.get(i, i);
		}
	
		/* gets which value has the smallest local error */
		int indSmallestValue = 0;
		double smallestVal = eigenValues[0];
		if (eigenValues[1] < smallestVal)
		{
			smallestVal = eigenValues[1];
			indSmallestValue = 1;
		}
		if (eigenValues[2] < smallestVal)
		{
			smallestVal = eigenValues[2];
			indSmallestValue = 2;
		}
	
		/* calculates the eigenVector associated to the smallest eigenValue */
		Matrix V = e.getV();
		for (int i = 0; i < 3; i++)
		{
			// bestNormal receives the raw column of V; only the local copy n is normalized before
			// computing distances.
			bestNormal[i] = V.get(i, indSmallestValue);
		}

		Vectors.Vector3d n = new Vectors.Vector3d(bestNormal[0], bestNormal[1], bestNormal[2]);
		n.normalize();
	
		/* calculates the averaged distance to the best fitting plane */
		BiPredicate<Object,double[]> visitor = RvUtil.getPointParser(samplePoints);
		if(visitor != null)
		{
			double [] P = new double[3];
			RvMutable.Int ind = new RvMutable.Int(0);
			RvMutable.Int nbPtsActifs = new RvMutable.Int(0);
			RvMutable.Double scoreGlobal = new RvMutable.Double(0);
			
			samplePoints.forEach(record -> 
			{
				boolean bIsActif = true; 
				if(visitor.test(record, P))
				{
					if(pointsActifs != null)
					{
						 bIsActif = (pointsActifs[ind.get()] == 1);
					}
					
					if(bIsActif)
					{
						// Get score of this point 
						double d1 = RvUtilGeom.distanceAuPlan(P[0], P[1], P[2], samplePointsAverage[0], samplePointsAverage[1], samplePointsAverage[2], n.x, n.y, n.z);
						double d2 = d1*d1;
						if(pointsScores != null)
							pointsScores[ind.get()] = d2; // On stocke ds pointsScores le module au carré 
						scoreGlobal.set(scoreGlobal.get()+d2);
						
						// Incrémente le nombre de points actifs
						nbPtsActifs.increment();
					}
				}
				
				// The index advances for every record, including unreadable or inactive ones, so
				// pointsActifs and pointsScores stay aligned with the list positions.
				ind.increment();
			});
			
			if(nbPtsActifs.get() == 0)
				return Double.POSITIVE_INFINITY;
			
			double score = scoreGlobal.get();
			// Example: two active points at distances 1 and 3 give (1 + 9) / 2 = 5.
			score/=nbPtsActifs.get(); // On fait la moyenne, à l'aide du carré
			
			return score;
		}
		else
		{
			return Double.POSITIVE_INFINITY;
		}
	}
	

	/**
	 * Builds the covariance matrix of the active points around samplePointsAverage, so the average
	 * must already be computed. Returns null when the list type has no point parser.
	 */
	private static Matrix getOrthogonalRegressionEnergyFunction(List<?> samplePoints, short[] pointsActifs, double []samplePointsAverage)
	{
		BiPredicate<Object,double[]> visitor = RvUtil.getPointParser(samplePoints);
		if(visitor == null)
			return null;
		
	
		double m[][] = new double[3][3];
	
		double a = samplePointsAverage[0]; // barycenter of the sample points
		double b = samplePointsAverage[1]; // barycenter of the sample points
		double c = samplePointsAverage[2]; // barycenter of the sample points
	
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				m[i][j] = 0.0;

		double [] P = new double[3];
		RvMutable.Int ind = new RvMutable.Int(0);
		RvMutable.Int nbPtsActifs = new RvMutable.Int(0);
		samplePoints.forEach(record -> 
		{
			boolean bIsActif = true; 
			if(visitor.test(record, P))
			{
				if(pointsActifs != null)
				{
					 bIsActif = (pointsActifs[ind.get()] == 1);
				}
				
				if(bIsActif)
				{
					double xi = P[0]; // coordinate of the actual x value
					double yi = P[1]; // coordinate of the actual y value
					double zi = P[2]; // coordinate of the actual z value
	
					// Only the upper triangle is accumulated; the lower triangle is mirrored after
					// the loop.
					m[0][0] += (xi - a) * (xi - a);
					m[0][1] += (xi - a) * (yi - b);
					m[0][2] += (xi - a) * (zi - c);
					m[1][1] += (yi - b) * (yi - b);
					m[1][2] += (yi - b) * (zi - c);
					m[2][2] += (zi - c) * (zi - c);
					
					// Incrémente le nombre de points actifs
					nbPtsActifs.increment();
				}
			}
			
			ind.increment();
		});
	
		m[1][0] = m[0][1];
		m[2][0] = m[0][2];
		m[2][1] = m[1][2];
		
		// Normalisation à l'aide du nombre de points actifs
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				m[i][j] /= (double) nbPtsActifs.get();
	
		return new Matrix(m);
	}
	
	
	public static Matrix toMatrix(@NotNull Matrices.Mat3d mat)
	{
		double m[][] = new double[3][3];
		m[0][0] = mat.m00; m[0][1] = mat.m01; m[0][2] = mat.m02;
		m[1][0] = mat.m10; m[1][1] = mat.m11; m[1][2] = mat.m12;
		m[2][0] = mat.m20; m[2][1] = mat.m21; m[2][2] = mat.m22;
			
		return new Matrix(m);
	}
	
	public static Matrix toMatrix(@NotNull Matrices.Mat3f mat)
	{
		double m[][] = new double[3][3];
		m[0][0] = mat.m00; m[0][1] = mat.m01; m[0][2] = mat.m02;
		m[1][0] = mat.m10; m[1][1] = mat.m11; m[1][2] = mat.m12;
		m[2][0] = mat.m20; m[2][1] = mat.m21; m[2][2] = mat.m22;
			
		return new Matrix(m);
	}

	
	
	
	/*##################################################
	 * 
	 * 			      UNIT TESTS
	 * 
	 */
	
	@SuppressWarnings("unused")
	private static void unitTestNormalPlanarFitting(int lengthX, int lengthY, double precision)
	{		
		/*##################################################
		 * 
		 * 			   INITIALISATIONS
		 * 		
		 */
		Rvlog.logger.debug("=======================================================================================");
		Rvlog.logger.debug("unitTestNormalPlanarFitting");
		Rvlog.logger.debug("=======================================================================================");
		
		
		/* Samples points (almost planar) */
		ArrayList<Points.Point3d> samplePoints = new ArrayList<>();	
		for(int i=0; i<lengthX; i++)
		{
			for(int j=0; j<lengthY; j++)
			{
			Points.Point3d P = new Points.Point3d(i, j, (float)(Math.random()-0.5)*(float)(precision));
				samplePoints.add(P);
			}
		}


		
		/*##################################################
		 * 
		 * 			   MAIN TREATMENT
		 * 		
		 */
		short [] pointsActifs = new short[samplePoints.size()];
		for(int i=0; i < pointsActifs.length; i++)
			pointsActifs[i] = 1;
		
		double [] pointsScores = new double[samplePoints.size()];
		double[] bestNormal = new double[3];
		double[] barycenter = new double[3];
		double score = getNormalBestFit(samplePoints, pointsActifs, pointsScores, bestNormal, barycenter);
		Vectors.Vector3d n = new Vectors.Vector3d(bestNormal[0], bestNormal[1], bestNormal[2]);
		
		
		
		/*##################################################
		 * 
		 * 			   END PRINTS
		 * 		
		 */
		Rvlog.logger.debug("n = " + n);
		Rvlog.logger.debug("score = " + score);
	}
	
	
	
	@SuppressWarnings("unused")
	private static void unitTestConeInnerMatrixSearch()
	{
		/*##################################################
		 * 
		 * 			   INITIALISATIONS
		 * 		
		 */
		final double scalThreshold = .001;
		
		
		//Modèle paramétrique
		long seed = 0;
		Random generator = new Random (seed);
		
		//création d'un cercle discrétisé à rayon=1 
		List<Points.Point2f> unitCircle2D = RvAlgoCircle.circle_default;
		
		
		/*##################################################
		 * 
		 * 			   MAIN TREATMENT
		 * 		
		 */
		int nbIter = 1000000;
		Rvlog.logger.debug("Starting (nbIter = " + nbIter + ")");
		for (int iter = 0; iter < nbIter; iter++)
		{
			List<Points.Point3d> points = new ArrayList<>();
			
			/* Create normal */
			double nx = -1+2*generator.nextDouble();
			double ny = -1+2*generator.nextDouble();
			double nz = -1+2*generator.nextDouble();
			Vectors.Vector3d normal = new Vectors.Vector3d(nx, ny, nz);
			normal.normalize();
			
			/* Get Local to world matrix */
			RvCartesianSystem cartesian = new RvCartesianSystem();
			cartesian.setVerticalAxis(normal, false);
			Matrices.Mat4d mtxLocalToWorld = cartesian.getTransformInnerToParent();
			
			/* Create cone */
			double Rtop = generator.nextDouble();
			double Rbot = generator.nextDouble();
			double height = generator.nextDouble();
			for(Points.Point2f P2d : unitCircle2D)
			{
				Points.Point3d P = new Points.Point3d(Rtop * P2d.xd(), Rtop * P2d.yd(), height/2);
				mtxLocalToWorld.transform(P);
				points.add(P);
			}
			for(Points.Point2f P2d : unitCircle2D)
			{
				Points.Point3d P = new Points.Point3d(Rbot * P2d.xd(), Rbot * P2d.yd(), -height/2);
				mtxLocalToWorld.transform(P);
				points.add(P);
			}
			
			
			/* Energy function */
			RvEigenStructure eigenStruct = calculateEigenStructure(points, null);
			
			/* Do each column has a part of the inner matrix ? */
			boolean bFoundInnerMatrix = false;
			{
				int i = 0;
				do
				{
					Vectors.Vector3d presumedNormal = eigenStruct.eigenVectors[i];
					
					double scal = RvUtilGeom.produitScalaire(presumedNormal, normal);
					if(Math.abs(scal) > 1-scalThreshold)
					{
						bFoundInnerMatrix = true;
						break; // On peut sortir de la boucle
					}
					
					// On incrémente
					i++; 
				}
				while( (i<3) && !bFoundInnerMatrix);
			}
			
			if(!bFoundInnerMatrix)
			{
				Rvlog.logger.error("Iteration n°" + (iter+1) + ": We didn't find the inner matrix");
			}
			
		}
		Rvlog.logger.debug("Done");
		
	}

	
	
	@SuppressWarnings("unused")
	public static RvCartesianSystem getInnerCentricSystem(List<?> points)
	{
		return getInnerCentricSystem(points, null);
	}
	

	/**
	 * Builds a frame centered on the points. Without remarkableAxis, the barycenter and the first
	 * two eigenvectors give the frame. With it, Z follows that axis, the points are projected onto
	 * its plane, and X and Y come from the minimum bounding rectangle of the projection. The
	 * origin height is the middle of the projected z range. Returns null for a null or empty list,
	 * an unparsable list, or two coincident first points in the three-point case.
	 */
	public static RvCartesianSystem getInnerCentricSystem(List<?> points, @Nullable Vector3 remarkableAxis)
	{
		if( RvUtil.isNullOrEmpty(points) )
			return null;
		
		/* Initialisation du repère */
		RvCartesianSystem cartesian = new RvCartesianSystem();
		
		if(remarkableAxis != null)
		{
			BiPredicate<Object,double[]> visitor = RvUtil.getPointParser(points);
			if(visitor == null)
				return null;
			
			RvCartesianSystem remarquableCart = new RvCartesianSystem();
			remarquableCart.setVerticalAxis(remarkableAxis, true);
			
			/* Projection des points sur le repère idéal (ie remarquable) - on s'intéresse donc ici aux points qui composent la couronne - */
			List<Points.Point2d> pointsProj = new ArrayList<>();
			double [] P = new double[3];
			double zmin = Double.POSITIVE_INFINITY;
			double zmax = Double.NEGATIVE_INFINITY;
			RvBoundingBox2D bbProj = new RvBoundingBox2D();
			for(int i=0; i<points.size(); i++)
			{
				if(visitor.test(points.get(i), P))
				{
					Points.Point2d p = new Points.Point2d(remarquableCart.getLocalX(P), remarquableCart.getLocalY(P));
					pointsProj.add(p);
					
					// Actualise Zmin et Zmax
					double z = remarquableCart.getLocalZ(P);
					if(z < zmin)
						zmin = z;
					if(z > zmax)
						zmax = z;
					
					// Actualise la bounding box projetée
					bbProj.add(p.x, p.y);
				}
			}
			
			/* Cas où l'on a seulement 3 points */
			if(points.size() == 3)
			{
				/* L'axe X est définit par les deux premiers points */
				/* Le centre est approximé par le centre de la bounding box projetée */
				cartesian.setOrigin(remarquableCart.localToGlobal(bbProj.center().x, bbProj.center().y, 0.5*(zmin+zmax)));
				Vectors.Vector3d axisXLocal = RvUtilGeom.vecteurUnitaire(pointsProj.get(0).x, pointsProj.get(0).y, 0, pointsProj.get(1).x, pointsProj.get(1).y, 0);
				if(axisXLocal == null)
					return null;
				// L'axe X est calculé dans le repère remarquable, on le ramène dans le repère global
				Vectors.Vector3d axisX = remarquableCart.localToGlobal_Vector(axisXLocal.x, axisXLocal.y, 0);
				Vectors.Vector3d axisY = RvUtilGeom.produitVectoriel(remarquableCart.axisZ_double(), axisX);
				cartesian.setAxis(axisX, axisY, true, true);
				return cartesian;
			}
			
			/* Récupération de l'axe X et Y à partir de la minimumBoundingBox */
			RvAlgoDetectionHelperMBR resultMBR = null;
			// The infinities remain only when no point was parsed, so the rectangle search is
			// skipped on an empty projection.
			if( (zmin != Double.POSITIVE_INFINITY) && (zmax != Double.NEGATIVE_INFINITY) )
			{
				resultMBR = RvAlgoRectangleDetection.doDetectionMinimumBoundingRectangle(pointsProj, false, 0, 0, 0, true);
			}
			if( (resultMBR == null)
					|| RvUtil.isSomethingWrongWith(resultMBR.resultRectangleAxisU) || (resultMBR.resultRectangleAxisU.length() == 0)
					|| RvUtil.isSomethingWrongWith(resultMBR.resultRectangleAxisV) || (resultMBR.resultRectangleAxisV.length() == 0) )
			{
				/* Problème au niveau de la projection des points */

				/* Swap de la méthode et utilisation quand même de la méthode eigen */ 
				cartesian = RvAlgo.getInnerCentricSystem(points, null);
				return cartesian;
			}

			
			/* Set translation (Centre de la MBR) */
			cartesian.setOrigin(remarquableCart.localToGlobal(resultMBR.resultRectangleCenter.x, resultMBR.resultRectangleCenter.y, 0.5*(zmin+zmax)));
			
			/* Définit les axes X et Y */
			Vectors.Vector3d axisX = remarquableCart.localToGlobal_Vector(resultMBR.resultRectangleAxisU.x, resultMBR.resultRectangleAxisU.y, 0);
			Vectors.Vector3d axisY = remarquableCart.localToGlobal_Vector(resultMBR.resultRectangleAxisV.x, resultMBR.resultRectangleAxisV.y, 0);
			cartesian.setAxis(axisX, axisY, true, true);
		}
		else
		{
			/* Approximation des axes X, Y & Z, ainsi que du centre 3D à l'aide de la structure propre */
			RvEigenStructure eigenStruct = RvAlgo.calculateEigenStructure(points, null);
			cartesian.setOrigin(eigenStruct.barycenter);
			cartesian.setAxis(eigenStruct.eigenVectors[0], eigenStruct.eigenVectors[1], true, true);
		}
	
		return cartesian;
	}
	
}

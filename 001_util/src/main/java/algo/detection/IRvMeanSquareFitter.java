/*
 * Shared machinery for least-squares fitting of a parametric model to 3D points. Implementations
 * supply each point's signed distance to the model, its partial derivatives per parameter and a
 * per-point distance-to-center value; the default methods build squared distances, the gradient
 * and a Gauss-Newton Hessian from these. methodeLevenbergMarquardt starts from the parameters
 * already stored by the implementation, refines them and stores them back. It then calls
 * calculateMeanSquareFitResults, which fills the score, point and outlier counts, distance
 * histogram, residual deviation, Hessian and uncertainties through the setters. A short[] mask,
 * where only the value 1 marks a point active and null means all points, filters every per-point
 * loop and is indexed in step with the point list.
 */
package algo.detection;

import static java.lang.Math.sqrt;

import Jama.Matrix;

import java.util.List;

import rv3D.NotNull;

import settings.RvAlgoSettings;

import util.gen.RvHistogram;
import util.gen.RvUtil;
import util.gen.RvUtilStatistics;
import util.indexation.IRvSpatialIndexingRecord;

public interface IRvMeanSquareFitter {

	/**
	 * Partial derivative of the signed distance with respect to parameter i. D is the
	 * distanceToCenter value for the same point, computed once by every caller here and passed to
	 * each parameter's call.
	 */
	abstract public double deriveePartielleFast(int i, double x, double y, double z, double[] parametres, double[] supportParams, double D);

	abstract public double distanceSigneeFast(double x, double y, double z, double[] parametres, double[] supportParams, double D);

	abstract public double distanceToCenter(double x, double y, double z, double[] parametres, double[] supportParams);

	/**
	 * With fewer points than this in the list (the list size, not the active count), the solver,
	 * the score method and calculateFandGandH return positive infinity without evaluating
	 * anything.
	 */
	abstract public int nbPointsMinRequired();

	abstract public double[] getParameters();

	abstract public double getSumMeanSquare();

	/**
	 * Mean squared distance over active points, as set by the calculateMeanSquareFitResults
	 * overloads.
	 */
	abstract public double getScore();

	default public double getRMS() {
		// Square root of the mean squared distance; a score of 0.0004 gives 0.02.
		return sqrt(getScore());
	}

	default public double getOutlierRatio() {
		int nbPoints = getNbPoints();
		// With no points counted, the ratio is reported as positive infinity.
		if (nbPoints == 0)
			return Double.POSITIVE_INFINITY;

		return (double) getNbOutliers() / nbPoints;
	}

	default public double getMeanDistance() {
		// Positive infinity when no histogram has been set.
		return getDistanceHistogram() != null ? getDistanceHistogram().getMeanVal() : Double.POSITIVE_INFINITY;
	}

	abstract public int getNbPoints();

	abstract public int getNbOutliers();

	abstract public RvHistogram getDistanceHistogram();

	/**
	 * Hook for values derived from the parameters and passed to every per-point call. The default
	 * has none, so per-point methods receive null unless this is overridden. The solver recomputes
	 * it each time it changes the parameters.
	 */
	default public double[] calculateSupportParameters(double[] parameters) {
		return null;
	}

	abstract public void setParameters(double[] parameters);

	abstract public void setSumMeanSquare(double sumMeanSquare);

	abstract public void setResidualStandardDeviation(double residualStandardDeviation);

	abstract public void setUncertainties(double[] uncertainties);

	abstract public void setHessian(double[][] hessian);

	abstract public void setScore(double score);

	abstract public void setNbPoints(int nb);

	abstract public void setNbOutliers(int nb);

	abstract public void setDistanceHistogram(RvHistogram histo);

	/**
	 * A fit is valid only if it counted at least one point and neither the sum nor the score is
	 * NaN; infinite values pass.
	 */
	default public boolean isValid() {
		if (getNbPoints() == 0)
			return false;

		if (Double.isNaN(getSumMeanSquare()))
			return false;

		if (Double.isNaN(getScore()))
			return false;

		return true;
	}

	/**
	 * Fit arbitraire d'un ensemble de points, calculer les pointsScores
	 * Attention: le fitter doit d\E9j\E0 avoir ses parametres initialises pour que calculateFitResults fonctionne
	 */
	default public void calculateMeanSquareFitResults(List<IRvSpatialIndexingRecord> points, short[] pointsActifs) {
		// Null or empty input returns before any setter is called.
		if (RvUtil.isNullOrEmpty(points))
			return;

		double[] parameters = getParameters();

		double[] supportParams = calculateSupportParameters(parameters);

		int searchDim = parameters.length;
		// calculateSumMeanSquares fills this with each active point's squared distance and -1 for
		// masked points.
		double[] pointsScores = new double[points.size()];

		setSumMeanSquare(calculateSumMeanSquares(points, pointsActifs, pointsScores, parameters, supportParams));
		int nbPointsActifs = 0;

		int nbOutliers = 0;

		int histoSize = 100;
		RvHistogram histogram = new RvHistogram(histoSize, distanceHistoStep, 0.);
		for (int i = 0; i < points.size(); i++) {
			if ((pointsActifs == null) || (pointsActifs[i] == 1)) {
				nbPointsActifs++;
				// Outliers are judged on squared distance, so a threshold of 0.0001 flags points
				// farther than 0.01.
				if (pointsScores[i] > RvAlgoSettings.acceptableFitScore)
					nbOutliers++;
				// The histogram holds absolute distances, the square roots of the scores.
				histogram.addRecord(sqrt(pointsScores[i]));
			}
		}
		// A sum of 0.5 over 50 active points gives a score of 0.01.
		setScore(getSumMeanSquare() / nbPointsActifs);
		setNbPoints(nbPointsActifs);
		setNbOutliers(nbOutliers);
		setDistanceHistogram(histogram);
		// The stored Hessian is the full sum of 2·J·Jᵀ, not the halved form the solver uses.
		double[][] hessienneAssociee = hessienneComplete(points, pointsActifs, parameters, supportParams);
		
		double ecartTypeResidus = RvUtilStatistics.getStandardDeviation(pointsScores, pointsActifs);
		setResidualStandardDeviation(ecartTypeResidus);
		setHessian(hessienneAssociee);

		double[] incertitudes = null;

		Matrix H = new Matrix(hessienneAssociee);
		Matrix Hinvert = null;
		try {
			// Each uncertainty is the residual standard deviation times the square root of the
			// matching diagonal entry of the inverse Hessian. A singular Hessian makes inverse
			// throw, and setUncertainties is then not called.
			Hinvert = H.inverse();
			incertitudes = new double[searchDim];
			for (int i = 0; i < searchDim; i++)
				incertitudes[i] = ecartTypeResidus * sqrt(Hinvert.get(i, i));
			setUncertainties(incertitudes);

		} catch (Exception e) {

		}
	}

	/**
	 * Adds one point to a running score list and Hessian, so results can be built point by point
	 * and passed to the list overload below. hessienne must be a parameters.length square and is
	 * modified in place.
	 */
	default public void addToFitResults(@NotNull IRvSpatialIndexingRecord P, @NotNull double[] parameters, @NotNull double[] supportParams,
			@NotNull List<Double> pointScores, @NotNull double[][] hessienne) {
		pointScores.add(getSquareDistance(P, parameters, supportParams));

		// Il faut egalement actualiser la matrice Hessienne
		double[][] tmp = hessienne(P.getX(), P.getY(), P.getZ(), parameters, supportParams);
		for (int i = 0; i < parameters.length; i++) {
			for (int j = 0; j < parameters.length; j++) {
				hessienne[i][j] += tmp[i][j];
			}
		}
	}

	/**
	 * Calcul des resultats de fit a partir d'une liste de pointScores.
	 */
	default public void calculateMeanSquareFitResults(List<Double> pointScores, short[] pointsActifs, double[][] hessienne) {
		// A null or empty list returns without touching results; otherwise the boxed scores are
		// copied and handed to the array overload.
		if (RvUtil.isNullOrEmpty(pointScores))
			return;

		double[] pointScoresArray = new double[pointScores.size()];
		for (int i = 0; i < pointScores.size(); i++)
			pointScoresArray[i] = pointScores.get(i);

		calculateMeanSquareFitResults(pointScoresArray, pointsActifs, hessienne);
	}

	/**
	 * Calcul des resultats de fit a partir d'un tableau de pointScores,
	 * sans utiliser les X,Y,Z des points mais simplement leurs distances au model.
	 */
	default public void calculateMeanSquareFitResults(double[] pointScores, short[] pointsActifs, double[][] hessienne) {
		// The scores must already be squared distances. The Hessian is taken as given: it is
		// stored and inverted without being recomputed from points.
		if (pointScores == null)
			return;

		double[] parameters = getParameters();

		int searchDim = parameters.length;

		setSumMeanSquare(calculateSumMeanSquares(pointScores, pointsActifs));
		int nbPointsActifs = 0;

		int nbOutliers = 0;

		int histoSize = 100;
		RvHistogram histogram = new RvHistogram(histoSize, distanceHistoStep, 0.);
		// Only active scores are counted, compared against the outlier threshold, and put into
		// the histogram, matching the filtered sum.
		for (int i = 0; i < pointScores.length; i++) {
			if ((pointsActifs != null) && (pointsActifs[i] != 1))
				continue;
			double d2 = pointScores[i];
			nbPointsActifs++;
			if (d2 > RvAlgoSettings.acceptableFitScore)
				nbOutliers++;
			histogram.addRecord(sqrt(d2));
		}

		setScore(getSumMeanSquare() / nbPointsActifs);
		setNbPoints(nbPointsActifs);
		setNbOutliers(nbOutliers);
		setDistanceHistogram(histogram);

		double ecartTypeResidus = RvUtilStatistics.getStandardDeviation(pointScores, pointsActifs);
		setResidualStandardDeviation(ecartTypeResidus);
		setHessian(hessienne);

		double[] incertitudes = null;

		Matrix H = new Matrix(hessienne);
		Matrix Hinvert = null;
		try {
			Hinvert = H.inverse();
			incertitudes = new double[searchDim];
			for (int i = 0; i < searchDim; i++)
				incertitudes[i] = ecartTypeResidus * sqrt(Hinvert.get(i, i));
			setUncertainties(incertitudes);

		} catch (Exception e) {

		}
	}

	/**
	 * Gauss-Newton estimate of one point's contribution to the Hessian of its squared distance.
	 * Entry (i,j) is 2·∂d/∂p_i·∂d/∂p_j, and second derivatives are dropped. Only the upper
	 * triangle is computed and then mirrored, so derivatives (1, 3) give [[2, 6], [6, 18]].
	 */
	default public double[][] hessienne(double x, double y, double z, double[] parameters, double[] supportParams) {
		int searchDim = parameters.length;
		double[][] H = new double[searchDim][searchDim];

		double[] deriveesPartielles = new double[searchDim];
		double D1 = distanceToCenter(x, y, z, parameters, supportParams);
		for (int i = 0; i < searchDim; i++)
			deriveesPartielles[i] = deriveePartielleFast(i, x, y, z, parameters, supportParams, D1);
		for (int i = 0; i < searchDim; i++) {
			for (int j = i; j < searchDim; j++) {
				H[i][j] = 2 * deriveesPartielles[i] * deriveesPartielles[j];
				H[j][i] = H[i][j];
			}
		}

		return H;
	}

	/**
	 * Sums the per-point matrices over active points; ctr keeps each point's index into the mask.
	 */
	default public double[][] hessienneComplete(List<IRvSpatialIndexingRecord> points, short[] pointsActifs, double[] parameters, double[] supportParams) {
		int searchDim = parameters.length;
		double[][] hessienne = new double[searchDim][searchDim];

		for (int i = 0; i < searchDim; i++)
			for (int j = 0; j < searchDim; j++)
				hessienne[i][j] = 0;

		int ctr = 0;
		for (IRvSpatialIndexingRecord P : points) {
			if ((pointsActifs == null) || (pointsActifs[ctr] == 1)) {
				double[][] tmp = hessienne(P.getX(), P.getY(), P.getZ(), parameters, supportParams);
				for (int i = 0; i < searchDim; i++) {
					for (int j = 0; j < searchDim; j++) {
						hessienne[i][j] += tmp[i][j];
					}
				}
			}

			ctr++;
		}

		return hessienne;
	}

	/**
	 * Chain rule for one point's squared distance: 2·d·∂d/∂p_i. For example, d = 0.1 and ∂d/∂p_i =
	 * 2 give 0.4.
	 */
	default public double gradiantFast(int i, double x, double y, double z, double[] parameters, double[] supportParams, double D) {
		double val = deriveePartielleFast(i, x, y, z, parameters, supportParams, D);
		val *= 2 * distanceSigneeFast(x, y, z, parameters, supportParams, D);
		return val;
	}

	/**
	 * Gradient of the total squared distance F, summed over active points. D1 is computed once per
	 * point and shared by every parameter component.
	 */
	default public double[] gradiantComplet(List<IRvSpatialIndexingRecord> points, short[] pointsActifs, double[] parameters, double[] supportParams) {
		int searchDim = parameters.length;
		double[] gradiant = new double[searchDim];

		for (int i = 0; i < searchDim; i++)
			gradiant[i] = 0;

		int ctr = 0;
		for (IRvSpatialIndexingRecord P : points) {
			if ((pointsActifs == null) || (pointsActifs[ctr] == 1)) {
				double x = P.getX();
				double y = P.getY();
				double z = P.getZ();
				double D1 = distanceToCenter(x, y, z, parameters, supportParams);

				for (int i = 0; i < searchDim; i++) {
					gradiant[i] += gradiantFast(i, x, y, z, parameters, supportParams, D1);
				}
			}

			ctr++;
		}

		return gradiant;
	}

	/**
	 * Returns F, the sum of squared signed distances of active points. When pointsScores is
	 * non-null, each slot gets its point's squared distance, or -1 for a masked point, so the
	 * array must be at least as long as the list.
	 */
	default public double calculateSumMeanSquares(List<IRvSpatialIndexingRecord> points, short[] pointsActifs, double[] pointsScores, double[] parameters, double[] supportParams) {

		if (RvUtil.isNullOrEmpty(points))
			return 0.;

		double somme = 0.;
		int ctr = 0;
		for (IRvSpatialIndexingRecord P : points) {
			if ((pointsActifs != null) && (pointsActifs[ctr] != 1)) {
				if (pointsScores != null)
					pointsScores[ctr] = -1;

				ctr++;
				continue;
			}

			double d2 = getSquareDistance(P, parameters, supportParams);
			if (pointsScores != null)
				pointsScores[ctr] = d2;
			somme += d2;
			ctr++;
		}

		return somme;
	}

	/**
	 * Same sum from precomputed squared distances, skipping masked entries; null gives 0.
	 */
	default public double calculateSumMeanSquares(double[] pointScores, short[] pointsActifs) {

		if (pointScores == null)
			return 0.;

		double somme = 0.;
		int ctr = 0;
		for (double d2 : pointScores) {
			if ((pointsActifs == null) || (pointsActifs[ctr] == 1)) {
				somme += d2;
			}
			ctr++;
		}

		return somme;
	}

	// Carre de la distance signee du point au modele
	default public double getSquareDistance(@NotNull IRvSpatialIndexingRecord P, double[] parameters, double[] supportParams) {
		// Squaring drops the sign, so points on either side of the model weigh the same.
		double x = P.getX();
		double y = P.getY();
		double z = P.getZ();

		double D = distanceToCenter(x, y, z, parameters, supportParams);
		double dist = distanceSigneeFast(x, y, z, parameters, supportParams, D);
		return dist * dist;
	}

	default public double methodeLevenbergMarquardt(List<IRvSpatialIndexingRecord> points, short[] pointsActifs, double[] pointsScores) {
		// Null or too few points returns positive infinity and leaves the parameters and results
		// untouched.
		if ((points == null) || (points.size() < nbPointsMinRequired()))
			return Double.POSITIVE_INFINITY;

		double[] parametresInitiaux = getParameters();

		int searchDim = parametresInitiaux.length;

		/*
		 * Variante LevenbergMarquardt
		 */
		double dLambda = dLambdaInitial;
		double dLambdaMin = Double.MIN_VALUE;
		double dLambdaMax = Double.MAX_VALUE;

		// Works on a copy, so the stored parameters change only through setParameters at the end.
		double[] parametres = new double[searchDim];
		for (int i = 0; i < searchDim; i++)
			parametres[i] = parametresInitiaux[i];

		// Pour preparer la boucle de resolution
		double[] supportParams = calculateSupportParameters(parametres);

		double deltas[] = new double[searchDim];
		int iter = 0;
		double tryParam[] = new double[searchDim];
		double[] trySupportParams = new double[searchDim];

		boolean bStop = false;
		// F is the cost of the current accepted parameters. Every evaluation, rejected trials
		// included, overwrites pointsScores.
		double F = calculateSumMeanSquares(points, pointsActifs, pointsScores, parametres, supportParams);
		double[] g = new double[searchDim];
		double[][] H = new double[searchDim][searchDim];

		double[][] Hbarre = new double[searchDim][searchDim];
		double[] solution = new double[searchDim];

		boolean bStateMoved = true;

		while (!bStop) {
			// g and H are recomputed only after an accepted step. After a rejection, the same
			// matrices are reused with stronger damping.
			if (bStateMoved) {
				calculateFandGandH(points, pointsActifs, pointsScores, parametres, supportParams, g, H);
				for (int i = 0; i < searchDim; i++)
					for (int j = 0; j < searchDim; j++)
						Hbarre[i][j] = H[i][j];
			}

			for (int i = 0; i < searchDim; i++) {
				// Marquardt damping scales the diagonal instead of adding to it: with lambda
				// 0.001, a diagonal entry of 4 becomes 4.004. Off-diagonal entries keep the values
				// copied from H.
				Hbarre[i][i] = H[i][i] * (1. + dLambda);
			}

			// Resolution du sytsteme
			boolean bOk = true;
			// Solves (JᵀJ with damped diagonal)·delta = −Jᵀr, because calculateFandGandH halves
			// both the gradient (with a sign flip) and the Hessian. The solution is therefore the
			// step to add directly to the parameters.
			Matrix M = new Matrix(Hbarre);
			Matrix Mg = new Matrix(searchDim, 1);
			for (int i = 0; i < searchDim; i++) {
				Mg.set(i, 0, g[i]);
			}

			Matrix Msol = null;
			try {
				Msol = M.solve(Mg);
				for (int i = 0; i < searchDim; i++) {
					solution[i] = Msol.get(i, 0);
				}
			} catch (Exception e) {
				// A singular system makes solve throw; the pass then counts as a failed step and
				// damping grows.
				bOk = false;
			}

			if (bOk) {

				for (int i = 0; i < searchDim; i++) {
					deltas[i] = solution[i];
				}

				for (int i = 0; i < searchDim; i++) {
					tryParam[i] = parametres[i] + deltas[i];
				}

				trySupportParams = calculateSupportParameters(tryParam);
				double newF = calculateSumMeanSquares(points, pointsActifs, pointsScores, tryParam, trySupportParams);

				// A step that does not lower F is rejected and damping grows tenfold, leaning
				// toward gradient descent; an accepted step shrinks it tenfold. From 0.001, one
				// rejection gives 0.01 and one acceptance gives 0.0001.
				if (newF >= F) {
					dLambda *= 10.;
					bStateMoved = false;
				} else {
					dLambda /= 10.;
					bStateMoved = true;
					// Mise \E0 jour sans ambigu\EFt\E9 du mod\E8le
					for (int i = 0; i < searchDim; i++)
						parametres[i] = tryParam[i];

					supportParams = calculateSupportParameters(parametres);
				}

				// Condition d'arret

				if ((dLambda <= dLambdaMin) || (dLambda >= dLambdaMax))
					bStop = true;

				// Relative-change stop: F = 100 and newF = 99.95 give 0.0005, below 0.001, so the
				// loop ends. The same test also applies to a rejected trial's newF.
				if (Math.abs(newF - F) / newF < thresholdDeltaF)
					bStop = true;

				// iter is checked before it is incremented, so at most 22 passes run.
				if (iter > ITER_MAX)
					bStop = true;

				if (bStateMoved) {
					// F changes only after an accepted step, so each later trial is compared with
					// the best cost so far.
					F = newF;
				}
			} else {
				dLambda *= 10.;
				bStateMoved = false;

				if ((dLambda >= dLambdaMax) || (iter > ITER_MAX))
					bStop = true;
			}

			iter++;
		}

		// Results are recomputed from the final parameters with a fresh score array. The returned
		// value is therefore the mean squared distance, not F.
		setParameters(parametres);

		calculateMeanSquareFitResults(points, pointsActifs);
		return getScore();
	}

	/*
	 * Score moyen (F / nombre de points actifs) pour les parametres donnes ;
	 * remplit H au passage
	 */
	default public double getFitScoreMeanSquare(List<IRvSpatialIndexingRecord> points, short[] pointsActifs, double[] pointsScores, double[] parametres, double[][] H) {
		// Evaluates the given parameters without storing them. It fills H and pointsScores through
		// calculateFandGandH, then divides F by the number of mask entries equal to 1, or by the
		// list size when there is no mask.
		if ((points == null) || (points.size() < nbPointsMinRequired()))
			return Double.POSITIVE_INFINITY;

		int searchDim = parametres.length;

		double[] supportParams = calculateSupportParameters(parametres);

		double[] G = new double[searchDim];
		double F = calculateFandGandH(points, pointsActifs, pointsScores, parametres, supportParams, G, H);
		int nbPointsActifs = 0;

		if (pointsActifs != null) {
			for (int i = 0; i < pointsActifs.length; i++) {
				if (pointsActifs[i] == 1)
					nbPointsActifs++;
			}
		} else
			nbPointsActifs = points.size();

		double score = F / nbPointsActifs;
		return score;
	}

	/**
	 * Returns F and writes the halved quantities the solver uses into the caller's arrays: G =
	 * −Jᵀr and H = JᵀJ. Both must be sized to parametres.length.
	 */
	default public double calculateFandGandH(List<IRvSpatialIndexingRecord> points, short[] pointsActifs, double[] pointsScores, double[] parametres, double[] supportParams,
			double[] G, double[][] H) {

		if ((points == null) || (points.size() < nbPointsMinRequired()))
			return Double.POSITIVE_INFINITY;

		int searchDim = parametres.length;

		// F
		double F = calculateSumMeanSquares(points, pointsActifs, pointsScores, parametres, supportParams);
		// Calcul du gradient
		double[] g = gradiantComplet(points, pointsActifs, parametres, supportParams);
		for (int i = 0; i < searchDim; i++)
			G[i] = -0.5 * g[i];
		// Calcul de la hessienne
		double[][] Hcalc = hessienneComplete(points, pointsActifs, parametres, supportParams);
		for (int i = 0; i < searchDim; i++)
			for (int j = 0; j < searchDim; j++)
				Hcalc[i][j] *= 0.5;

		for (int i = 0; i < searchDim; i++)
			for (int j = 0; j < searchDim; j++)
				H[i][j] = Hcalc[i][j];

		return F;
	}

	// Configuration
	static final double dLambdaInitial = 0.001;
	/**
	 * Relative change in F below which the solver stops.
	 */
	static final double thresholdDeltaF = 0.001;
	static final double lambdaScaleFactor = 10;
	/**
	 * Pass limit for the solver, counted from zero.
	 */
	static final int ITER_MAX = 20;
	/**
	 * Step passed to every distance histogram built by the result methods.
	 */
	static final double distanceHistoStep = 0.001;
	static final double distanceHistoRangeInMeters = 0.1;

}

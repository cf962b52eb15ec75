/*
 * Computes means and population standard deviations over double arrays, lists of point-like
 * objects and lists of normals. An optional short array of flags selects which entries take part:
 * an entry counts only when its flag equals 1, and a null array means every entry counts. The
 * point mean reads coordinates through the parser from RvUtil.getPointParser and fills an array
 * supplied by the caller, which the Point3d overloads wrap.
 */
package util.gen;

import java.util.List;

import tuples.Points;
import tuples.Vectors;

import util.logging.Rvlog;

/**
 * From collections or arrays...
 */
public class RvUtilStatistics
{
	/**
	 * Averages the entries whose flag is 1, or all entries when activeValues is null; activeValues
	 * must be at least as long as values. With no active entries the division is 0/0, and the
	 * result is NaN.
	 */
	private static double getMeanValue(double[] values, short[] activeValues)
	{
		double meanValue = 0;
		int nbActives = 0;
		// reperage des donnees actives et autres
		if (activeValues == null)
			for (int i = 0; i < values.length; i++)
			{
				meanValue += values[i];
				nbActives++;
			}
		else
			for (int i = 0; i < values.length; i++)
				if (activeValues[i] == 1)
				{
					meanValue += values[i];
					nbActives++;
				}
		// moyenne
		meanValue /= nbActives;
		return meanValue;
	}

	public static Vectors.Vector3d getMeanNormal(List<Vectors.Vector3d> sampleNormals)
	{
		if (RvUtil.isNullOrEmpty(sampleNormals))
			return null;
		final var meanNormal = new Vectors.Vector3d();
		for (final var n : sampleNormals)
		{
			meanNormal.x += n.x;
			meanNormal.y += n.y;
			meanNormal.z += n.z;
		}
		// The sum is normalised rather than divided by the count: normals (1,0,0) and (0,1,0) give
		// about (0.707, 0.707, 0).
		meanNormal.normalize();
		return meanNormal;
	}

	/**
	 * set meanPoint
	 *
	 * @param samplePoints
	 * @param pointsActifs
	 * @param meanPoint
	 */
	public static boolean getMeanValue(List<?> samplePoints, short[] pointsActifs, double[] meanPoint)
	{
		if (RvUtil.isNullOrEmpty(samplePoints))
			return false;

		// The parser copies each element's coordinates into P and returns false for elements it
		// cannot read; a null parser means the list's element type is unsupported.
		final var visitor = RvUtil.getPointParser(samplePoints);
		if (visitor == null)
			return false;
		// set to null vector
		for (int k = 0; k < meanPoint.length; k++)
			meanPoint[k] = 0;
		int nbActivePts = 0;
		samplePoints.iterator();
		final var P = new double[3];
		for (int i = 0; i < samplePoints.size(); i++)
			try
			{
				// Inactive points, unreadable points and points whose parsing throws are all
				// skipped and do not count toward the divisor.
				if ((pointsActifs == null) || (pointsActifs[i] == 1))
					if (visitor.test(samplePoints.get(i), P))
					{
						// Only as many components as both arrays hold are summed, so a meanPoint
						// longer than three keeps zeros beyond the third.
						for (int k = 0; ((k < meanPoint.length) && (k < P.length)); k++)
							meanPoint[k] += P[k];
						nbActivePts++;
					}
			}
			catch (final Exception e)
			{
				Rvlog.logger.error("error in getMeanValue");
				Rvlog.logger.error(Rvlog.toString(e));
			}

		if (nbActivePts == 0)
			return false;
		// For example, points (0,0,0) and (2,4,6) sum to (2,4,6) and divide by 2 to give (1,2,3).
		for (int k = 0; k < meanPoint.length; k++)
			meanPoint[k] /= nbActivePts;

		return true;
	}

	/**
	 * Compute the mean of a list of points (Point3f, Point4i, Vector3f...)
	 *
	 * @param samplePoints
	 * @return
	 */
	public static Points.Point3d getMeanValue(List<?> samplePoints, short[] pointsActifs)
	{
		final var meanPoint = new double[3];
		if (!getMeanValue(samplePoints, pointsActifs, meanPoint))
			return null;
		return new Points.Point3d(meanPoint);
	}

	/**
	 * Compute the mean of a list of points (Point3f, Point4i, Vector3f...)
	 *
	 * @param samplePoints
	 * @return
	 */
	public static Points.Point3d getMeanValue(List<?> samplePoints)
	{
		return getMeanValue(samplePoints, null);
	}

	public static double getStandardDeviation(double[] values)
	{
		return getStandardDeviation(values, null);
	}

	public static double getStandardDeviation(List<Double> values)
	{
		final var array = new double[values.size()];
		for (int i = 0; i < values.size(); i++)
			array[i] = values.get(i);
		return getStandardDeviation(array);
	}

	public static double getStandardDeviation(double[] values, short[] activeValues)
	{
		// Null or empty input returns 0 rather than NaN.
		if ((values == null) || (values.length == 0))
			return 0;

		// valeur moyenne
		final var meanValue = getMeanValue(values, activeValues);
		// calcul de la variance
		double stdDeviation = 0;
		int nbActives = 0;
		for (int i = 0; i < values.length; i++)
			if ((activeValues == null) || (activeValues[i] == 1))
			{
				stdDeviation += (values[i] - meanValue) * (values[i] - meanValue);
				nbActives++;
			}
		// Dividing by the count, not the count minus one, gives the population deviation. For
		// example, values 2,4,4,4,5,5,7,9 have mean 5 and squared deviations summing to 32, which
		// gives a variance of 4 and a deviation of 2.
		stdDeviation /= nbActives;
		stdDeviation = Math.sqrt(stdDeviation);
		return stdDeviation;
	}
}

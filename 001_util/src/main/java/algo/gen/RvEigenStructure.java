/*
 * Holds eigen-analysis results in public fields; its package-private constructor limits
 * construction to algo.gen.
 */
package algo.gen;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.gen.RvBoundingBox;

public class RvEigenStructure {
	public Point3d barycenter;
	public Vector3d[] eigenVectors;
	public double[] eigenValues;
	public int indSmallestValue;
	public int indHighestValue;
	public RvBoundingBox eigenBB = null;

	RvEigenStructure() {

	}

}

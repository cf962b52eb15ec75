/*
 * Builds the corner points and normals of a torus with a rectangular cross-section swept about the
 * Z axis. Each ring from angle 0 to the sweep angle places a centre on the circle midway between
 * the two radii and offsets four corners radially by half the width and vertically by half the
 * height.
 */
package algo.primitives;

import tuples.Points.Point3f;
import tuples.Vectors.Vector3f;

import util.geom.RvUtilGeom;

public class RvAlgoRectangularTorus {
	/**
	 * Paired by index, these walk the corners (-,-), (+,-), (+,+), (-,+), meaning inner-bottom,
	 * outer-bottom, outer-top, inner-top.
	 */
	private static final int sign1[] = { -1, 1, 1, -1 };
	private static final int sign2[] = { -1, -1, 1, 1 };

	public static RvAlgoRectangularTorusParameters getRectangularTorusParameters(float angle, float insideRadius, float outsideRadius, float sliceAngle, float height) {
		RvAlgoRectangularTorusParameters params = new RvAlgoRectangularTorusParameters();
		params.calculatedHalfWidth = (outsideRadius - insideRadius) / 2f;
		params.calculatedD = (outsideRadius + insideRadius) / 2f;
		// The angle is wrapped into [0, 2π) only to count slices; the last ring still uses the raw
		// angle.
		double angleCorr = angle % (2 * StrictMath.PI);
		if (angleCorr < 0)
			angleCorr += 2 * StrictMath.PI;
		// For example, angle π and slice angle π/4 give 4 slices and 5 rings.
		params.calculatedNbSlices = (byte) (int)(angleCorr / (double) sliceAngle);
		if (params.calculatedNbSlices <= 0)
			params.calculatedNbSlices = 1;

		params.calculatedPoints = new Point3f[(params.calculatedNbSlices + 1) * 4];
		params.calculatedNormals = new Vector3f[(params.calculatedNbSlices + 1) * 4];
		params.calculatedNbPoints = (params.calculatedNbSlices + 1) * 4;
		params.calculatedNbTriangles = 8 + 2 * params.calculatedNbSlices * 4;
		params.calculatedNbTriangles = 4 * params.calculatedNbSlices + 4 * params.calculatedNbSlices + 4;
		params.calculatedNbPoints = 8 + 4 * (params.calculatedNbSlices + 1);
		Vector3f axisZf = RvUtilGeom.axisZf();
		for (int i = 0; i <= params.calculatedNbSlices; ++i) {
			double theta = i * sliceAngle;
			// The last ring uses the exact angle, so the sweep ends there even when it is not a
			// multiple of the slice angle.
			if (i == params.calculatedNbSlices)
				theta = angle;

			float c = (float) Math.cos(theta);
			float s = (float) Math.sin(theta);
			// The tangent to the circle at theta is kept as the end-cap normal.
			Vector3f n = new Vector3f(s, -c, 0f);
			Vector3f u = RvUtilGeom.produitVectoriel(axisZf, n); // radial direction
			Point3f C = new Point3f(params.calculatedD * c, params.calculatedD * s, 0);
			if (i == 0) {
				params.calculatedC1 = new Point3f(C);
				params.calculatedN1 = new Vector3f(n);
			} else if (i == params.calculatedNbSlices) {
				params.calculatedC2 = new Point3f(C);
				params.calculatedN2 = new Vector3f(n);
			}

			double halfHeight = height / 2f;
			for (int j = 0; j < 4; ++j) {
				Vector3f aNormal = new Vector3f();
				aNormal.x = sign1[j] * u.x;
				aNormal.y = sign1[j] * u.y;
				aNormal.z = sign1[j] * u.z;
				params.calculatedNormals[i * 4 + j] = aNormal;

				Point3f aPoint = new Point3f();
				aPoint.x = (float) (C.x + sign1[j] * params.calculatedHalfWidth * u.x + sign2[j] * halfHeight * axisZf.x);
				aPoint.y = (float) (C.y + sign1[j] * params.calculatedHalfWidth * u.y + sign2[j] * halfHeight * axisZf.y);
				aPoint.z = (float) (C.z + sign1[j] * params.calculatedHalfWidth * u.z + sign2[j] * halfHeight * axisZf.z);
				params.calculatedPoints[i * 4 + j] = aPoint;
			}
		}
		return params;
	}
}

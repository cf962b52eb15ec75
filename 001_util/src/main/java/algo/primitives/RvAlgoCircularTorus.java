package algo.primitives;

import java.util.ArrayList;
import java.util.List;

import tuples.Points;
import tuples.Vectors;

import util.geom.RvUtilGeom;

/**
 * Class containing  algorithm methods for <i>Circular Torus</i> primitive</ br>
 */
public class RvAlgoCircularTorus {

	
	/**
	 * Method to obtain the slice center points
	 * @param angle (radians)
	 * @param insideRadius Rint
	 * @param outsideRadius Rext
	 * @param sliceAngle (radians)
	 * @return the centers of the slices
	 */
	public static List<Points.Point3f> getSliceCenters(float angle, float insideRadius, float outsideRadius, float sliceAngle) {
		List<Points.Point3f> sliceCenters = new ArrayList<>();

		// Truncated slice count. The last centre is forced to exactly angle, so the final slice
		// may be shorter: angle 1.0 and slice 0.3 give thetas 0, 0.3, 0.6, 1.0.
		int nbSlices = (int) (angle / sliceAngle);
		// Radius of the centre circle, which lies in the z = 0 plane.
		float calculatedD = (outsideRadius + insideRadius) / 2.0f;

		for (int i = 0; i <= nbSlices; i++) {
			double theta = i * sliceAngle;
			if (i == nbSlices) {
				theta = angle;
			}

			float c = (float) Math.cos(theta);
			float s = (float) Math.sin(theta);

			Points.Point3f C = new Points.Point3f(calculatedD * c, calculatedD * s, 0f);
			sliceCenters.add(C);
		}
		return sliceCenters;
	}

	/**
	 * Inits the points, the normals, the area and the volume of the primitive
	 * @param angle (radians)
	 * @param insideRadius Rint
	 * @param outsideRadius Rext
	 * @param nbSubdivSection
	 * @param sliceAngle (radians)
	 * @return the computed parameters
	 */
	public static RvAlgoCircularTorusParameters getCircularTorusParameters(
			float angle, float insideRadius, float outsideRadius,
			int nbSubdivSection, float sliceAngle) {

		RvAlgoCircularTorusParameters params = new RvAlgoCircularTorusParameters();

		// General
		params.nbSubdivSection = nbSubdivSection;
		// Truncated slice count, as in getSliceCenters. Zero or negative counts become 1, so there
		// are always at least two section rings.
		params.calculatedNbSlices = (int) (angle / sliceAngle);
		if (params.calculatedNbSlices <= 0) {
			params.calculatedNbSlices = 1;
		}
		// Example: Rint 2 and Rext 4 give tube radius 1 and D = 3.
		params.calculatedRadius = (outsideRadius - insideRadius) / 2.0f;
		params.calculatedD = (outsideRadius + insideRadius) / 2.0f;

		params.calculatedPoints = new Points.Point3f[(params.calculatedNbSlices + 1) * nbSubdivSection];
		params.calculatedNormals = new Vectors.Vector3f[(params.calculatedNbSlices + 1) * nbSubdivSection];

		params.calculatedNbPoints = (params.calculatedNbSlices + 1) * nbSubdivSection;
		// Two triangles per lateral quad, plus 2 * nbSubdivSection for the two end sections.
		params.calculatedNbTriangles = 2 * nbSubdivSection + 2 * params.calculatedNbSlices * nbSubdivSection;

		// Full-torus area 4π²rD and volume 2π²r²D are scaled by angle/2π. Example: r 1, D 3, angle
		// π gives area 59.2 and volume 29.6.
		double areaFull = 4.0 * Math.PI * Math.PI * params.calculatedRadius * params.calculatedD;
		double volumeFull = 2.0 * Math.PI * Math.PI * params.calculatedRadius * params.calculatedRadius * params.calculatedD;

		double ratio = angle / (2.0 * Math.PI);
		params.calculatedArea = (float) (ratio * areaFull);
		params.calculatedVolume = (float) (ratio * volumeFull);

		// Creation des points, normales
		Vectors.Vector3f axisK = RvUtilGeom.axisZf();

		for (int i = 0; i <= params.calculatedNbSlices; i++) {
			double theta = i * sliceAngle;
			if (i == params.calculatedNbSlices) {
				theta = angle;
			}
			float c = (float) Math.cos(theta);
			float s = (float) Math.sin(theta);

			Vectors.Vector3f n = new Vectors.Vector3f(s, -c, 0f);
			Vectors.Vector3f u = RvUtilGeom.produitVectoriel(axisK, n);

			Points.Point3f C = new Points.Point3f(params.calculatedD * c, params.calculatedD * s, 0f);
			// The first and last rings give the end-section centres and normals.
			if (i == 0) {
				params.calculatedC1 = new Points.Point3f(C);
				params.calculatedN1 = new Vectors.Vector3f(n);
			} else if (i == params.calculatedNbSlices) {
				params.calculatedC2 = new Points.Point3f(C);
				params.calculatedN2 = new Vectors.Vector3f(n);
			}

			float[] lesSinus = new float[nbSubdivSection];
			float[] lesCosinus = new float[nbSubdivSection];
			// Section angles start at -π with step 2π/nbSubdivSection, so index j is the same
			// angle on every ring.
			float currAngle = -(float) Math.PI;
			float deltaAngle = (2f * (float) Math.PI) / nbSubdivSection;

			for (int j = 0; j < nbSubdivSection; j++) {
				lesSinus[j] = (float) Math.sin(currAngle);
				lesCosinus[j] = (float) Math.cos(currAngle);
				currAngle += deltaAngle;
			}

			// Creation des points,normales du cercle de section
			for (int j = 0; j < nbSubdivSection; j++) {
				Vectors.Vector3f aNormal = new Vectors.Vector3f();
				aNormal.x = lesCosinus[j] * u.x + lesSinus[j] * axisK.x;
				aNormal.y = lesCosinus[j] * u.y + lesSinus[j] * axisK.y;
				aNormal.z = lesCosinus[j] * u.z + lesSinus[j] * axisK.z;
				aNormal.normalize();

				// Ring i holds nbSubdivSection consecutive entries starting at i *
				// nbSubdivSection.
				params.calculatedNormals[i * nbSubdivSection + j] = aNormal;

				Points.Point3f aPoint = new Points.Point3f();
				aPoint.x = C.x + params.calculatedRadius * (lesCosinus[j] * u.x + lesSinus[j] * axisK.x);
				aPoint.y = C.y + params.calculatedRadius * (lesCosinus[j] * u.y + lesSinus[j] * axisK.y);
				aPoint.z = C.z + params.calculatedRadius * (lesCosinus[j] * u.z + lesSinus[j] * axisK.z);

				params.calculatedPoints[i * nbSubdivSection + j] = aPoint;
			}
		}

		return params;
	}
}

/*
 * Holds the torus geometry that RvAlgoCircularTorus.getCircularTorusParameters computes and turns
 * it into an indexed mesh. Points and normals are stored ring after ring at index i *
 * nbSubdivSection + j, for calculatedNbSlices + 1 rings. getMesh reads these fields, so they must
 * be filled before it is called. It builds one group holding the optional end caps and one quad
 * per pair of adjacent rings and columns.
 */
package algo.primitives;

import java.util.ArrayList;

import tuples.Points;
import tuples.Vectors;

import util.model.RvIndexedFace;
import util.model.RvIndexedGroup;
import util.model.primitives.RvPrimIndexedMesh;

/**
 * Class representing the parameters for a <code>RvIndexedMesh</code> representing a "Circular Torus" primitive.<br/>
 */
public class RvAlgoCircularTorusParameters {

	public Points.Point3f  calculatedC1; 
	public Vectors.Vector3f calculatedN1; 
	public Points.Point3f  calculatedC2; 
	public Vectors.Vector3f calculatedN2;
	public Vectors.Vector3f[] calculatedNormals; 
	public Points.Point3f[] calculatedPoints; 
	public float calculatedRadius;
	public float calculatedD;
	public int calculatedNbSlices;
	public int calculatedNbPoints;
	public int calculatedNbTriangles;
	public int nbSubdivSection;
	public float calculatedArea;
	public float calculatedVolume;

	/**
	 * Gets a <i>RvIndexedMesh</i> corresponding to the primitive
	 */
	public RvPrimIndexedMesh getMesh(boolean bWithSections) {

		RvPrimIndexedMesh prim = new RvPrimIndexedMesh(null);

		prim.tabVerticesLocal = new Points.Point3d[calculatedPoints.length];
		for (int i = 0; i < calculatedPoints.length; i++) {
			prim.tabVerticesLocal[i] = new Points.Point3d(calculatedPoints[i]);
		}

		// The two extra slots after the per-vertex normals hold the normals of the two end caps.
		prim.tabNormalsLocal = new Vectors.Vector3f[calculatedNormals.length + 2]; // Avec les 2 sections
		for (int i = 0; i < calculatedNormals.length; i++) {
			prim.tabNormalsLocal[i] = calculatedNormals[i];
		}
		// For example, with 4 subdivisions and 2 slices there are 12 normals, so N1 sits at 12 and
		// N2 at 13.
		int indexN1 = calculatedNormals.length - 1 + 1;
		int indexN2 = calculatedNormals.length - 1 + 2;
		prim.tabNormalsLocal[indexN1] = calculatedN1;
		// N2 is copied before negating, so calculatedN2 keeps its own sign.
		prim.tabNormalsLocal[indexN2] = new Vectors.Vector3f(calculatedN2);
		prim.tabNormalsLocal[indexN2].negate();

		// Groupe et Faces
		prim.indexedGroups = new ArrayList<>();
		RvIndexedGroup group = new RvIndexedGroup("");
		prim.indexedGroups.add(group);

		if (bWithSections) {
			// Section C1
			RvIndexedFace face = new RvIndexedFace();
			group.addFace(face);
			for (int j = 0; j < nbSubdivSection; j++) {
				face.addVertexIndex(j);
				face.addNormalIndex(indexN1);
			}

			// Section C2
			face = new RvIndexedFace();
			group.addFace(face);
			for (int j = 0; j < nbSubdivSection; j++) {
				// The last ring is walked backwards, giving 11, 10, 9, 8 in the example above, so
				// this cap winds opposite to the first.
				face.addVertexIndex((calculatedNbSlices) * nbSubdivSection + nbSubdivSection - 1 - j);
				face.addNormalIndex(indexN2);
			}
		}

		// Lateral
		for (int i = 0; i < calculatedNbSlices; i++) {
			for (int j = 0; j < nbSubdivSection; j++) {
				RvIndexedFace face = new RvIndexedFace();
				group.addFace(face);

				//CCW
				face.addVertexIndex((i + 1) * nbSubdivSection + (j + 0) % nbSubdivSection);
				face.addVertexIndex((i + 1) * nbSubdivSection + (j + 1) % nbSubdivSection);
				face.addVertexIndex((i + 0) * nbSubdivSection + (j + 1) % nbSubdivSection);
				face.addVertexIndex((i + 0) * nbSubdivSection + (j + 0) % nbSubdivSection);

				// There is one normal per vertex, so the normal indices equal the vertex indices.
				face.addNormalIndex((i + 1) * nbSubdivSection + (j + 0) % nbSubdivSection);
				face.addNormalIndex((i + 1) * nbSubdivSection + (j + 1) % nbSubdivSection);
				face.addNormalIndex((i + 0) * nbSubdivSection + (j + 1) % nbSubdivSection);
				face.addNormalIndex((i + 0) * nbSubdivSection + (j + 0) % nbSubdivSection);
			}
		}

		prim.compile();
		return prim;
	}
}

/*
 * Turns the station data produced by RvAlgoRectangularTorus into an RvPrimIndexedMesh made of
 * quads. The fields are filled in from outside. getMesh expects the points, the normals, the two
 * end directions and calculatedNbSlices to be set and to agree, with four corners per station.
 */
package algo.primitives;

import java.util.ArrayList;

import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3f;

import util.model.RvIndexedFace;
import util.model.RvIndexedGroup;
import util.model.primitives.RvPrimIndexedMesh;

public class RvAlgoRectangularTorusParameters
{
	/**
	 * These are the centre and direction of the first station (C1, N1) and of the last station
	 * (C2, N2). getMesh uses the two directions as end-cap normals.
	 */
	public Point3f  calculatedC1;
	public Vector3f calculatedN1;
	public Point3f  calculatedC2;
	public Vector3f calculatedN2;
	public Vector3f[] calculatedNormals;
	public Point3f[] calculatedPoints;
	public float  calculatedD;
	public byte calculatedNbSlices;
	public int calculatedNbPoints;
	public int calculatedNbTriangles;
	public float calculatedHalfWidth;
	
	public RvPrimIndexedMesh getMesh(boolean bWithSections)
	{
		RvPrimIndexedMesh prim = new RvPrimIndexedMesh(null);
		
		prim.tabVerticesLocal = new Point3d[calculatedPoints.length];
		for(int i=0; i<calculatedPoints.length; ++i)
		{
			prim.tabVerticesLocal[i] = new Point3d(calculatedPoints[i]);
		}
		prim.tabNormalsLocal = new Vector3f[calculatedNormals.length + 2];
		for (int i=0; i<calculatedNormals.length; ++i)
		{
			prim.tabNormalsLocal[i] = calculatedNormals[i];
		}
		// 2 normals for the two end sections
		
		int indexN1 = calculatedNormals.length - 1 + 1;
		// The two cap normals are appended after the station normals. With 5 stations, giving 20
		// normals, N1 sits at index 20 and N2 at index 21.
		int indexN2 = calculatedNormals.length - 1 + 2;

		prim.tabNormalsLocal[indexN1] = calculatedN1;
		// The end cap takes N2 negated, because N1 and N2 come from the same direction formula and
		// the two caps must face opposite ends.
		prim.tabNormalsLocal[indexN2] = new Vector3f(calculatedN2);
		prim.tabNormalsLocal[indexN2].negate();
		prim.indexedGroups = new ArrayList<RvIndexedGroup>();
		RvIndexedGroup group = new RvIndexedGroup("");
		prim.indexedGroups.add(group);
		int nbPointsPerSection = 4;
		// With bWithSections set, the open ends are closed by one quad per end station, each using
		// a single flat normal.
		if (bWithSections)
		{
			// start and end sections
			RvIndexedFace face = new RvIndexedFace();
			group.addFace(face);
			for(int j=0; j<4; ++j)
			{
				face.addVertexIndex(j);
				face.addNormalIndex(indexN1);
			}

			face = new RvIndexedFace();
			group.addFace(face);
			for(int j=0; j<4; ++j)
			{
				// The end cap walks the last station's corners in reverse order, so its winding is
				// the opposite of the start cap's.
				face.addVertexIndex(calculatedNbSlices*nbPointsPerSection+nbPointsPerSection-1-j);
				face.addNormalIndex(indexN2);
			}
		}
		// Each slice gets one quad per side, joining corners j and j+1 of station i to the same
		// corners of station i+1. Every vertex keeps its own corner normal, and the modulo wraps
		// corner 3 back to corner 0.
		for(int i=0; i<calculatedNbSlices; ++i)
		{
			for (int j=0; j<nbPointsPerSection; ++j)
			{
				RvIndexedFace face = new RvIndexedFace();
				group.addFace(face);
				face.addVertexIndex((i+1)*nbPointsPerSection+(j+0)%nbPointsPerSection);
				face.addVertexIndex((i+1)*nbPointsPerSection+(j+1)%nbPointsPerSection);
				face.addVertexIndex((i+0)*nbPointsPerSection+(j+1)%nbPointsPerSection);
				face.addVertexIndex((i+0)*nbPointsPerSection+(j+0)%nbPointsPerSection);

				face.addNormalIndex((i+1)*nbPointsPerSection+(j+0)%nbPointsPerSection);
				face.addNormalIndex((i+1)*nbPointsPerSection+(j+1)%nbPointsPerSection);
				face.addNormalIndex((i+0)*nbPointsPerSection+(j+1)%nbPointsPerSection);
				face.addNormalIndex((i+0)*nbPointsPerSection+(j+0)%nbPointsPerSection);
			}
		}
		prim.compile();
		return prim;
	}
}

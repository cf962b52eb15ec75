/*
 * Builds an axis-aligned ellipse centred on the origin in the XY plane, first as a list of sampled
 * outline points, then as a compiled triangle-fan mesh whose triangles each join two consecutive
 * outline points to a centre vertex.
 */
package algo.detection;

import java.util.ArrayList;
import java.util.List;

import tuples.Points;
import tuples.Vectors;

import util.model.RvIndexedFace;
import util.model.RvIndexedGroup;
import util.model.primitives.RvPrimIndexedMesh;

public class RvAlgoEllipse {
	public static List<Points.Point2f> getEllipse(double rx, double ry, int nbsubdiv) {
		List<Points.Point2f> ellipse = new ArrayList<Points.Point2f>();
		final double TWO_PI = Math.PI * 2;
		for (int i = 0; i < nbsubdiv; i++) {
			// Angles step by 2π/nbsubdiv from 0 and stop before 2π, so the first point is not
			// repeated; with nbsubdiv 4 the points are (rx,0), (0,ry), (-rx,0), (0,-ry), and 0 or
			// less gives an empty list.
			double theta = ((double)i * TWO_PI) / nbsubdiv;
			ellipse.add(new Points.Point2f((float)(rx * Math.cos(theta)), (float)(ry * Math.sin(theta))));
		}
		return ellipse;
	}
	
	public static RvPrimIndexedMesh getMesh(double rx, double ry) {
		RvPrimIndexedMesh prim = new RvPrimIndexedMesh(null);

		List<Points.Point2f> ellipse = getEllipse(rx, ry, 24);
		int nbPts = ellipse.size();
        prim.tabVerticesLocal = new Points.Point3d[nbPts + 1];                 // Ellipse points first, then the centre as the last vertex.
		int ctr = 0;
		for (int i = 0; i < nbPts; i++) {
			Points.Point2f P = ellipse.get(i);
			prim.tabVerticesLocal[ctr++] = new Points.Point3d(P.x, P.y, 0);
		}
		prim.tabVerticesLocal[ctr++] = new Points.Point3d(0, 0, 0);			
        
    	prim.tabNormalsLocal = new  Vectors.Vector3f[1];
    	prim.tabNormalsLocal[0] = new Vectors.Vector3f(0, 0, 1);
		prim.indexedGroups = new ArrayList<RvIndexedGroup>();
		RvIndexedGroup group = new RvIndexedGroup("");
		prim.indexedGroups.add(group);
		// With 24 outline points the centre sits at index 24 of the 25 vertices.
		int pivotIndex = prim.tabVerticesLocal.length-1;
		for (int i = 0; i < nbPts; i++) {
			RvIndexedFace face = new RvIndexedFace();
			group.addFace(face);
			face.addVertexIndex(i);
			// The modulo closes the fan: for i = 23 the triangle uses vertices 23, 0 and 24.
			face.addVertexIndex((i+1)%nbPts);
			face.addVertexIndex(pivotIndex);
			// All three corners share the single +Z normal at index 0.
			face.addNormalIndex(0);
			face.addNormalIndex(0);
			face.addNormalIndex(0);
		}
		
		prim.compile();
		return prim;
	}

}

package algo.triangulation;

import java.util.ArrayList;
import java.util.List;

import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.Triangulator;
import org.jogamp.vecmath.Point3d;

/**
 * Triangulation of planar polygons that may have holes.
 */
public class RvAlgoPolygonTriangulation
{
	/**
	 * @param coords
	 *            : vertices one after the other, dim values each (x, y or x, y, z); the outer
	 *            ring first, then the holes
	 * @param holeIndices
	 *            : index of the first vertex of each hole, null if there is none
	 * @param dim
	 *            : 2 or 3
	 * @return the triangles as vertex indices, three per triangle; empty if there are fewer than
	 *         three vertices
	 */
	public static List<Integer> triangulatePolygonWithTriangleHoles(double[] coords, int[] holeIndices, int dim)
	{
		int nbV = coords.length / dim;
		List<Integer> result = new ArrayList<>();
		if (nbV < 3)
			return result;
		Point3d[] points = new Point3d[nbV];
		for (int i = 0; i < nbV; i++)
			points[i] = new Point3d(coords[dim * i], coords[dim * i + 1], dim > 2 ? coords[dim * i + 2] : 0.0);

		int nbHoles = holeIndices != null ? holeIndices.length : 0;
		int[] stripCounts = new int[nbHoles + 1];
		for (int c = 0; c <= nbHoles; c++) {
			int start = c == 0 ? 0 : holeIndices[c - 1];
			int end = c < nbHoles ? holeIndices[c] : nbV;
			stripCounts[c] = end - start;
		}
		GeometryInfo gi = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
		gi.setCoordinates(points);
		gi.setStripCounts(stripCounts);
		// one contour made of the outer ring and its holes
		gi.setContourCounts(new int[] { nbHoles + 1 });
		new Triangulator().triangulate(gi);

		int[] indices = gi.getCoordinateIndices();
		if (indices != null)
			for (int index : indices)
				result.add(index);
		return result;
	}
}

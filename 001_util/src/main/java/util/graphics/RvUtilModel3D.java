/*
 * Builds Java3D scene-graph pieces: single points, coloured point sets, polylines and closed
 * polygons, single segments, filled circles and polygons, arc and circle outlines, cylinders
 * placed between two points, and textured quads that turn to face the viewer. Each Shape3D builder
 * takes a geometry array from a sibling method here and wraps it with an appearance, a
 * geometry-read capability and a pickable flag. Every list-based polyline call ends in one private
 * getPolyline, which reads each vertex through RvUtil's point parser. Circle points feed the
 * polygon surface builders. The quad builder is placed by a matrix read from the view frame while
 * that frame's origin is moved for a moment.
 */
package util.graphics;

import java.awt.Color;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.function.BiPredicate;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.LineArray;
import org.jogamp.java3d.OrientedShape3D;
import org.jogamp.java3d.PointArray;
import org.jogamp.java3d.QuadArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.Cylinder;
import org.jogamp.vecmath.TexCoord2f;

import rv3D.NotNull;

import tuples.Col3f;
import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;

/**
 * Holds only static builders; the private constructor below keeps it from being instantiated.
 */
public class RvUtilModel3D {

	private RvUtilModel3D() {
	}

	/**
	 * Builds a one-vertex PointArray with a per-vertex colour at (x, y, z), cast to float. The
	 * read and write capabilities let callers move or recolour the point later, and
	 * ALLOW_INTERSECT together with the pickable flag lets picking reach it.
	 */
	public static Shape3D getPointShape(double x, double y, double z, Col3f col, Appearance papp, boolean bSetPickable) {
		Shape3D shp = null;
		PointArray pArray = new PointArray(1, GeometryArray.COORDINATES | GeometryArray.COLOR_3);

		pArray.setCapability(PointArray.ALLOW_COORDINATE_READ);
		pArray.setCapability(PointArray.ALLOW_COORDINATE_WRITE);
		pArray.setCapability(PointArray.ALLOW_COLOR_READ);
		pArray.setCapability(PointArray.ALLOW_COLOR_WRITE);
		pArray.setCapability(PointArray.ALLOW_COUNT_READ);
		pArray.setCapability(PointArray.ALLOW_COUNT_WRITE);
		pArray.setCapability(PointArray.ALLOW_REF_DATA_READ);
		pArray.setCapability(PointArray.ALLOW_REF_DATA_WRITE);
		pArray.setCapability(PointArray.ALLOW_TEXCOORD_READ);
		pArray.setCapability(PointArray.ALLOW_TEXCOORD_WRITE);
		pArray.setCapability(PointArray.ALLOW_INTERSECT);
		pArray.setCapability(PointArray.ALLOW_FORMAT_READ);

		int[] stripVertexCount = new int[1];
		stripVertexCount[0] = 1;
		pArray.setCoordinate(0, new Points.Point3f((float) x, (float) y, (float) z)); // positioning the marker at the (x,y,z) provided as argument
		pArray.setColor(0, col);

		shp = new Shape3D(pArray, papp);
		shp.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		shp.setPickable(bSetPickable);
		return shp;
	}

	/**
	 * Same as the offset overload below, with a zero offset on every axis.
	 */
	public static Shape3D getPointSetShape(List<Points.Point3f> vertices, int selectedVertexIndex, Col3f col, Col3f selectedVertexColor, Appearance papp, boolean bSetPickable) {
		return getPointSetShape( vertices, 0 , 0 , 0 , selectedVertexIndex, col, selectedVertexColor, papp, bSetPickable); 
	}

	/**
	 * Returns null for a null or empty list. Each vertex is shifted by the offset, cast to float
	 * and stored in iteration order. The vertex whose position equals selectedVertexIndex gets
	 * selectedVertexColor, and every other vertex gets col, so an index of -1 or one past the end
	 * colours them all with col. Example: three vertices and index 1 give col, selected, col.
	 */
	public static Shape3D getPointSetShape(List<Points.Point3f> vertices, double offsetX, double offsetY, double offsetZ, int selectedVertexIndex, Col3f col, Col3f selectedVertexColor, Appearance papp, boolean bSetPickable) {
		Shape3D shp = null;
		if (RvUtil.isNullOrEmpty(vertices)) {
			return (null);
		}
		PointArray pArray = new PointArray(vertices.size(), GeometryArray.COORDINATES | GeometryArray.COLOR_3);

		pArray.setCapability(PointArray.ALLOW_COORDINATE_READ);
		pArray.setCapability(PointArray.ALLOW_COORDINATE_WRITE);
		pArray.setCapability(PointArray.ALLOW_COLOR_READ);
		pArray.setCapability(PointArray.ALLOW_COLOR_WRITE);
		pArray.setCapability(PointArray.ALLOW_COUNT_READ);
		pArray.setCapability(PointArray.ALLOW_COUNT_WRITE);
		pArray.setCapability(PointArray.ALLOW_REF_DATA_READ);
		pArray.setCapability(PointArray.ALLOW_REF_DATA_WRITE);
		pArray.setCapability(PointArray.ALLOW_TEXCOORD_READ);
		pArray.setCapability(PointArray.ALLOW_TEXCOORD_WRITE);
		pArray.setCapability(PointArray.ALLOW_INTERSECT);
		pArray.setCapability(PointArray.ALLOW_FORMAT_READ);

		int[] stripVertexCount = new int[1];
		stripVertexCount[0] = vertices.size();
		int ctr = 0;
		Iterator itr = vertices.iterator();
		float[] coords = new float[3];
		while (itr.hasNext()) {
			Points.Point3f aPoint3f = (Points.Point3f) itr.next();
			coords[0] = (float) (aPoint3f.x + offsetX);
			coords[1] = (float) (aPoint3f.y + offsetY);
			coords[2] = (float) (aPoint3f.z + offsetZ);
			pArray.setCoordinate(ctr, coords);
			if (ctr == selectedVertexIndex) {
				pArray.setColor(ctr, selectedVertexColor);
			} else {
				pArray.setColor(ctr, col);
			}
			ctr++;
		}

		shp = new Shape3D(pArray, papp);
		shp.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		shp.setPickable(bSetPickable);
		return shp;
	}

	/**
	 * @param epsilon: if epsilon != 0 each segment has both of its extremities moved inward by epsilon
	 */
	public static Shape3D getPolylineShape(List<?> vertices, boolean bJoinExtremities, Col3f col, float epsilon, Appearance lapp, boolean bSetPickable) {
		Shape3D shp = null;

		// Fewer than two vertices make no segment, so null is returned instead of an empty shape.
		if (vertices.size() <= 1) {
			return (shp);
		}

		LineArray lArray = getPolyline( vertices,  bJoinExtremities,  col, epsilon);

		shp = new Shape3D(lArray, lapp);
		shp.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		shp.setPickable(bSetPickable);
		return shp;
	}

	/**
	 * Converts the AWT colour with RvDisplay3DManager.Color2DToCol3f, then delegates to the Col3f
	 * overload.
	 */
	public static Shape3D getPolylineShape(List<?> vertices, double offsetX, double offsetY, double offsetZ, boolean bJoinExtremities, Color col, float epsilon, Appearance lapp, boolean bSetPickable) {
		return getPolylineShape( vertices, offsetX, offsetY, offsetZ, bJoinExtremities, RvDisplay3DManager.Color2DToCol3f(col), epsilon, lapp, bSetPickable);
	}
	/**
	 * Same as the list overload above, except that every vertex is shifted by the offset before
	 * the segments are built.
	 */
	public static Shape3D getPolylineShape(List<?> vertices, double offsetX, double offsetY, double offsetZ, boolean bJoinExtremities, Col3f col, float epsilon, Appearance lapp, boolean bSetPickable) {
		Shape3D shp = null;

		if (vertices.size() <= 1) {
			return (shp);
		}

		LineArray lArray = getPolyline( vertices,  offsetX,  offsetY,  offsetZ, bJoinExtremities,  col, epsilon);

		shp = new Shape3D(lArray, lapp);
		shp.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		shp.setPickable(bSetPickable);
		return shp;
	}

	/**
	 * Array form. Fewer than two vertices return null before getPolyline is called.
	 */
	public static Shape3D getPolylineShape(Points.Point3f[] vertices, boolean bJoinExtremities, Col3f col, float epsilon, Appearance lapp, boolean bSetPickable) {
		Shape3D shp = null;

		if (vertices.length <= 1) {
			return (shp);
		}

		LineArray lArray = getPolyline( vertices,  bJoinExtremities,  col, epsilon);

		shp = new Shape3D(lArray, lapp);
		shp.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		shp.setPickable(bSetPickable);
		return shp;
	}

	/**
	 * Wraps the two-vertex LineArray from getSegment. Its ends are pulled inward by epsilon unless
	 * the segment is at most 2*epsilon long.
	 */
	public static Shape3D getSegmentShape(double x1, double y1, double z1, double x2, double y2, double z2, Col3f col, float epsilon, Appearance lapp, boolean bSetPickable) {
		Shape3D shp 	 = null;
		
		LineArray lArray = getSegment(x1, y1, z1, x2, y2, z2, col, epsilon);

		shp = new Shape3D(lArray, lapp);
		shp.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		shp.setPickable(bSetPickable);
		return shp;
	}


	// permet de dessiner en 1 coup un polygone ou une polyligne
	// si bJoinExtremities = false l'on aura une polyligne, sinon un polygone
	
	public static LineArray getPolyline(Points.Point3f[] vertices, boolean bJoinExtremities, Col3f col, float epsilon) {
		// A null or empty array returns null here. A single vertex reaches the list overload,
		// which also returns null. Otherwise the array is viewed as a list and built with a zero
		// offset.
		if (vertices==null || vertices.length == 0) {
			return null;
		}

		return getPolyline(Arrays.asList(vertices), 0, 0, 0,  bJoinExtremities,  col, epsilon);
	}
	
	/**
	 * Zero-offset form used by the list-based getPolylineShape.
	 */
	private static LineArray getPolyline(List<?> vertices,  boolean bJoinExtremities, Col3f col, float epsilon) {
		return getPolyline(vertices, 0, 0,0, bJoinExtremities, col, epsilon);
	}


	/**
	 * Builds a line array from the vertices, each vertex being shifted by (offsetX, offsetY, offsetZ).
	 * 
	 * @param epsilon: if epsilon != 0 each segment has the coordinates of its two extremities moved inward by epsilon,
	 *       leaving an epsilon gap between successive segments of the polyline
	 */
	private static LineArray getPolyline(List<?> vertices, double offsetX, double offsetY, double offsetZ, boolean bJoinExtremities, Col3f col, float epsilon) {
		
		if (vertices.size() <= 1) {
			return null;
		}
		// RvUtil.getPointParser gives a reader for the list's elements, and getCoordinates uses it
		// on each vertex, so the list may hold any point type that parser accepts. A null parser
		// ends the build with null.
		BiPredicate<Object, double[]> visitor = RvUtil.getPointParser(vertices);
		if (visitor == null) {
			return null;
		}

		
		int nbLines = 0;

		// A closed polygon needs one segment per vertex, the last one joining back to the first;
		// an open polyline needs one fewer. Example: four vertices give 4 segments when closed and
		// 3 when open, and twice that many LineArray vertices, because a LineArray stores both
		// ends of every segment on their own.
		if (bJoinExtremities) {
			nbLines = vertices.size();
		} else {
			nbLines = vertices.size() - 1;
		}
		Points.Point3f points[] = new Points.Point3f[nbLines * 2];
		// With a null col no colour array is made, and the geometry format below then holds
		// coordinates only.
		Col3f 		   colors[] = (col!=null) ? new Col3f[nbLines * 2] : null;
		
		
		for (int i = 0; i < nbLines; i++) {
			
			Points.Point3d P1 = RvUtil.getCoordinates(vertices.get(i), visitor);
			// The modulo wraps the last index back to vertex 0. It only takes effect when
			// bJoinExtremities is set; otherwise i+1 stays below the size.
			Points.Point3d P2 = RvUtil.getCoordinates(vertices.get((i + 1) % vertices.size()), visitor);
			
			double x1 = P1.x;
			double y1 = P1.y;
			double z1 = P1.z;
			double x2 = P2.x;
			double y2 = P2.y;
			double z2 = P2.z;
			
			// each extremity is pushed inward along the segment by epsilon
			float delta = 0;
			// These hold the raw difference P2-P1 and become a unit vector only in the else
			// branch. In the short-segment branch delta is 0, so the raw values are multiplied by
			// zero and add nothing.
			float segmentUnitX    = (float) (x2 - x1);
			float segmentUnitY    = (float) (y2 - y1);
			float segmentUnitZ    = (float) (z2 - z1);
			float segmentLength   = (float) Math.sqrt(segmentUnitX*segmentUnitX + segmentUnitY*segmentUnitY + segmentUnitZ*segmentUnitZ);
			// A segment of length at most 2*epsilon would have its ends cross, so it is kept
			// whole. Example: with epsilon 0.1, a length of 1 moves each end 0.1 toward the other
			// and leaves 0.8, while a length of 0.15 stays 0.15. A zero-length segment also lands
			// here whenever epsilon is not negative, which avoids dividing by zero.
			if (segmentLength <= 2*epsilon) {
				delta = 0;
				// segment too short: its extremities stay unchanged
			} else {
				segmentUnitX /= segmentLength;
				segmentUnitY /= segmentLength;
				segmentUnitZ /= segmentLength;
				delta = epsilon;
			}
			
			// The offset is added in double before the cast, then the float inward shift is
			// applied: the first end moves toward P2 and the second toward P1.
			points[2*i]   = new Points.Point3f((float) (x1 + offsetX) + delta * segmentUnitX, (float) (y1 + offsetY) + delta * segmentUnitY, (float) (z1 + offsetZ) + delta * segmentUnitZ);
			points[2*i+1] = new Points.Point3f((float) (x2 + offsetX) - delta * segmentUnitX, (float) (y2 + offsetY) - delta * segmentUnitY, (float) (z2 + offsetZ) - delta * segmentUnitZ);
			if (colors!=null) {
				colors[2*i]   = new Col3f(col);
				colors[2*i+1] = new Col3f(col);
			}
		}

		// The colour flag is set only when colours will be written, which matches the guarded
		// setColors call further down.
		int vertexFormat = (colors==null) ? GeometryArray.COORDINATES : GeometryArray.COORDINATES | GeometryArray.COLOR_3;
		LineArray lArray = new LineArray(nbLines * 2, vertexFormat);

		// These capabilities let the coordinates, colours and counts be read and rewritten after
		// creation, and ALLOW_INTERSECT lets picking test the lines.
		lArray.setCapability(LineArray.ALLOW_COORDINATE_READ);
		lArray.setCapability(LineArray.ALLOW_COORDINATE_WRITE);
		lArray.setCapability(LineArray.ALLOW_COLOR_READ);
		lArray.setCapability(LineArray.ALLOW_COLOR_WRITE);
		lArray.setCapability(LineArray.ALLOW_COUNT_READ);
		lArray.setCapability(LineArray.ALLOW_COUNT_WRITE);
		lArray.setCapability(LineArray.ALLOW_REF_DATA_READ);
		
		lArray.setCapability(LineArray.ALLOW_REF_DATA_WRITE);
		lArray.setCapability(LineArray.ALLOW_TEXCOORD_READ);
		lArray.setCapability(LineArray.ALLOW_TEXCOORD_WRITE);
		lArray.setCapability(LineArray.ALLOW_INTERSECT);
		lArray.setCapability(LineArray.ALLOW_FORMAT_READ);

		lArray.setCoordinates(0, points);
		if (colors!=null) {
			lArray.setColors(0, colors);
		}
		
		return lArray;
	}
	
	
	/**
	 * Public form with zero offset and zero epsilon, so adjacent segments meet exactly at their
	 * shared vertices.
	 */
	public static LineArray getPolyline(List<?> vertices, boolean bJoinExtremities, Col3f col) {
		return getPolyline( vertices, 0, 0, 0,  bJoinExtremities,  col, 0);
	}

	
	/**
	 * Here offsetX/Y/Z are the inward shift vector, not a translation. It is computed in double,
	 * and only when epsilon is non-zero. Example: (0,0,0) to (2,0,0) with epsilon 0.5 gives the
	 * ends (0.5,0,0) and (1.5,0,0).
	 */
	public static LineArray getSegment(double x1, double y1, double z1, double x2, double y2, double z2, Col3f col, float epsilon) {
		
		double offsetX = 0, offsetY = 0, offsetZ = 0;

		if (epsilon != 0) {
			double segX = x2 - x1;
			double segY = y2 - y1;
			double segZ = z2 - z1;
			double segmentLength = Math.sqrt(segX*segX + segY*segY + segZ*segZ);
			if (segmentLength <= 2*epsilon) {
				// segment too short: its extremities stay unchanged
			} else {
				offsetX = epsilon * segX / segmentLength;
				offsetY = epsilon * segY / segmentLength;
				offsetZ = epsilon * segZ / segmentLength;
			}
		}

		Points.Point3f[] points;
		LineArray lArray;
		
		points =  new Points.Point3f[2];
		points[0] = new Points.Point3f((float) (x1+offsetX), (float) (y1+offsetY), (float) (z1 + offsetZ));
		points[1] = new Points.Point3f((float) (x2-offsetX), (float) (y2-offsetY), (float) (z2 - offsetZ));

		
		// A null col builds a coordinates-only array, as getPolyline does.
		Col3f[] colors = null;
		if (col!=null) {
			colors = new Col3f[2];
			colors[0] = new Col3f(col);
			colors[1] = new Col3f(col);
		}
	
		int vertexFormat = (colors==null) ? GeometryArray.COORDINATES : GeometryArray.COORDINATES | GeometryArray.COLOR_3;
		lArray = new LineArray(2 , vertexFormat);
	
		// This form grants fewer capabilities than getPolyline: it requests no colour, count or
		// texture-coordinate access.
		lArray.setCapability(LineArray.ALLOW_COORDINATE_READ);
		lArray.setCapability(LineArray.ALLOW_COORDINATE_WRITE);
		lArray.setCapability(LineArray.ALLOW_REF_DATA_READ);
		lArray.setCapability(LineArray.ALLOW_REF_DATA_WRITE);
		lArray.setCapability(LineArray.ALLOW_INTERSECT);
		lArray.setCapability(LineArray.ALLOW_FORMAT_READ);

		lArray.setCoordinates(0, points);
		if (colors!=null) {
			lArray.setColors(0, colors);
		}
		
		return (lArray);
	}


	/**
	 * Null ends return null. Otherwise the ends are passed on as doubles with epsilon 0, so the
	 * segment is not shortened.
	 */
	public static LineArray getSegment(Points.Point3d P1, Points.Point3d P2, Col3f col) {
		if ( P1==null || P2==null )  {
			return null;
		}
		
		return getSegment(P1.x, P1.y, P1.z, P2.x, P2.y, P2.z, col, 0);
	}

	


	/**
	 * Samples nbSubdivCircumferenceCircle points on a circle in the frame's local XY plane and
	 * passes that outline to getPolygonSurfaceShape.
	 */
	@NotNull
	public static Shape3D getCircleSurfaceShape(RvCartesianSystem cartesian, float radius, int nbSubdivCircumferenceCircle, Appearance lapp, boolean bSetPickable) {
		Points.Point3f[] points = getCircle(cartesian, radius, nbSubdivCircumferenceCircle );
		return  getPolygonSurfaceShape(	points, lapp, bSetPickable);
	}

	/**
	 * Builds a frame at center whose vertical axis is the normal, samples the circle in it, then
	 * passes the outline on as above. A zero normal makes getCircle return null.
	 */
	@NotNull
	public static Shape3D getCircleSurfaceShape(Points.Point3f center, Vectors.Vector3f normal, float radius, int nbSubdivCircumferenceCircle, Appearance lapp, boolean bSetPickable) {
		Points.Point3f[] points = getCircle(center,normal, radius, nbSubdivCircumferenceCircle );
		return  getPolygonSurfaceShape(	points, lapp, bSetPickable);
	}

	/**
	 * Variant with texture coordinates: RvGeometryManager.getTriangulatedPolygon builds the
	 * geometry first, then an empty shape receives its capabilities, pick flag, appearance and
	 * that geometry in turn.
	 */
	private static Shape3D getPolygonSurfaceShape(Points.Point3f[] points,  Points.Point2f textureCoords[], Appearance lapp, boolean bSetPickable) {
		GeometryArray ga = RvGeometryManager.getTriangulatedPolygon( points, textureCoords );
		
		Shape3D shp = new Shape3D();
		shp.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		shp.setPickable(bSetPickable);
		shp.setAppearance(lapp);
		shp.setGeometry(ga);
		return shp;
	}
	
	/**
	 * Copies both lists into new arrays of the Points types before delegating. The texture array
	 * is sized by the point count, so any slot past the end of the texture list stays null.
	 */
	public static Shape3D getPolygonSurfaceShape(List<Points.Point3f> points, List<Points.Point2f> textureCoords, Appearance lapp, boolean bSetPickable) {
		Points.Point3f[] pts = new Points.Point3f[points.size()]; 
		for (int i=0; i<points.size(); i++) {
			pts[i] = new Points.Point3f(points.get(i));
		}
		Points.Point2f[] texCoords = new Points.Point2f[points.size()]; 
		for (int i=0; i<textureCoords.size(); i++) {
			texCoords[i] = new Points.Point2f(textureCoords.get(i));
		}
		
		return getPolygonSurfaceShape(pts, texCoords, lapp, bSetPickable);
	}
	
	/**
	 * Variant without texture coordinates, built in the same order as the textured variant above.
	 */
	@NotNull
	public static Shape3D getPolygonSurfaceShape(Points.Point3f[] points,  Appearance lapp, boolean bSetPickable) {
		GeometryArray ga = RvGeometryManager.getTriangulatedPolygon( points );
		
		Shape3D shp = new Shape3D();
		shp.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		shp.setPickable(bSetPickable);
		shp.setAppearance( lapp );
		shp.setGeometry( ga );
		return shp;
	}	
	
	/**
	 * Samples an arc of radius length around center, from -halfAngle to +halfAngle about
	 * direction, in the plane spanned by d and dOrtho. A zero direction or zero normal returns
	 * null. The point count is the share of the full-circle subdivisions that the arc covers:
	 * halfAngle divided by π, times nbSubdivCircumferenceCircle, rounded up. Example: halfAngle
	 * π/2 with 8 subdivisions gives 4 points spaced π/4 apart, at -π/2, -π/4, 0 and π/4; the loop
	 * stops before it reaches +halfAngle.
	 */
	public static Points.Point3f[] getArcCircle(Points.Point3f center, boolean bJoinCenter, Vectors.Vector3f direction, Vectors.Vector3f normal, float halfAngle, float length, int nbSubdivCircumferenceCircle) {
		Vectors.Vector3f d = new Vectors.Vector3f(direction);
		if (d.length() == 0) {
			return null;
		}
		d.normalize();
	
		Vectors.Vector3f n = new Vectors.Vector3f(normal);
		if (n.length() == 0) {
			return null;
		}
		n.normalize();

		// dOrtho comes from n and d through RvUtilGeom.produitVectoriel and is normalized. Each
		// arc point then combines cos of its angle along d with sin of its angle along dOrtho,
		// scaled by length.
		Vectors.Vector3f dOrtho = RvUtilGeom.produitVectoriel(n, d);
		dOrtho.normalize();
		
		float ratio = (halfAngle / 3.1415927F);
		int nbPtsArc = (int) Math.ceil(nbSubdivCircumferenceCircle * ratio);

		float deltaAngle = 2 * halfAngle / nbPtsArc;
		int nbPts = nbPtsArc;
		if (bJoinCenter) {
			nbPts++;
		}
		if (nbPts < 0) {
			nbPts = -nbPts;
		}
		Points.Point3f[] points = new Points.Point3f[nbPts];
		float currAngle = -halfAngle;
		for (int i = 0; i < nbPtsArc; i++) {
			Points.Point3f aPoint = new Points.Point3f();
			float sinAngle = (float) Math.sin(currAngle);
			float cosAngle = (float) Math.cos(currAngle);

			aPoint.x = center.x + length * (cosAngle * d.x + sinAngle * dOrtho.x);
			aPoint.y = center.y + length * (cosAngle * d.y + sinAngle * dOrtho.y);
			aPoint.z = center.z + length * (cosAngle * d.z + sinAngle * dOrtho.z);

			points[i] = aPoint;
			currAngle += deltaAngle;
		}
		// With bJoinCenter the center becomes the last point, so an outline that joins its end
		// back to its start passes through the center.
		if (bJoinCenter) {
			Points.Point3f aPoint = new Points.Point3f(center);
			points[nbPts - 1] = aPoint;
		}
		return (points);
	}

	/**
	 * A zero normal returns null. Otherwise a frame is set up with its origin at center and n as
	 * its vertical axis, and the circle is sampled in that frame.
	 */
	public static Points.Point3f[] getCircle(Points.Point3f center, Vectors.Vector3f normal, float radius, int nbSubdivCircumferenceCircle) {
		Vectors.Vector3f n = new Vectors.Vector3f(normal);
		if (n.length() == 0) {
			return null;
		}
		n.normalize();
		
		RvCartesianSystem cartesian = new RvCartesianSystem();
		cartesian.setOrigin(center);
		cartesian.setVerticalAxis(n, false);
		
		return (getCircle(cartesian, radius, nbSubdivCircumferenceCircle ));
	}
	
	/**
	 * The points go counterclockwise in the frame's local XY plane at local z 0. They start on
	 * local +Y at angle π/2 and step by 2π divided by the subdivision count, and the frame maps
	 * each one to global coordinates. Example: 4 subdivisions and radius 1 give the local points
	 * (0,1), (-1,0), (0,-1) and (1,0). The first point is not repeated at the end.
	 */
	public static Points.Point3f[] getCircle(RvCartesianSystem cartesian, double radius, int nbSubdivCircumferenceCircle)  {
		
		int nbPtsArc = nbSubdivCircumferenceCircle;
		float deltaAngle = 6.2831855F / nbPtsArc;
		int nbPts = nbPtsArc;
		Points.Point3f[] points = new Points.Point3f[nbPts];
		float currAngle = 1.5707964F;
		for (int i = 0; i < nbPtsArc; i++) {
			Points.Point3f aPoint = new Points.Point3f();
			float sinAngle = (float) Math.sin(currAngle);
			float cosAngle = (float) Math.cos(currAngle);

			aPoint.x = (float) cartesian.getGlobalX(radius * cosAngle, radius * sinAngle, 0);
			aPoint.y = (float) cartesian.getGlobalY(radius * cosAngle, radius * sinAngle, 0);
			aPoint.z = (float) cartesian.getGlobalZ(radius * cosAngle, radius * sinAngle, 0);

			points[i] = aPoint;
			currAngle += deltaAngle;
		}
		return (points);
	}

	

	public static TransformGroup createSegment3D(Points.Point3f P1, Points.Point3f P2, float epsilon, float radius, int nbSubdivSection, Appearance lapp, boolean bSetPickable) {
		// objectif: positionner et orienter un cylindre entre P1 et P2, raccourci de epsilon à chaque extrémité
		// dans Java3D l'axe Y correspond à l'axe du cylindre, centré par défaut en (0,0,0)
		// l'axe Y est aligné sur P1P2 et le centre du cylindre est placé au milieu de P1*P2*
		
		Vectors.Vector3f axisYinCylinderRef = new Vectors.Vector3f(0.0f, 1.0f, 0.0f);
		// Unit direction from P1 to P2. Both ends move inward by epsilon along it, and the
		// cylinder height is the distance that remains. Example: P1 (0,0,0), P2 (0,4,0) and
		// epsilon 1 give P1* (0,1,0), P2* (0,3,0) and a height of 2.
		Vectors.Vector3f axisYinCylinderRefTransf  = new Vectors.Vector3f(P2.x-P1.x,P2.y-P1.y,P2.z-P1.z);
		axisYinCylinderRefTransf.normalize();

		Points.Point3f P1star = new Points.Point3f();
		P1star.set(P1.x+epsilon*axisYinCylinderRefTransf.x,P1.y+epsilon*axisYinCylinderRefTransf.y,P1.z+epsilon*axisYinCylinderRefTransf.z);
		Points.Point3f P2star = new Points.Point3f();
		P2star.set(P2.x-epsilon*axisYinCylinderRefTransf.x,P2.y-epsilon*axisYinCylinderRefTransf.y,P2.z-epsilon*axisYinCylinderRefTransf.z);
		float height = (float) RvUtilGeom.distance(P1star, P2star); 
		Cylinder anEdge = new Cylinder(radius, height, Cylinder.GENERATE_NORMALS | Cylinder.ENABLE_APPEARANCE_MODIFY, nbSubdivSection, 1, lapp);
		anEdge.setCapability(76);
		anEdge.setAppearance(lapp);
		anEdge.setPickable(bSetPickable);

		
		Matrices.Mat4f mtx = new Matrices.Mat4f();
		// The rotation columns are rotAxis, the segment direction and axisZ, in that order, so the
		// middle column carries the cylinder's local Y axis onto the segment direction.
		Vectors.Vector3f rotAxis = RvUtilGeom.produitVectoriel(axisYinCylinderRef, axisYinCylinderRefTransf);
		
		// When rotAxis has zero length the identity rotation is kept, and the cylinder stays on
		// its default Y axis.
		if (rotAxis.length() == 0) {
			mtx.m00 = 1f;
			mtx.m10 = 0.f;
			mtx.m20 = 0.f;
			
			mtx.m01 = 0.f;
			mtx.m11 = 1f;
			mtx.m21 = 0.f;
			
			mtx.m02 = 0.f;
			mtx.m12 = 0.f;
			mtx.m22 = 1f;
			
		} else {
			rotAxis.normalize();
			Vectors.Vector3f axisZ = RvUtilGeom.produitVectoriel(rotAxis, axisYinCylinderRefTransf);
			axisZ.normalize();
			
			mtx.m00 = rotAxis.x;
			mtx.m10 = rotAxis.y;
			mtx.m20 = rotAxis.z;

			mtx.m01 = axisYinCylinderRefTransf.x;
			mtx.m11 = axisYinCylinderRefTransf.y;
			mtx.m21 = axisYinCylinderRefTransf.z;

			mtx.m02 = axisZ.x;
			mtx.m12 = axisZ.y;
			mtx.m22 = axisZ.z;
		}		
		// The translation is P1* plus half the height along the direction, which is the midpoint
		// of P1*P2*; m33 = 1 completes the affine matrix.
		mtx.m03 = P1star.x + 0.5f * height * axisYinCylinderRefTransf.x;
		mtx.m13 = P1star.y + 0.5f * height * axisYinCylinderRefTransf.y;
		mtx.m23 = P1star.z + 0.5f * height * axisYinCylinderRefTransf.z;
		
		mtx.m33 = 1;
		
		Transform3D transform = new Transform3D();
		transform.set(mtx);
		TransformGroup TG = new TransformGroup(transform);
		TG.addChild(anEdge);
		
		return (TG);
	}
	
	/**
	 * Builds a textured quad of 2·halfSizeU by 2·halfSizeV, centred on its local origin at z 0,
	 * with texture corners running counterclockwise from (0,0) at the lower left to (1,1) at the
	 * upper right. The quad is placed by the matrix from getPointLikeShapeMatrix. In
	 * ROTATE_ABOUT_POINT mode the OrientedShape3D turns it to face the viewer around
	 * rotationPoint. A null appearance is replaced by a new default Appearance.
	 */
	public static TransformGroup createPointLikeShapeTG(@NotNull RvCartesianSystem viewCartesian, Points.Point2d anchor, double offsetScaleFactor, double halfSizeU,double halfSizeV, Appearance app, boolean bPickable) {
		QuadArray square = new QuadArray (4, QuadArray.COORDINATES | QuadArray.TEXTURE_COORDINATE_2);	
		square.setCoordinate (0, new Points.Point3d(-halfSizeU, -halfSizeV, 0));
		square.setCoordinate (1, new Points.Point3d(halfSizeU,  -halfSizeV, 0));
		square.setCoordinate (2, new Points.Point3d(halfSizeU,   halfSizeV, 0));
		square.setCoordinate (3, new Points.Point3d(-halfSizeU,  halfSizeV, 0));
		square.setTextureCoordinate(0, 0, new TexCoord2f(0.0f, 0.0f));
		square.setTextureCoordinate(0, 1, new TexCoord2f(1.0f, 0.0f));
		square.setTextureCoordinate(0, 2, new TexCoord2f(1.0f, 1.0f));
		square.setTextureCoordinate(0, 3, new TexCoord2f(0.0f, 1.0f));

		Matrices.Mat4d mtx = getPointLikeShapeMatrix(viewCartesian, anchor, offsetScaleFactor, halfSizeU,halfSizeV);
			
		Transform3D transf = new Transform3D(mtx);


		Points.Point3f rotationPoint = new Points.Point3f();
		// anchor is a fraction of the quad, with (0.5, 0.5) at its centre. Without an anchor the
		// rotation point stays at the local origin. Example: anchor (0,0) with half sizes 2 and 1
		// gives deltaU = 2 and deltaV = -1, so the rotation point is (2,-1,0).
		if (anchor != null) {
			double anchorPercentx = anchor.x - 0.5;
			double anchorPercenty = anchor.y - 0.5;
			
			double deltaU=  -anchorPercentx*2 * halfSizeU;
			double deltaV=  anchorPercenty*2  * halfSizeV;
			rotationPoint.set ( (float) deltaU, (float) deltaV, 0f);
		}
		
		TransformGroup squareTG = new TransformGroup(transf);	
		squareTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

		OrientedShape3D shp = new OrientedShape3D();
		shp.setAlignmentMode(OrientedShape3D.ROTATE_ABOUT_POINT) ;
		shp.setRotationPoint(rotationPoint);
		
		shp.addGeometry(square);
		shp.setAppearance((app!=null) ? app : new Appearance());
		shp.setPickable(bPickable);
		shp.setCapability(OrientedShape3D.ALLOW_APPEARANCE_WRITE);
		
		squareTG.addChild(shp); 
		return squareTG;
	}

	/**
	 * Copies the view frame's origin, then moves the copy along the frame's X and Y axes by the
	 * same anchor shifts that createPointLikeShapeTG uses, each scaled by offsetScaleFactor. The
	 * inner-to-parent transform is read with that shifted origin, and offsetScaleFactor is then
	 * passed to setScale on the returned matrix.
	 */
	private static Matrices.Mat4d getPointLikeShapeMatrix(@NotNull RvCartesianSystem viewCartesian, Points.Point2d anchor, double offsetScaleFactor, double halfSizeU,double halfSizeV) {
		Points.Point3f rotationPoint = new Points.Point3f();
		
		Points.Point3d anchorPos = new Points.Point3d(viewCartesian.origin());
		Points.Point3d savedOrigin = new Points.Point3d(viewCartesian.origin());
		Vectors.Vector3d axisU = viewCartesian.axisX_double();
		Vectors.Vector3d axisV = viewCartesian.axisY_double();
		
		if (anchor != null) {
			double anchorPercentx = anchor.x - 0.5;
			double anchorPercenty = anchor.y - 0.5;
			
			double deltaU=  -anchorPercentx*2 * halfSizeU;
			double deltaV=  anchorPercenty*2  * halfSizeV;
			rotationPoint.set ( (float) deltaU, (float) deltaV, 0f);
			
			anchorPos = RvUtilGeom.additionne(anchorPos, axisU, offsetScaleFactor * (deltaU));
			anchorPos = RvUtilGeom.additionne(anchorPos, axisV, offsetScaleFactor * (deltaV));
			// The origin of the frame passed in is moved only while the matrix is read, and is
			// restored afterwards.
			viewCartesian.setOrigin(anchorPos);
		}
		Matrices.Mat4d mtx = null;

		mtx = viewCartesian.getTransformInnerToParent();
		// This restore must come after getTransformInnerToParent, so that the matrix keeps the
		// shifted origin while the caller's frame gets its own origin back.
		viewCartesian.setOrigin(savedOrigin);
		mtx.setScale(offsetScaleFactor);
		return mtx;
	}	
	/**
	 * Builds a segment with Point3d ends and no epsilon shift. It grants the same broad set of
	 * capabilities as getPolyline, unlike the epsilon form of getSegment.
	 */
	public static LineArray getSegment(double x1, double y1, double z1, double x2, double y2, double z2, Col3f col) {
		Points.Point3d points[] =  new Points.Point3d[2];
		points[0] = new Points.Point3d(x1,y1,z1);
		points[1] = new Points.Point3d(x2,y2,z2);

		Col3f[] colors = null;
		if (col!=null) {
			colors = new Col3f[2];
			colors[0] = new Col3f(col);
			colors[1] = new Col3f(col);
		}
		
		int vertexFormat = (colors==null) ? GeometryArray.COORDINATES : GeometryArray.COORDINATES | GeometryArray.COLOR_3;
		LineArray lArray = new LineArray(2, vertexFormat);
		lArray.setCapability(LineArray.ALLOW_COORDINATE_READ);
		lArray.setCapability(LineArray.ALLOW_COORDINATE_WRITE);
		lArray.setCapability(LineArray.ALLOW_COLOR_READ);
		lArray.setCapability(LineArray.ALLOW_COLOR_WRITE);
		lArray.setCapability(LineArray.ALLOW_COUNT_READ);
		lArray.setCapability(LineArray.ALLOW_COUNT_WRITE);
		lArray.setCapability(LineArray.ALLOW_REF_DATA_READ);
		lArray.setCapability(LineArray.ALLOW_REF_DATA_WRITE);
		lArray.setCapability(LineArray.ALLOW_TEXCOORD_READ);
		lArray.setCapability(LineArray.ALLOW_TEXCOORD_WRITE);
		lArray.setCapability(LineArray.ALLOW_INTERSECT);
		lArray.setCapability(LineArray.ALLOW_FORMAT_READ);
		
		lArray.setCoordinates(0,  points);
		if (colors!=null) {
			lArray.setColors(0,  colors);
		}
		return lArray;
	}
}

/*
 * Projects a planar 3D polygon into a compact 2D description and answers geometric queries on 2D
 * polygons. getInnerFields places the valid vertices in a local frame. It packs vertex
 * coordinates, unit edge directions, edge lengths, the 2D bounds and, when needed, the source
 * vertex indices into either a float array or a big-endian byte array, and records where each
 * section starts in a startIndices array. The static accessors read those sections back, and each
 * call must get the same startIndices and the same compress flag that were used when packing. The
 * remaining methods work on lists of Point2d: point-in-polygon by crossing count, point-to-polygon
 * distance, intersection through java.awt.geom.Area, convexity, area, and scanline rasterization
 * of a convex polygon.
 */
package algo.primitives;

import io.CountingDataOutputStream;

import java.awt.Polygon;
import java.awt.geom.Area;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

import rv3D.NotNull;

import settings.RvAlgoSettings;

import tuples.Points.Point2d;
import tuples.Vectors.Vector2d;
import tuples.Vectors.Vector3d;

import util.gen.RvBoundingBox;
import util.gen.RvBoundingBox2D;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;

//---------------------------------------------------------------------------------
//---------------------------------------------------------------------------------
// Classe regroupant les méthodes utiles manipulation de polygones 3D
//---------------------------------------------------------------------------------
//---------------------------------------------------------------------------------

public class RvAlgoPolygon2D {
	//=========================================================================================================
	public static final float scaleFactor2D = 100000f;

	/**
	 * Positions in the startIndices array built by getInnerFields. Each slot holds where that
	 * section starts: a float index when uncompressed, a byte offset when compressed, or -1 for a
	 * section that was not written.
	 */
	public static final short sectionVertex       = 0; // liste des sommets du polygone
	public static final short sectionEdge         = 1; // cos, sin des arêtes du polygone
	public static final short sectionLength       = 2; // longueurs des arêtes du polygone
	public static final short sectionBB           = 3; // bounding box
	public static final short sectionValidVertices= 4; // indices des sommets valides dans le polygone 3D

	/**
	 * Keys of the map returned by getInnerFields. key_bytes is filled only in compressed mode,
	 * key_innerFields only in uncompressed mode, and key_polygonAWT only when the AWT option is
	 * set.
	 */
	public static final String key_cartesian     = "cartesian";
	public static final String key_bb            = "bb";
	public static final String key_startIndices  = "startIndices";
	public static final String key_bytes         = "bytes";
	public static final String key_innerFields   = "innerFields";
	public static final String key_polygonAWT    = "polygonAWT";
	//===============================================================================
	// Stockage des attributs géométriques ou sémantiques des entités en mémoire
	//===============================================================================
	public static Map<String, Object> getInnerFields(
		@NotNull List<?> polygon,
		boolean bCompress,
		boolean bWithAWT
	) {
		
		// Returns null when the coordinates cannot be read, when fewer than three vertices are
		// valid, or when no normal can be computed. Otherwise the map holds the local frame, the
		// 3D bounding box, startIndices, and either the float array or the byte array, plus an AWT
		// polygon when bWithAWT is set. Coordinates come as a flat array with three values per
		// vertex.
		double[] coords = IRvPolygonCalculator.getCoordinates(polygon);
		if (coords == null)
			return null;

		// The number of valid positions in coords decides everything that follows; a polygon
		// reduced to a point or a segment is rejected here.
		List<Integer> validIndices = IRvPolygonCalculator.getValidVertexIndices(coords);
		int nbValidVertices = validIndices != null ? validIndices.size() : 0;
		if (nbValidVertices < 3) // lignes, points...
			return null;

		// Valid vertices are copied contiguously, so vertex k of validCoords is source vertex
		// validIndices.get(k). someInvalidVertex turns true as soon as a kept vertex has shifted:
		// source indices 0,2,3 differ at position 1. Vertices dropped only from the end are caught
		// by the size check after the loop.
		double[] validCoords = new double[3*nbValidVertices];
		boolean someInvalidVertex = false;
		for (int i = 0; i< nbValidVertices; i++) {
			int validInd = validIndices.get(i);
			if (validInd != i)
				someInvalidVertex = true;
			validCoords[3*i] = coords[3*validInd];
			validCoords[3*i+1] = coords[3*validInd+1];
			validCoords[3*i+2] = coords[3*validInd+2];
		}
		if (nbValidVertices != polygon.size())
			someInvalidVertex = true;

		// The plane normal of the cleaned polygon becomes the local Z axis; without it no 2D frame
		// can be built, so the polygon is rejected.
		Vector3d axisZ = RvAlgoPolygon.normaleAuPolygone(validCoords);
		if (axisZ == null) 
			return null;

		double[] P1 = new double[3];
		double[] P2 = new double[3];
		double[] P3 = new double[3];
		IRvPolygonCalculator.getPoint(validCoords, 0, P1);
		IRvPolygonCalculator.getPoint(validCoords, 1, P2);
		IRvPolygonCalculator.getPoint(validCoords, 2, P3);
		//-----------------------------------------------
		// Système cartésien attaché au sommet A du polygone
		RvCartesianSystem cartesian = new RvCartesianSystem();
		// Local frame: origin at the first valid vertex, X along the unit vector from the first to
		// the second vertex, and Y as Z cross X, which with X lying in the plane makes X, Y, Z
		// right-handed.
		cartesian.setOrigin(P1);
		Vector3d axisX = RvUtilGeom.vecteurUnitaire(P1, P2);
		Vector3d axisY = RvUtilGeom.produitVectoriel(axisZ, axisX);

		cartesian.setAxis(axisX, axisY, false, false);
		//-----------------------------------------------
		RvBoundingBox bb = new RvBoundingBox();

		// Three parallel lists filled in one pass: n 2D vertices, n unit edge directions and n
		// edge lengths, where edge i goes from vertex i to vertex (i+1) mod n.
		List<Point2d> validVertices2d = new ArrayList<>();
		List<Vector2d> aretesNormalisees = new ArrayList<>();
		List<Double> longueursAretes = new ArrayList<>();

		RvBoundingBox2D bounds = new RvBoundingBox2D();
		
		// vert is the same array as P1 and is reused as the buffer for every later vertex. The
		// first vertex is projected and recorded before the loop, so the loop only has to add each
		// edge's end point.
		double[] vert = P1;
		bb.add(vert);
		double x1 = cartesian.getLocalX(vert);
		double y1 = cartesian.getLocalY(vert);
		validVertices2d.add(new Point2d(x1, y1));
		bounds.add(x1, y1);
		// Iteration i reads vertex (i+1) mod n. The last iteration wraps to vertex 0 to close the
		// polygon, so its point is not added again as a vertex but still yields the closing edge.
		// For a triangle, the iterations read vertices 1, 2, 0 and give edges 0-1, 1-2, 2-0.
		for (int i = 0; i < nbValidVertices; i++) {
			//--------------------------------------------------------------
			IRvPolygonCalculator.getPoint(validCoords, (i+1)%nbValidVertices, vert);
			bb.add(vert);
			double x2 = cartesian.getLocalX(vert);
			double y2 = cartesian.getLocalY(vert);

			if (i != nbValidVertices-1)
				validVertices2d.add(new Point2d(x2, y2));

			bounds.add(x2, y2);

			Vector2d P1P2 = new Vector2d(x2-x1, y2-y1);
			double length = P1P2.length();
			// A zero-length edge is kept as the zero vector with length 0, so the edge lists stay
			// aligned with the vertex indices.
			if (length != 0) 
				P1P2.normalize();

			aretesNormalisees.add(P1P2);
			longueursAretes.add(length);

			// pour faire circuler la courbe du vertex précédent au prochain
			x1 = x2;
			y1 = y2;
		}

		Map<String, Object> mapInnerFields = new HashMap<>();

		// One slot per section constant; slot 4 stays -1 when every source vertex was kept in its
		// place.
		int[] startIndices = new int[5];
		// startIndices[0], début des valeurs des sommets

		if (!bCompress) {			
			// Uncompressed layout: the count, then 2n vertex coordinates unless the AWT polygon
			// holds them, 2n edge cosines and sines, n lengths, 4 bounds and, only when vertices
			// were dropped or shifted, a count followed by n source indices. For an all-valid
			// triangle without AWT, the sections start at 1, 7, 13 and 16, the bounds end at 19,
			// and slot 4 is -1.
			int ctr = 0;
			int size = 1 + (!bWithAWT ? 2*nbValidVertices : 0) + 2*nbValidVertices + nbValidVertices + 4;
			size++;
			if(someInvalidVertex)
				size += 1 + nbValidVertices;
			float[] innerFields = new float[size];
			innerFields[ctr++] = (float) nbValidVertices;
			//-----------------------------------------------
			// Sommets du polygone 2D
			if (bWithAWT) {
				// In AWT mode the vertex section is absent, marked by -1. Coordinates are
				// multiplied by scaleFactor2D and truncated to int, so 0.123456789 becomes 12345
				// and reads back as 0.12345. A scaled value beyond the int range saturates at
				// Integer.MAX_VALUE or MIN_VALUE.
				startIndices[0] = -1;
				Polygon polygonAWT = new Polygon();
				for (Point2d p : validVertices2d)
					polygonAWT.addPoint((int)(scaleFactor2D*p.x), (int)(scaleFactor2D*p.y));
				mapInnerFields.put(key_polygonAWT, polygonAWT);
			}
			else {
				startIndices[0] = 1;
				for (Point2d p : validVertices2d) {
					innerFields[ctr++] =(float) p.x;
					innerFields[ctr++] =(float) p.y;
				}
			}
			//-----------------------------------------------
			// Vecteurs normalisés de chacune des arêtes du polygone
			startIndices[1] = ctr;
			// Each edge contributes the cosine and sine of its direction in the local frame, two
			// floats per edge, in the same order as the vertices.
			for (Vector2d n : aretesNormalisees) {
				innerFields[ctr++] = (float) n.x;// cosinus
				innerFields[ctr++] = (float) n.y;// sinus
			}
			//-----------------------------------------------
			// Longueurs associées aux arêtes du polygone
			startIndices[2] = ctr;
			for (double len : longueursAretes)
				innerFields[ctr++] = (float) len;
			//-----------------------------------------------
			// OBB du polygone
			startIndices[3] = ctr;
			
			// These are the bounds of the projected 2D vertices, stored as minU, minV, maxU, maxV.
			Point2d min = bounds.min();
			Point2d max = bounds.max();
			innerFields[ctr++] = min.xf();
			innerFields[ctr++] = min.yf();
			innerFields[ctr++] = max.xf();
			innerFields[ctr++] = max.yf();
			
			mapInnerFields.put(key_innerFields, innerFields);
			//-----------------------------------------------
			// Etant donnée la majorité d'entités valides pour lesquelles les deux nombres sont identiques,
			// on n'alloue pas la mémoire ici...
			startIndices[4] = someInvalidVertex ? ctr:-1;
			// Indices are stored as floats, which is exact only while they stay below 2^24; the
			// count written first equals nbValidVertices.
			if(someInvalidVertex) {
				innerFields[ctr++] = (float) validIndices.size();
				for (int validInd : validIndices)
					innerFields[ctr++] = (float) validInd;
			}
		}
		else {
			// Compressed mode writes the same sections in the same order, each float as four
			// big-endian bytes, and startIndices takes byte offsets from the stream's running
			// count before each section. For an all-valid triangle without AWT: count at 0,
			// vertices at 4, edges at 28, lengths at 52, bounds at 64, 80 bytes in all.
			ByteArrayOutputStream baos= new ByteArrayOutputStream();
			CountingDataOutputStream ctdos= new CountingDataOutputStream(baos);
			try {
				ctdos.write(floatToByteArray((float) nbValidVertices));

				if (bWithAWT) {
					startIndices[0] = -1;
					Polygon polygonAWT = new Polygon();
					for (Point2d p : validVertices2d)
						polygonAWT.addPoint((int)(scaleFactor2D*p.x), (int)(scaleFactor2D*p.y));
					mapInnerFields.put(key_polygonAWT, polygonAWT);
				}
				else {
					startIndices[0] = (int) ctdos.getByteCount();
					for (Point2d p : validVertices2d) {
						ctdos.write(floatToByteArray((float)p.x));
						ctdos.write(floatToByteArray((float)p.y));
					}
				}
				//-----------------------------------------------
				// Vecteurs normalisés de chacune des arêtes du polygone
				startIndices[1] = (int) ctdos.getByteCount();
				for (Vector2d n : aretesNormalisees) {
					ctdos.write(floatToByteArray((float)n.x));
					ctdos.write(floatToByteArray((float)n.y));
				}
				//-----------------------------------------------
				// Longueurs associées aux arêtes du polygone
				startIndices[2] = (int) ctdos.getByteCount();
				for (double len : longueursAretes)
					ctdos.write(floatToByteArray((float) len));
				//-----------------------------------------------
				// OBB du polygone
				startIndices[3] = (int) ctdos.getByteCount();
				Point2d min = bounds.min();
				Point2d max = bounds.max();
				ctdos.write(floatToByteArray(min.xf()));
				ctdos.write(floatToByteArray(min.yf()));
				ctdos.write(floatToByteArray(max.xf()));
				ctdos.write(floatToByteArray(max.yf()));
				//-----------------------------------------------
				// Etant donnée la majorité d'entités valides pour lesquelles les deux nombres sont identiques,
				// on n'alloue pas la mémoire ici...
				startIndices[4] = someInvalidVertex ? (int) ctdos.getByteCount() : -1;
				if(someInvalidVertex) {
					ctdos.write(floatToByteArray((float) validIndices.size()));
					for (int validInd : validIndices)
						ctdos.write(floatToByteArray((float)validInd));
				}
			}
			catch(Exception e) {Rvlog.logger.debug(Rvlog.toString(e));}
			// If a write throws, the exception is only logged at debug level, and the bytes
			// written up to that point are still stored under key_bytes.
			byte[] bytes = baos.toByteArray();
			mapInnerFields.put(key_bytes, bytes);
		}

		// The frame and the 3D box are stored in both modes; getLocalX and getLocalY of the frame
		// map a 3D point into the same coordinates as the packed vertices.
		mapInnerFields.put(key_cartesian, cartesian);
		mapInnerFields.put(key_bb, bb);

		mapInnerFields.put(key_startIndices, startIndices);

		return mapInnerFields;
	}
	//---------------------------------------------------------------------------------
	private static float readFloat(byte[] bytes, int startPos) {
		// Rebuilds the int from four bytes, most significant first, as written by
		// floatToByteArray. The top byte needs no mask because its sign extension is shifted out.
		// The others are masked with 0xFF so that a negative byte does not fill the higher bits
		// with ones.
		int intBits = bytes[startPos] << 24 | (bytes[startPos+1] & 0xFF) << 16 | (bytes[startPos+2] & 0xFF) << 8 | (bytes[startPos+3] & 0xFF);
		return Float.intBitsToFloat(intBits);
	}
	//---------------------------------------------------------------------------------
	private static byte[] floatToByteArray(float value) {
		// Splits the IEEE 754 bit pattern into four bytes, most significant first, matching
		// readFloat; each byte cast keeps only the low eight bits of its shift.
		int intBits = Float.floatToIntBits(value);
		return new byte[] {
				(byte) (intBits >> 24), (byte) (intBits >> 16), (byte) (intBits >> 8), (byte) (intBits)};
	}
	//---------------------------------------------------------------------------------
	public static int nbVertices(Object innerFields, boolean bCompress) {
		// The count is always the first value, at float index 0 or byte offset 0. innerFields must
		// be the byte array from key_bytes when bCompress is true and the float array from
		// key_innerFields otherwise, or the cast fails.
		return bCompress ? (int)readFloat((byte[])innerFields, 0): (int)((float[])innerFields)[0];
	}
	//---------------------------------------------------------------------------------
	public static float getVertexU(int i, Object innerFields, int[] startIndices, boolean bCompress, Polygon polygonAWT) {
		// A non-null AWT polygon takes precedence, all other arguments are then ignored, and the
		// stored int is divided back by scaleFactor2D. Otherwise vertex i sits at float index
		// startIndices[0]+2i or byte offset startIndices[0]+8i, because each vertex holds two
		// floats of four bytes each.
		if (polygonAWT != null) 
			return (float)(polygonAWT.xpoints[i]) / scaleFactor2D;

		return bCompress ? readFloat((byte[])innerFields, startIndices[0]+i*8) : ((float[])innerFields)[startIndices[0]+i*2];
	}
	//---------------------------------------------------------------------------------
	public static float getVertexV(int i, Object innerFields, int[] startIndices, boolean bCompress, Polygon polygonAWT) {
		if (polygonAWT != null) 
			return (float)(polygonAWT.ypoints[i]) / scaleFactor2D;

		// V is the second float of the pair, one index or four bytes after U.
		return bCompress ? readFloat((byte[])innerFields, startIndices[0]+i*8+4) : ((float[])innerFields)[startIndices[0]+i*2+1];
	}
	//---------------------------------------------------------------------------------
	public static float getEdgeU(int i, Object innerFields, int[] startIndices, boolean bCompress) {
		// Cosine of edge i, the edge from vertex i to vertex (i+1) mod n, read with the same
		// two-float stride as the vertices.
		return bCompress ? readFloat((byte[])innerFields, startIndices[1]+i*8) : ((float[])innerFields)[startIndices[1]+i*2];
	}
	//---------------------------------------------------------------------------------
	public static float getEdgeV(int i, Object innerFields, int[] startIndices, boolean bCompress) {
		// Sine of edge i; both components are 0 for a zero-length edge.
		return bCompress ? readFloat((byte[])innerFields, startIndices[1]+i*8+4) : ((float[])innerFields)[startIndices[1]+i*2+1];
	}
	//---------------------------------------------------------------------------------
	public static float getLength(int i, Object innerFields, int[] startIndices, boolean bCompress) {
		// Lengths take one float per edge, so the stride is one index or four bytes.
		return bCompress ? readFloat((byte[])innerFields, startIndices[2]+i*4) : ((float[])innerFields)[startIndices[2]+i];
	}
	//-----------------------------------------------
	public static float getMinU(Object innerFields, int[] startIndices, boolean bCompress) {
		// The four bounds are consecutive: minU, minV, maxU, maxV at byte offsets 0, 4, 8, 12 from
		// the section start, or float offsets 0 to 3.
		return bCompress ? readFloat((byte[])innerFields, startIndices[3])   : ((float[])innerFields)[startIndices[3]];
	}
	//---------------------------------------------------------------------------------
	public static float getMinV(Object innerFields, int[] startIndices, boolean bCompress) {
		return bCompress ? readFloat((byte[])innerFields, startIndices[3]+4) : ((float[])innerFields)[startIndices[3]+1];
	}
	//---------------------------------------------------------------------------------
	public static float getMaxU(Object innerFields, int[] startIndices, boolean bCompress) {
		return bCompress ? readFloat((byte[])innerFields, startIndices[3]+8) : ((float[])innerFields)[startIndices[3]+2];
	}
	//---------------------------------------------------------------------------------
	public static float getMaxV(Object innerFields, int[] startIndices, boolean bCompress) {
		return bCompress ? readFloat((byte[])innerFields, startIndices[3]+12) : ((float[])innerFields)[startIndices[3]+3];
	}
	//---------------------------------------------------------------------------------
	public static List<Integer> getSourceVertexIndices(Object innerFields, int[] startIndices, boolean bCompress) {
		// Maps each local vertex back to its position in the source polygon. When slot 4 is -1
		// nothing was dropped or shifted, so the mapping is the identity 0..n-1. In that case a
		// non-positive count gives null rather than an empty list.
		List<Integer> srcIndices = new ArrayList<>();

		if (startIndices[sectionValidVertices] == -1) {
			int nbV = nbVertices(innerFields, bCompress);
			if (nbV<=0)
				return null;
			//---------------------------------------------
			for (int i=0; i<nbV; i++)
				srcIndices.add(i);
			return srcIndices;
		}
		// Otherwise the section starts with its own count, followed by one index per local vertex,
		// one float or four bytes apart. Stored values 4, 0, 2, 3, 4 give the list 0, 2, 3, 4.
		int nbValidIndices = bCompress ? (int)readFloat((byte[])innerFields, startIndices[sectionValidVertices]):(int)((float[])innerFields)[startIndices[sectionValidVertices]];
		for (int i=0; i<nbValidIndices; i++) {
			int ind = bCompress ? (int)readFloat((byte[])innerFields, startIndices[sectionValidVertices]+4+4*i):(int)((float[])innerFields)[startIndices[sectionValidVertices]+1+i];
			srcIndices.add(ind);
		}
		return srcIndices;
	}
	//---------------------------------------------------------------------------------
	//=====================================================================================
	// Fonction appartenance d'un point à un polygone plan (fonction appelée couramment)
	// Version FAST avec toutes les données pré-calculées.
	private static boolean testAppartenancePointPolygoneFast(double x, double y, List<Point2d> polygone, List<Vector2d> aretesNormalisees, List<Double> longueursAretes, RvBoundingBox2D bounds, double tolerance) {
		// Crossing-count test: a line from (x, y) in direction (1, 0) is tested against each edge
		// using the precomputed unit directions and lengths, and an odd count means inside. Fewer
		// than three vertices is always outside, and a point outside the optional bounds is
		// rejected before any edge is tested.
		if (polygone.size()<3) // Sécurité, shape dégénérée...
			return false;
		//---------------------------------------------------------------------------------
		if(bounds != null && !bounds.contains(x, y))
			return false;

		Point2d P1 = new Point2d();
		Point2d P2 = new Point2d();
		//---------------------------------------------------------------------------------
		// Pour chaque segment du polygone, on teste s'il intersecte une droite de direction quelconque passant par M
		int nbIntersections = 0;
		// Entry i of both precomputed lists must describe the edge from vertex i to vertex (i+1)
		// mod n, as built by distanceCarreeAuPolygone.
		Vector2d directionCanonique = new Vector2d(1, 0);
		for (int i = 0; i<polygone.size(); i++) {
			P1 = polygone.get(i);
			P2 = polygone.get((i+1)%polygone.size());

			Vector2d areteNormalisee = aretesNormalisees.get(i);
			double longueurArete = longueursAretes.get(i);

			boolean bIntersecte = RvAlgoSegment.intersecteSegmentFast(x, y, directionCanonique, P1, P2, areteNormalisee, longueurArete, false, tolerance); // O(1)
			if (bIntersecte)
				nbIntersections++;
		}
		//---------------------------------------------------------------------------------
		// Le point est à l'intérieur du polygone s'il a un nombre impair d'intersections avec les segments du polygone
		boolean bAppartienAuPolygone = false;
		if ((nbIntersections % 2) !=0)
			bAppartienAuPolygone = true; 
		return bAppartienAuPolygone;
	}
	//---------------------------------------------------------------------------------
	//=====================================================================================
	// Calcul de la distance euclidienne d'un point au périmètre d'un polygone plan
	// Cette fonction fait des appels à la fonction Fast précédente 
	public static double distanceAuPolygone(double x, double y, List<Point2d> polygone, double tolerance) {
		// Square root of the squared distance: 0 for a point counted as inside, and positive
		// infinity for a null polygon.
		return Math.sqrt(distanceCarreeAuPolygone(x, y, polygone, tolerance));
	}
	//---------------------------------------------------------------------------------
	private static double distanceCarreeAuPolygone(double x, double y, List<Point2d> polygone, double tolerance) {
		// Builds the per-edge data the fast variant expects, keeping zero-length edges as zero
		// vectors, then delegates to it. The bounds cover every vertex and let the membership test
		// discard far points at once.
		if (polygone == null)
			return Double.POSITIVE_INFINITY;

		List<Vector2d> aretesNormalisees = new ArrayList<>();
		List<Double> longueursAretes = new ArrayList<>();

		RvBoundingBox2D bounds = new RvBoundingBox2D();
		bounds.addList2d(polygone);
		for (int i = 0; i< polygone.size(); i++) {
			Point2d P1 = polygone.get(i);
			Point2d P2 = polygone.get((i+1)%polygone.size());

			Vector2d P1P2 = new Vector2d(P2.x-P1.x, P2.y-P1.y);
			double length = P1P2.length();
			if (length != 0) 
				P1P2.normalize();

			aretesNormalisees.add(P1P2);
			longueursAretes.add(length);
		}
		return distanceCarreeAuPolygoneFast(x, y, polygone, aretesNormalisees, longueursAretes, bounds, tolerance);
	}
	//---------------------------------------------------------------------------------
	@Deprecated
	public static double distanceAuPolygoneFast(double x, double y, List<Point2d> polygone, List<Vector2d> aretesNormalisees, List<Double> longueursAretes, RvBoundingBox2D bounds, double tolerance) {
		// Gives the same result as distanceAuPolygone, but the edge data and bounds come from the
		// caller and must be aligned with the vertex list.
		return Math.sqrt(distanceCarreeAuPolygoneFast(x, y, polygone, aretesNormalisees, longueursAretes, bounds, tolerance));
	}
	@Deprecated
	private static double distanceCarreeAuPolygoneFast(double x, double y, List<Point2d> polygone, List<Vector2d> aretesNormalisees, List<Double> longueursAretes, RvBoundingBox2D bounds, double tolerance) {
		//---------------------------------------------------------------------------------
		// 0. On initialise le retour à l'infini si ça ne marche pas
		// On vérifie que toutes les entrées sont non nulles et non vides
		if (polygone == null || polygone.size()==0)
			return Double.POSITIVE_INFINITY;

		if (aretesNormalisees == null || aretesNormalisees.size()==0)
			return Double.POSITIVE_INFINITY;

		if (longueursAretes == null || longueursAretes.size()==0)
			return Double.POSITIVE_INFINITY;

		// 1. Si le point est à l'intérieur du polygone, on retourne instantanément 0 
		boolean bAppartient = testAppartenancePointPolygoneFast(x, y, polygone, aretesNormalisees, longueursAretes, bounds, tolerance);
		// An inside point gives 0 without any edge work. Otherwise the result is the smallest
		// squared distance to an edge segment: for the unit square and the point (2, 0.5) the
		// nearest edge is x = 1, so the result is 1.
		if (bAppartient)
			return 0;

		// 2. Sinon, on calcule les distances avec chacune des arêtes du polygone
		double dist2Min = Double.POSITIVE_INFINITY;
		for (int i = 0; i< polygone.size(); i++) {
			Point2d P1 = polygone.get(i);
			Point2d P2 = polygone.get((i+1)%polygone.size());

			double dist2ToSegment = RvAlgoSegment.distanceCarreeAuSegment(x, y, P1.x, P1.y, P2.x, P2.y); // O(1)
			if (dist2ToSegment < dist2Min)
				dist2Min = dist2ToSegment;
		}
		return dist2Min;
	}
	//---------------------------------------------------------------------------------
	//=====================================================================================
	// Etant donnés deux polygones, retourne true s'ils s'intersectent et false sinon
	@Deprecated
	public static boolean intersectsPolygons(List<?> poly1, List<?> poly2) {

		// Each record is decoded by a parser chosen for the list's contents; an unknown format, or
		// a record that fails to parse, makes the method return false rather than throw.
		BiPredicate<Object, double[]> visitor1 = RvUtil.getPointParser(poly1);
		if(visitor1 == null) return false; //error case

		BiPredicate<Object, double[]> visitor2 = RvUtil.getPointParser(poly2);
		if(visitor2 == null) return false; //error case

		final double[] P = new double[3];

		final Polygon polygon1 = new Polygon();

		for (Object record : poly1) {
			if (!visitor1.test(record, P)) {
				return false;
			}
			// Only x and y are used. They are scaled by 1000 and truncated to int, so detail below
			// a thousandth of a unit is lost, and values beyond the int range saturate.
			polygon1.addPoint((int) (1000 * P[0]), (int) (1000 * P[1]));
		}

		final Polygon polygon2 = new Polygon();

		for (Object record : poly2) {
			if (!visitor2.test(record, P)) {
				return false;
			}
			polygon2.addPoint((int) (1000 * P[0]), (int) (1000 * P[1]));
		}

		// The intersection keeps only the shared region, and isEmpty is true when that region
		// encloses no area, so shapes that only touch along an edge or at a point count as not
		// intersecting.
		Area monArea = new Area(polygon1);
		monArea.intersect(new Area(polygon2));
		return !monArea.isEmpty();
	}

	//-------------------------------------------------------------------------------
	// Test de convexité
	public static boolean isConvex(List<Point2d> polygone) {
		// Unit edge vectors get z = 0, so the z of each cross product gives the turn at a vertex.
		// Zero-length edges stay zero vectors; their cross products, like those of collinear
		// edges, have z = 0 and are ignored below.
		if (polygone.size() == 0)
			return false;
		//---------------------------------------------------------------------------------
		List<Vector3d> aretesNormalisees = new ArrayList<>();
		int indicePremiereAreteValideTrouvee = -1;

		for (int i = 0; i< polygone.size(); i++) {
			Point2d P1 = polygone.get(i);
			Point2d P2 = polygone.get((i+1)%polygone.size());

			Vector3d P1P2 = new Vector3d(P2.x-P1.x, P2.y-P1.y, 0);
			double length = P1P2.length();

			// On vérifie avant tout qu'il y a des arêtes de longueur non nulle
			if (length != 0) {
				P1P2.normalize();
				if (indicePremiereAreteValideTrouvee == -1)
					indicePremiereAreteValideTrouvee = i;
			}

			aretesNormalisees.add(P1P2);
		}

		// Si le polygone est dégénéré...
		if (indicePremiereAreteValideTrouvee == -1)
			return false;
		//---------------------------------------------------------------------------------
		int sign = 0;
		// The first non-zero turn fixes the expected sign, and any later turn of the opposite sign
		// means not convex. For the square (0,0),(1,0),(1,1),(0,1) every turn has z = +1, so it is
		// convex.
		for (int i = 0; i<aretesNormalisees.size(); i++) {
			// Produit vectoriel de deux arêtes consécutives
			Vector3d v1 = aretesNormalisees.get(i);
			Vector3d v2 = aretesNormalisees.get((i+1)%aretesNormalisees.size());

			Vector3d w = RvUtilGeom.produitVectoriel(v1, v2);

			double scal = w.z;
			if (scal != 0) {
				if (sign == 0)
					sign = scal > 0 ? 1:-1;
				else if (scal * sign < 0)
					return false;
			}

		}
		return true;
	}
	//-------------------------------------------------------------------------------
	public static double getArea(List<Point2d> polygone) {
		// Shoelace sum over consecutive pairs, starting with the pair (last, first) so the polygon
		// is closed. For (0,0),(1,0),(1,1),(0,1) the sum is -2, which gives 1. The absolute value
		// makes the result independent of orientation, and an empty list makes get(N-1) throw.
		double area = 0.0;

		int N = polygone.size();
		Point2d previousP = polygone.get(N-1);
		for(Point2d currP : polygone) {
			area += (previousP.x + currP.x) * (previousP.y - currP.y);
			previousP = currP;
		}

		return Math.abs(area/2.0);
	}
	//-------------------------------------------------------------------------------
	//-------------------------------------------------------------------------------
	// Rastérisation d'un polygone convexe 2d
	public static Map<String, Object> rasterizeConvexPolygon(List<Point2d> polygone, double pixelSize) {

		// Samples a grid over the bounding box and returns pixelSize, the grid size, the origin
		// and a row-major flag array, where flags[iy*sizeX+ix] tells whether the sample at
		// (x0+ix*pixelSize, y0+iy*pixelSize) is inside. Returns null for fewer than three points,
		// an invalid box, a degenerate shape or a grid with no inside sample.
		if (RvUtil.isNullOrEmpty(polygone) || polygone.size() < 3)
			return null;
		
		// La boite englobante définit la zone de rastérisation du polygone

		RvBoundingBox2D bb = new RvBoundingBox2D();
		bb.addList2d(polygone);
		
		if (!RvBoundingBox2D.isValid(bb))
			return null;
		//-----------------------------------------------
		List<Point2d> polygonToConsider = polygone;

		// A. On considère trois points P1 P2 P3, avec P2 écarté de P1 de plus d'epsilon et P3 écarté de P2

		Point2d vert1 = polygone.get(0);
		Point2d vert2, vert3;

		int nbPts = polygone.size();

		// vert2 is the first vertex farther than EPSILON from vert1, and vert3 the first later
		// vertex farther than EPSILON from vert2, so near-duplicate points do not hide the
		// orientation.
		int ind = 0;
		vert2 = null;
		for (int i = ind+1; i<nbPts; i++) {
			Point2d P = polygone.get(i);

			double dist = RvUtilGeom.distance(vert1, P);
			if (dist > RvAlgoSettings.EPSILON) {
				vert2 = P;
				ind = i;
				break;
			}
		}
		
		// risque en cas de polygone dégénéré
		if (vert2 == null) 
			return null;

		vert3 = null;
		for (int i = ind+1; i<nbPts; i++) {
			Point2d P = polygone.get(i);

			double dist = RvUtilGeom.distance(vert2, P);
			if (dist > RvAlgoSettings.EPSILON) {
				vert3 = P;
				break;
			}
		}
		
		if (vert3 == null) 
			return null;


		// B. Orientation du polygone par le produit vectoriel des deux premières arêtes
		Vector3d V1 = new Vector3d(vert2.x-vert1.x, vert2.y-vert1.y, 0);
		Vector3d V2 = new Vector3d(vert3.x-vert2.x, vert3.y-vert2.y, 0);

		// A positive z of V1 cross V2 means the first turn is counter-clockwise, and the list is
		// then reversed so the edge functions below are non-negative inside. With clockwise order
		// (0,0),(0,1),(1,1),(1,0), edge 0 gives E = x, which is positive on its right side, the
		// inside.
		Vector3d V = RvUtilGeom.produitVectoriel(V1, V2);
		if (V.z > 0) {
			// Le polygone est dans le sens trigo, on le re-construit dans le sens horaire
			polygonToConsider = new ArrayList<>();
			for (int i = nbPts-1; i>=0; i--) {
				polygonToConsider.add(polygone.get(i));
			}
		}

		// Each edge is kept as its end point and its delta; any point on the edge line gives the
		// same edge function, so the end point serves as the reference.
		double[] Xi = new double[nbPts];
		double[] Yi = new double[nbPts];
		double[] dXi = new double[nbPts];
		double[] dYi = new double[nbPts];
		for (int i = 0; i<nbPts; i++) {
			Point2d P1 = polygonToConsider.get(i);
			Point2d P2 = polygonToConsider.get((i+1)%nbPts);

			Xi[i] = P2.x;
			Yi[i] = P2.y;

			dXi[i] = (P2.x-P1.x);
			dYi[i] = (P2.y-P1.y);
		}

		// The box is inflated by a margin of two pixels, then sizeX = floor(lengthX / pixelSize) +
		// 1. An inflated width of 3.0 with pixelSize 0.5 gives 7 columns at x0, x0+0.5, ...,
		// x0+3.0. Samples fall on grid corners, not pixel centres.
		double margin = 2*pixelSize;
		bb.inflate(margin);
		
		bb.min();

		int sizeX = (int)((bb.lengthX()) / pixelSize) + 1;
		int sizeY = (int)((bb.lengthY()) / pixelSize) + 1;
		int size = sizeX*sizeY;

		boolean[] flags = new boolean[size];

		double x0 = bb.min().x;
		double y0 = bb.min().y;

		// 2-1. On balaie toute la boite englobante pour trouver le premier point dans le polygone
		int ixPivot = -1; 
		int iyPivot = -1;
		for (int iy = 0; iy<sizeY; iy++) {
			double y = y0 + iy*pixelSize;

			for (int ix = 0; ix<sizeX; ix++) {
				double x = x0 + ix*pixelSize;

				// Testons d'abord si le point est dans le polygone à l'aide de la méthode de Pineda
				boolean bPinedaIn = pointInsidePolygonPinedaMethod(x, y, Xi, Yi, dXi, dYi);

				if(bPinedaIn) {
					// On a trouvé un point dans le polygone permettant de démarrer la rastérisation
					ixPivot = ix; 
					iyPivot = iy;
					break;
				}
			}
			if(ixPivot != -1 && iyPivot != -1)
				break;
		}
		
		if(ixPivot == -1 || iyPivot == -1)
			return null;
		//-----------------------------------------------
		// 2-2. Rastérisation des pixels intérieurs au polygone

		flags[iyPivot*sizeX+ixPivot] = true;
		// Scanline fill from the pivot row upward. Rows before the pivot hold no inside sample,
		// and for a convex shape the inside samples of each row form one run and the rows that
		// have any form one block. So a row with no inside sample ends the fill.
		int ixCenter = ixPivot;
		for (int iy = iyPivot; iy<sizeY; iy++) {
			double y = y0 + iy*pixelSize;
			
			// Gérer le cas où le centre est déjà trop excentré à gauche ou à droite
			int ixCenterToConsiderFromNow = -1;
			double x = x0 + ixCenter*pixelSize;
			// If the previous row's centre is outside, samples are tried at growing distance,
			// right then left at each step, until one is inside or both sides leave the grid.
			if(!pointInsidePolygonPinedaMethod(x, y, Xi, Yi, dXi, dYi)) {
				// Il faut rechercher un autre centre pour rastériser potentiellement la ligne
				boolean bDone = false;
				for(int offset = 1; !bDone; offset++) { // offset = cases à gauche ou à droite du centre
					if( (ixCenter+offset) >= sizeX && (ixCenter-offset) < 0 ) { // hors limites des deux côtés
						bDone = true;
						break;
					}
					else {
						int[] ixProposals = {ixCenter+offset, ixCenter-offset}; // on essaie à droite ou à gauche
						for(int i=0; i<ixProposals.length; i++) {
							int ixProposal = ixProposals[i];
							if(ixProposal>=0 && ixProposal<sizeX) {
								x = x0 + ixProposal*pixelSize;
								if(pointInsidePolygonPinedaMethod(x, y, Xi, Yi, dXi, dYi)) {
									ixCenterToConsiderFromNow = ixProposal;
									bDone = true;
									break;
								}
							}
						}
					}
				}
			}
			else {
				ixCenterToConsiderFromNow = ixCenter;
			}
			if(ixCenterToConsiderFromNow == -1)
				break;

			ixCenter = ixCenterToConsiderFromNow;
			
			flags[iy*sizeX+ixCenter] = true;

			// From the centre, the run is extended right and then left up to the first outside
			// sample. The run's midpoint becomes the next row's starting centre: a run from 3 to 9
			// gives centre 6.
			int ixmax = ixCenter;
			for (int ix = ixCenter+1; ix<sizeX; ix++) {
				x = x0 + ix*pixelSize;
				boolean bInside = pointInsidePolygonPinedaMethod(x, y, Xi, Yi, dXi, dYi);
				if(!bInside)
					break;

				flags[iy*sizeX+ix] = true;
				ixmax = ix;
			}

			int ixmin = ixCenter;
			for (int ix = ixCenter-1; ix>=0; ix--) {
				x = x0 + ix*pixelSize;
				boolean bInside = pointInsidePolygonPinedaMethod(x, y, Xi, Yi, dXi, dYi);
				if(!bInside)
					break;

				flags[iy*sizeX+ix] = true;
				ixmin = ix;
			}

			ixCenter = (int)(0.5*(ixmin+ixmax));
		}

		// The map carries everything needed to turn each flag back into sample coordinates.
		Map<String, Object> resultMgr = new HashMap<>();
		resultMgr.put("pixelSize", pixelSize);
		resultMgr.put("sizeX", sizeX);
		resultMgr.put("sizeY", sizeY);
		resultMgr.put("x0", x0);
		resultMgr.put("y0", y0);
		resultMgr.put("flags", flags);

		return resultMgr;
	}


	// Le point est intérieur si toutes les fonctions d'arête de Pineda sont positives ou nulles
	private static boolean pointInsidePolygonPinedaMethod(double x, double y, double[] Xi, double Yi[], double[] dXi, double dYi[]) {

		int nbPts = Xi.length;
		for (int i = 0; i<nbPts; i++) {
			// Pineda edge function: the 2D cross product of the vector from the edge's end point
			// to (x, y) with the edge delta, non-negative on the inner side of clockwise edges. A
			// point exactly on an edge gives 0 and counts as inside, and an empty array returns
			// true.
			double Ei = (x-Xi[i])*dYi[i]-(y-Yi[i])*dXi[i];
			if (Ei < 0) {
				return false;
			}
		}

		return true;
	}

}

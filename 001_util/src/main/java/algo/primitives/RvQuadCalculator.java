/*
 * Projects four 3D points into a 2D frame built on the first three, then answers the
 * polygon-calculator queries from precomputed local data: vertex coordinates, unit edge directions
 * and edge lengths. The constructor first fills the bounding box from the raw points. It then
 * builds the frame with RvTriangleCalculator.getTriangleCartesian and, when a frame comes back,
 * stores every derived number in one flat float array addressed by static indices. The first point
 * is the local origin and the second lies on the local X axis, so those coordinates are not
 * stored. Containment and distance are handed to containsUV_ScanlineMethod and
 * distanceToUV_Generic.
 */
package algo.primitives;

import java.util.List;

import rv3D.NotNull;

import settings.RvAlgoSettings;

import tuples.Points;

import util.gen.RvBoundingBox;
import util.geom.RvCartesianSystem;

public class RvQuadCalculator implements IRvPolygonCalculator {
	
	// --- PUBLIC : ACCESSORS --------------------------------------------------------------------------------
	
	@Override
	public RvCartesianSystem getCartesian() {
		return cartesian;
	}
	@Override
	public RvBoundingBox getBoundingBox() {
		return boundingBox;
	}
	
	
	// --- PUBLIC : CONSTRUCTOR ------------------------------------------------------------------------------
	
	public RvQuadCalculator(@NotNull Points.Point3d P1, @NotNull Points.Point3d P2, @NotNull Points.Point3d P3, @NotNull Points.Point3d P4) {
		this(P1.x, P1.y, P1.z, P2.x, P2.y, P2.z, P3.x, P3.y, P3.z, P4.x, P4.y, P4.z);
	}
	public RvQuadCalculator(double x1, double y1, double z1, double x2, double y2, double z2, double x3, double y3, double z3, double x4, double y4, double z4) {
		// The box is filled from the original points before the frame is built, so it holds all
		// four points even when the frame turns out null.
		boundingBox = new RvBoundingBox();
		boundingBox.add(x1, y1, z1);
		boundingBox.add(x2, y2, z2);
		boundingBox.add(x3, y3, z3);
		boundingBox.add(x4, y4, z4);
		cartesian = RvTriangleCalculator.getTriangleCartesian(x1, y1, z1, x2, y2, z2, x3, y3, z3);
		// With no frame every entry of innerFields keeps its default 0 and isValid reports false,
		// so the vertex, edge and length getters return zeros.
		if(cartesian == null)
			return;
		// The frame's X axis runs from P1 toward P2, so P2 has V = 0 and only its U is kept.
		innerFields[index_u2] = (float) cartesian.getLocalX(x2, y2, z2);
		innerFields[index_u3] = (float) cartesian.getLocalX(x3, y3, z3);
		innerFields[index_v3] = (float) cartesian.getLocalY(x3, y3, z3);
		innerFields[index_u4] = (float) cartesian.getLocalX(x4, y4, z4);
		innerFields[index_v4] = (float) cartesian.getLocalY(x4, y4, z4);
		// --
		float u23 = innerFields[index_u3] - innerFields[index_u2];
		float u34 = innerFields[index_u4] - innerFields[index_u3];
		float v34 = innerFields[index_v4] - innerFields[index_v3];
		// Edge 1-2 runs along the X axis from the origin, so its length is just u2 and, unlike the
		// others, is not clamped.
		innerFields[index_len12] = innerFields[index_u2];
		// These lengths are clamped to at least EPSILON_FLOAT so the divisions below never divide
		// by zero when two vertices coincide; P2's V is 0, so the V step from P2 to P3 is simply
		// v3.
		innerFields[index_len23] = (float) Math.max(Math.sqrt(u23*u23 + innerFields[index_v3]*innerFields[index_v3]), RvAlgoSettings.EPSILON_FLOAT);
		innerFields[index_len34] = (float) Math.max(Math.sqrt(u34*u34 + v34*v34), RvAlgoSettings.EPSILON_FLOAT);
		innerFields[index_len41] = (float) Math.max(Math.sqrt(innerFields[index_u4]*innerFields[index_u4] + innerFields[index_v4]*innerFields[index_v4]), RvAlgoSettings.EPSILON_FLOAT);
		// --
		innerFields[index_edge23u] = u23 / innerFields[index_len23];
		// Each direction is the edge's U/V step divided by its length; for example a step of (3,
		// 4) with length 5 gives (0.6, 0.8).
		innerFields[index_edge23v] = innerFields[index_v3] / innerFields[index_len23];
		innerFields[index_edge34u] = u34 / innerFields[index_len34];
		innerFields[index_edge34v] = v34 / innerFields[index_len34];
		// Edge 4-1 goes from P4 back to the origin, hence the negated coordinates of P4.
		innerFields[index_edge41u] = -innerFields[index_u4] / innerFields[index_len41];
		innerFields[index_edge41v] = -innerFields[index_v4] / innerFields[index_len41];
	}
	
	@Override
	public boolean isValid() {
		if(cartesian != null)
			return true;
		return false;
	}
	
	
	// --- PUBLIC : FONCTIONNALITES / ALGORITHMES ------------------------------------------------------------
	
	@Override
	public boolean containsUV(double u, double v) {
		return containsUV_ScanlineMethod(u, v);
	}
	@Override
	public double distanceToUV(double u, double v) {
		return distanceToUV_Generic(u, v);
	}
	
	
	// --- PUBLIC : PROPRIETES GEOMETRIQUES ------------------------------------------------------------------

	@Override
	public boolean isConvex() {
		return isValid();
	}
	
	
	// --- PUBLIC : PROPRIETES TOPOLOGIQUES ------------------------------------------------------------------
	
	@Override
	public int nbVertices() {
		return isValid() ? 4 : 0;
	}
	@Override
	public float getVertexU(int i) {
		// Index 0 is P1 at the origin, 1 is P2, 2 is P3, and any other index falls through to P4;
		// for example i = 5 returns u4.
		return i == 0 ? 0 : (i == 1 ? innerFields[index_u2] : (i == 2 ? innerFields[index_u3] : innerFields[index_u4]));
	}
	@Override
	public float getVertexV(int i) {
		return i == 0 ? 0 : (i == 1 ? 0 : (i == 2 ? innerFields[index_v3] : innerFields[index_v4]));
	}
	@Override
	public float getEdgeU(int i) {
		// Edge 0 lies on the local X axis, so its unit direction is (1, 0) with no stored value.
		return i == 0 ? 1 : (i == 1 ? innerFields[index_edge23u] : (i == 2 ? innerFields[index_edge34u] : innerFields[index_edge41u]));
	}
	@Override
	public float getEdgeV(int i) {
		return i == 0 ? 0 : (i == 1 ? innerFields[index_edge23v] : (i == 2 ? innerFields[index_edge34v] : innerFields[index_edge41v]));
	}
	@Override
	public float getLength(int i) {
		return i == 0 ? innerFields[index_len12] : (i == 1 ? innerFields[index_len23] : (i == 2 ? innerFields[index_len34] : innerFields[index_len41]));
	}
	@Override
	public float getMinU() {
		// The literal 0 stands for P1's U; in getMinV and getMaxV it covers the V of both P1 and
		// P2.
		return Math.min(0, Math.min(innerFields[index_u2], Math.min(innerFields[index_u3], innerFields[index_u4])));
	}
	@Override
	public float getMinV() {
		return Math.min(0, Math.min(innerFields[index_v3], innerFields[index_v4]));
	}
	@Override
	public float getMaxU() {
		return Math.max(0, Math.max(innerFields[index_u2], Math.max(innerFields[index_u3], innerFields[index_u4])));
	}
	@Override
	public float getMaxV() {
		return Math.max(0, Math.max(innerFields[index_v3],  innerFields[index_v4]));
	}
	@Override
	public List<Integer> getSourceVertexIndices() {
		return isValid() ? IRvPolygonCalculator.getNupleSourceVertexIndices(4) : null;
	}
	
	
	// --- PRIVATE : ATTRIBUTS -------------------------------------------------------------------------------
	
	private RvCartesianSystem cartesian;
	private RvBoundingBox boundingBox;
	private float[] innerFields = new float[fieldSize];
	/**
	 * Offsets into innerFields; P1's coordinates and P2's V have no slot because they are 0 in the
	 * local frame.
	 */
	private static final int index_u2, index_u3, index_v3;
	private static final int index_u4, index_v4;
	private static final int index_edge23u, index_edge23v;
	private static final int index_edge34u, index_edge34v;
	private static final int index_edge41u, index_edge41v;
	private static final int index_len12;
	private static final int index_len23;
	private static final int index_len34;
	private static final int index_len41;
	private static final int fieldSize;
	static {
		// Offsets are handed out in declaration order, 0 through 14, so fieldSize ends at 15 and
		// sizes innerFields; a new slot only needs another ctr++ line here.
		int ctr = 0;
		index_u2 = ctr++;
		index_u3 = ctr++;
		index_v3 = ctr++;
		index_u4 = ctr++;
		index_v4 = ctr++;
		index_edge23u = ctr++;
		index_edge23v = ctr++;
		index_edge34u = ctr++;
		index_edge34v = ctr++;
		index_edge41u = ctr++;
		index_edge41v = ctr++;
		index_len12 = ctr++;
		index_len23 = ctr++;
		index_len34 = ctr++;
		index_len41 = ctr++;
		fieldSize = ctr;
	}
	
	
}

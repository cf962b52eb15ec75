package unnamed;

import java.util.List;
import java.util.function.Consumer;

import algo.primitives.RvRectangleCalculator;
import rv3D.NotNull;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import util.geom.RvCartesianSystem;
import util.indexation.IRvSpatialIndexingRecord;

/**
 * A rectangle given by three of its corners (the fourth completes it), as a surface: part 001's rectangle
 * calculator with the calls of a field source. The plane coordinates are those of the rectangle's frame.
 */
public class PlanarField extends RvRectangleCalculator implements FieldSource {

	public PlanarField(Point3f a, Point3f b, Point3f c) {
		super(a, b, c);
	}

	@Override
	public AxisFrame getFrame() {
		return getCartesian() != null ? new AxisFrame(getCartesian()) : null;
	}

	@Override
	public SceneBox getBounds() {
		return new SceneBox(getBoundingBox());
	}

	@Override
	public boolean isPlanar() {
		return true;
	}

	@Override
	public boolean contains(double x, double y, double z) {
		return containsOrtho(x, y, z);
	}

	@Override
	public boolean containsProjected(double x, double y) {
		return containsUV(x, y);
	}

	@Override
	public double distanceProjected(double x, double y) {
		return distanceToUV(x, y);
	}

	/** The distance in the plane to the rectangle, combined with the height over the plane. */
	@Override
	public double exactDistance(double x, double y, double z) {
		RvCartesianSystem frame = getCartesian();
		if (!isValid() || frame == null) {
			return Double.POSITIVE_INFINITY;
		}
		double planar = distancePlanarTo(x, y, z);
		double height = frame.getLocalZ(x, y, z);
		return Math.sqrt(planar * planar + height * height);
	}

	@Override
	public double distanceTo(double x, double y, double z) {
		return exactDistance(x, y, z);
	}

	@Override
	public Cell createCell(Point3d point) {
		return toCell(getClosestSurfaceElement(point));
	}

	@Override
	public Cell intersectRay(Point3d origin, Vector3d direction, boolean bothSides, double radius) {
		return toCell(getRayCastedSurfaceElement_raw(origin, direction, !bothSides, radius));
	}

	private static Cell toCell(IRvSpatialIndexingRecord record) {
		if (record == null) {
			return null;
		}
		RecordFormat cell = new RecordFormat();
		cell.set(record.getX(), record.getY(), record.getZ(), record.getColor());
		cell.setNormal(record.getNormalPacked());
		return cell;
	}

	@Override
	public void forEachPoint(@NotNull Consumer<Point3d> consumer, float spacing) {
		forAllSurfaceElement(consumer, spacing);
	}

	@Override
	public int getVertexCount() {
		return nbVertices();
	}

	@Override
	public float getVertexX(int i) {
		return getVertexU(i);
	}

	@Override
	public float getVertexY(int i) {
		return getVertexV(i);
	}

	@Override
	public float getVertexZ(int i) {
		return 0f;
	}

	@Override
	public float getTexU(int i) {
		float length = getLengthU();
		return length > 0f ? (getVertexU(i) - getMinU()) / length : 0f;
	}

	@Override
	public float getTexV(int i) {
		float length = getLengthV();
		return length > 0f ? (getVertexV(i) - getMinV()) / length : 0f;
	}

	@Override
	public float getMinX() {
		return getMinU();
	}

	@Override
	public float getMinY() {
		return getMinV();
	}

	@Override
	public float getMaxX() {
		return getMaxU();
	}

	@Override
	public float getMaxY() {
		return getMaxV();
	}

	@Override
	public List<Integer> getIndices() {
		return getSourceVertexIndices();
	}
}

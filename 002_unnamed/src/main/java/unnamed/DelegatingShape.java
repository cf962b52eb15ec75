/*
 * Turns one face of a mesh into a concrete shape and answers shape, distance-field and octree
 * queries by forwarding them to it. The constructor reads the face's first index list, looks up
 * those vertices in the mesh and builds a triangle, quad or polygon. If the list has fewer than
 * three indices, no shape is built. Most methods simply forward to the wrapped shape. The
 * distance, render, cell, stroke and draw methods first check isValid and return a neutral result
 * for an unset face. render and buildStroke gather points inside a thin box around the face, built
 * in the face's frame combined with a caller's matrix.
 */
package unnamed;

import rv3D.NotNull;

import app.filter.FilterRule;
import app.filter.SelectionFilter;

import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

public class DelegatingShape implements Shape, FieldSource, OctreeMember
{
	public static boolean enabled = true;

	/**
	 * The triangle, quad or polygon chosen by the constructor; it stays null for faces with fewer
	 * than three indices, so the plain forwarding methods throw NullPointerException unless
	 * isValid is true first.
	 */
	private FieldSource shape;

	protected Set<CloudOctreeNode> subscribers;

	/**
	 * Set before the size check in the constructor, so even an unset face keeps its position in
	 * the mesh.
	 */
	private int index;

	public int getIndex()
	{
		return this.index;
	}

	/**
	 * Copy of the face's first index list, or null when the shape was left unset; getIndices asks
	 * the wrapped shape instead of reading this list.
	 */
	public List<Integer> indices;

	/**
	 * @param ixs face indices; fewer than three leaves the shape unset
	 * @param mesh source of the vertices
	 * @param index position in the mesh
	 */
	public DelegatingShape(@NotNull IndexLists ixs, @NotNull Mesh mesh, int index)
	{
		this.index = index;

		// A null list counts as size 0 and is treated like a face with too few vertices.
		int size = (ixs.firstIndices != null ? ixs.firstIndices.size() : 0);
		if (size < 3) {
			return;
		}

		indices = new ArrayList<>(ixs.firstIndices);

		// With exactly four vertices, only a, b and c are kept when collapsesToTriangle reports
		// true for FeatureFlags.geometryTolerance; otherwise all four form a quad.
		if (size == 4) {
			int indexA = ixs.firstIndices.get(0);
			int indexB = ixs.firstIndices.get(1);
			int indexC = ixs.firstIndices.get(2);
			int indexD = ixs.firstIndices.get(3);

			Point3d a, b, c, d;
			a = mesh.vertices[indexA];
			b = mesh.vertices[indexB];
			c = mesh.vertices[indexC];
			d = mesh.vertices[indexD];

			if (TriangleShape.collapsesToTriangle(a, b, c, d, FeatureFlags.geometryTolerance)) {
				this.shape = new TriangleShape(a, b, c);
				return;
			}
			this.shape = new QuadShape(a, b, c, d);
			return;
		}

		// Three vertices, or five and more, become a polygon built from the vertices in index
		// order.
		List<Point3d> shapePoints = new ArrayList<>();
		for (int vertexIndex : ixs.firstIndices) {
			Point3d vertex = mesh.vertices[vertexIndex];
			shapePoints.add(vertex);
		}
		this.shape = new PolygonShape(shapePoints, false);
	}

	@Override
	public boolean contains(double x, double y, double z)
	{
		return shape.contains(x, y, z);
	}

	@Override
	public void forEachPoint(@NotNull Consumer<Point3d> consumer, float spacing)
	{
		shape.forEachPoint(consumer, spacing);
	}

	@Override
	public AxisFrame getFrame()
	{
		return shape.getFrame();
	}

	@Override
	public SceneBox getBounds()
	{
		return shape.getBounds();
	}

	@Override
	public boolean isValid()
	{
		// The only forwarding method that checks for a missing shape.
		return shape != null && shape.isValid();
	}

	@Override
	public boolean containsProjected(double x, double y)
	{
		return shape.containsProjected(x, y);
	}

	@Override
	public double distanceProjected(double x, double y)
	{
		return shape.distanceProjected(x, y);
	}

	@Override
	public boolean isPlanar()
	{
		return shape.isPlanar();
	}

	@Override
	public int getVertexCount()
	{
		return shape.getVertexCount();
	}

	@Override
	public float getVertexX(int i)
	{
		return shape.getVertexX(i);
	}

	@Override
	public float getVertexY(int i)
	{
		return shape.getVertexY(i);
	}

	@Override
	public float getVertexZ(int i)
	{
		return shape.getVertexZ(i);
	}

	@Override
	public float getTexU(int i)
	{
		return shape.getTexU(i);
	}

	@Override
	public float getTexV(int i)
	{
		return shape.getTexV(i);
	}

	@Override
	public float getMinX()
	{
		return shape.getMinX();
	}

	@Override
	public float getMinY()
	{
		return shape.getMinY();
	}

	@Override
	public float getMaxX()
	{
		return shape.getMaxX();
	}

	@Override
	public float getMaxY()
	{
		return shape.getMaxY();
	}

	@Override
	public List<Integer> getIndices()
	{
		return shape.getIndices();
	}

	@Override
	public double exactDistance(double x, double y, double z)
	{
		return shape.exactDistance(x, y, z);
	}

	@Override
	public Cell createCell(Point3d point)
	{
		return shape.createCell(point);
	}

	@Override
	public Cell intersectRay(Point3d origin, Vector3d direction, boolean bothSides, double radius)
	{
		return shape.intersectRay(origin, direction, bothSides, radius);
	}

	public double distanceTo(double x, double y, double z, double maxRadius)
	{
		if (!isValid()) {
			return Double.POSITIVE_INFINITY;
		}

		// Without a maximum radius no quick distance check is possible
		if (maxRadius != Double.POSITIVE_INFINITY) {
			// Roughly gauge if close enough to bother calculating
			SceneBox b = getBounds();
			Point3d center = b.center();
			double distanceToCenter = GeometryUtil.distance(center.x, center.y, center.z, x, y, z);
			// Bounding-sphere estimate: a center 10 away with radius 3 gives 7, so with maxRadius
			// 5 the face is skipped without computing the exact distance.
			double approxDistToNearestBorderPoint = distanceToCenter - b.getRadius();
			if (approxDistToNearestBorderPoint > maxRadius) {
				return Double.POSITIVE_INFINITY;
			}
		}

		// Faces that pass the rough check get the exact distance, which can still be larger than
		// maxRadius.
		return shape.exactDistance(x, y, z);
	}

	public List<CloudPoint> render(Project2 space, double maxError, AbstractStore source, int subsystem, Mat4d localTransform, Map<TileNode, TileNode> trackDomainDistance)
	{
		if (!isValid()) {
			return null;
		}
		// A null transform is treated as scale 1.
		double scale = localTransform != null ? localTransform.getScale() : 1.0;

		Mat4d frameMatrix = shape.getFrame().getMatrix();

		Mat4d combined = MatUtil.multiply(new Mat4d[] {localTransform, frameMatrix});
		AxisFrame frame = new AxisFrame(combined);

		// Scaled bounds of the face
		double minX = scale * shape.getMinX();
		double minY = scale * shape.getMinY();
		double maxX = scale * shape.getMaxX();
		double maxY = scale * shape.getMaxY();

		List<Constraint> l = new ArrayList<>();
		// The box covers the face's scaled 2D bounds grown by maxError on every side, plus
		// maxError on either side of the face plane; with scale 2, minX 1, maxX 3 and maxError
		// 0.1, x runs from 1.9 to 6.1.
		BoxShape fs = BoxShape.create(frame, space, minX - maxError, minY - maxError, -maxError, maxX + maxError, maxY + maxError, maxError, "", 0.0F, false, false, false, false, false);
		l.add(new FilterRule(new ShapeRegion(fs.asShape()), space));

		// Points found inside the box are each mapped through PointItem::new, with
		// trackDomainDistance passed as the mapping.
		return source.queryList(new QueryBuilder().setSource(space).setItems(l).setExtraItems(null).setFilter(SelectionFilter.conditionalPredicate(false, 0)).setDepth(1).setTarget(null, 0).setMapper((Function<CloudPoint, CloudPoint>) PointItem::new).setMapping(trackDomainDistance), subsystem);
	}

	public Cell getCell(Point3d point)
	{
		if (isValid()) {
			return shape.createCell(point);
		}
		return null;
	}

	public DistanceField buildStroke(Mat4d modifier, Project2 space, @NotNull AbstractStore source, Predicate<CloudPoint> target, double maxError, double maxDistance, Map<TileNode, TileNode> depth)
	{
		if (shape == null || !isValid()) {
			return null;
		}

		// The distance field receives the inverted modifier, while the query box below is built
		// with the modifier itself.
		Mat4d invModifier = MatUtil.invert(modifier);
		DistanceField dF = new DistanceField(null, shape, invModifier, maxError, (float) maxDistance);

		// The same scaled, padded box as in render selects the candidate points.
		double scale = modifier != null ? modifier.getScale() : 1.0;

		Mat4d frameMatrix = shape.getFrame().getMatrix();

		Mat4d combined = MatUtil.multiply(new Mat4d[] {modifier, frameMatrix});
		AxisFrame frame = new AxisFrame(combined);

		// Scaled bounds of the face
		double minX = scale * shape.getMinX();
		double minY = scale * shape.getMinY();
		double maxX = scale * shape.getMaxX();
		double maxY = scale * shape.getMaxY();

		List<Constraint> l = new ArrayList<>();
		BoxShape fs = BoxShape.create(frame, space, minX - maxError, minY - maxError, -maxError, maxX + maxError, maxY + maxError, maxError, "", 0.0F, false, false, false, false, false);
		l.add(new FilterRule(new ShapeRegion(fs.asShape()), space));

		// Get path items
		source.fetch((item) -> {
			// A null target accepts every fetched point.
			if (target != null && !target.test(item)) {
				return;
			}

			dF.insertPoint(item, maxError);
		}, new QueryBuilder().setSource(source.getRoot()).setItems(l).setExtraItems(null).setFilter((Predicate) null).setDepth(1).setTarget(null, 0).setMapper((Function<CloudPoint, CloudPoint>) FetchTask::new).setMapping((Map<TileNode, TileNode>) null), false, false, null, 0, false);

		// Distances are filled once, after the fetch has inserted every point.
		dF.fillDistances();
		return dF;
	}


	public void draw(@NotNull Sink rasterizer, Mat4d transform, int rgb)
	{
		if (!isValid()) {
			return;
		}
		// One normal, taken from the frame's third axis and transformed once, is given to every
		// drawn point.
		Vector3d frameNormal = shape.getFrame().getZAxis();
		Vector3d normal = new Vector3d(frameNormal);
		if (transform != null) {
			transform.transform(normal);
		}

		// Points are sampled at the rasterizer's spacing, and the transform is applied to a new
		// Point3d rather than to the point passed in.
		forEachPoint(point -> {
			Point3d transPoint = new Point3d(point);
			if (transform != null) {
				transform.transform(transPoint);
			}
			Cell pv = new PointCell();
			pv.set((float) transPoint.x, (float) transPoint.y, (float) transPoint.z, rgb);
			pv.setNormal(NormalEncoder.encode(normal.x, normal.y, normal.z, 10));
			rasterizer.add(pv, true);
		}, (float) rasterizer.getSpacing());
	}

	@Override
	public Set<CloudOctreeNode> getSubscribers()
	{
		return subscribers;
	}

	@NotNull
	@Override
	public ShapeKind getKind()
	{
		// Reported as a mesh face whichever concrete shape was built.
		return ShapeKind.MESH_FACE;
	}

	@Override
	public SceneBox getShapeBounds()
	{
		return getBounds();
	}

	@NotNull
	@Override
	public String getName()
	{
		return "";
	}

	@Override
	public Cell castRay(Point3d p, Vector3d dir, double radius)
	{
		// Ray casts test one side only; intersectRay leaves that choice to the caller.
		return shape.intersectRay(p, dir, false, radius);
	}

	@Override
	public long getId()
	{
		// Every instance reports the same id, -1.
		return -1;
	}
}

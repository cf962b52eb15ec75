/*
 * Base class for filters that judge an octree tile by how far it lies from a point (`shape`)
 * compared with a distance `threshold`. It also carries a project bounds reference and an enabled
 * flag. `filter` first runs `passes`, which takes the depth bounds from
 * `EyeThresholdFilter.findResult`. When the tile passes, `filter` wraps it in a `FilterResult`
 * with the score from `applyAsDouble`; otherwise it returns null.
 */
package unnamed;

import rv3D.Nullable;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

public abstract class AbstractThresholdFilter implements ThresholdFilter {

    protected final Point3d shape;
    protected final double threshold;
    protected boolean enabled;
    protected ProjectInfo2 bounds;

    public Point3d getShape() {
        return shape;
    }

    @Override
    public ProjectInfo2 getBounds() {
        return bounds;
    }

    protected AbstractThresholdFilter(Point3d shape, ProjectInfo2 bounds,  double threshold) {
        this.threshold = threshold;
        this.shape = shape;
        this.bounds = bounds;

    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof AbstractThresholdFilter) {
            AbstractThresholdFilter other = (AbstractThresholdFilter) obj;
            // Bounds are compared by reference identity, shape by `equals`, and threshold by exact
            // double equality.
            return bounds == other.bounds
                    && shape.equals(other.shape)
                    && threshold == other.threshold;
        }

        // Objects of any other type fall back to `Object` identity.
        return super.equals(obj);
    }

    protected static DepthBounds createResult(final Point3d shape,
                                      final CloudOctreeNode tile,
                                      final Vector3d minMax) {
        // Combines the shape, the intersection vector, the tile's bounds (`getBounds(true)`) and
        // the tile's weight.
        return new DepthBounds(shape, minMax, tile.getBounds(true), tile.getWeight());
    }

    protected boolean passes(CloudOctreeNode source) {
        DepthBounds result = EyeThresholdFilter.findResult(shape, source);

        // A negative spread rejects the tile. A negative near distance accepts it whatever the
        // threshold. Otherwise, with threshold 10, a far distance of 10 passes and 9.9 fails.
        if(result.getSpread() < 0) return false;
        else if (result.getNearDistance() < 0) return true;
        else //passes if the far end is at least the threshold away
            return result.getFarDistance() >= threshold;
    }

    @Override
    public @Nullable FilterResult filter(CloudOctreeNode source) {
        if(passes(source)) {
            double score = applyAsDouble(source);
            // The source is cast to `TileNode`, so any other node type throws
            // `ClassCastException`.
            return new FilterResult((TileNode) source, score);
        } else
            return null;
    }

    public abstract Point2d getBasis();

    @Override
    public synchronized void setEnabled(boolean value) {
        this.enabled = value;
    }

    @Override
    public synchronized boolean isEnabled() {
        return enabled;
    }
}

/*
 * Threshold filter whose score comes from intersecting the shape point with a tile's bounds
 * through `GeometryUtil.intersect`. `applyAsDouble` turns that intersection into a score.
 * `passes`, `test` and `filter` accept only tiles whose score is above zero. `transformed`
 * re-expresses the shape in another project's frame.
 */
package unnamed;

import tuples.Matrices.Mat4d;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

public class EyeThresholdFilter extends AbstractThresholdFilter {

    public EyeThresholdFilter(Point3d shape, ProjectInfo2 bounds, double threshold) {
        super(shape, bounds,threshold);
    }

    @Override
    public boolean test(CloudOctreeNode tile) {
        return passes(tile);
    }

    @Override
    public ThresholdFilter withContext(IntRange pixels, BoundsMode spaceType) {
        // The pixel range and space type are not used. The copy starts with `enabled` false,
        // because the flag is not passed on.
        return new EyeThresholdFilter(shape, bounds, threshold);
    }

    public static DepthBounds findResult(final Point3d shape,
                                                final CloudOctreeNode activeTile) {
        Vector3d spread = GeometryUtil.intersect(shape, activeTile.getBounds(true));
        // Null means no intersection, and every caller must handle that case.
        if(spread == null) return null;
        else return createResult(shape, activeTile, spread);
    }

    @Override
    protected boolean passes(CloudOctreeNode source) {
        // A null intersection scores 0, so here it simply fails.
        return applyAsDouble(source) > 0;
    }

    @Override
    public double applyAsDouble(CloudOctreeNode container) {
        DepthBounds result = findResult(shape, container);
        // No intersection, or a negative spread, scores 0.
        if (result == null || result.getSpread() < 0) {
            return 0;
        }
        if (result.getNearDistance() < 0) {
            return 1;
        } else {
            // Example: threshold 10 and far distance 30 give ratio 3, which falls inside remap's
            // 1..5 input range mapped onto 0.01..1. A ratio below 1 scores 0, which makes the tile
            // fail.
            double ratio = result.getFarDistance() / threshold;
            if(ratio < 1) return 0;
            return CollectionUtil.remap(ratio, 1.0, 5.0, 0.01, 1.0);
        }
    }

    @Override
    public FilterResult filter(CloudOctreeNode source) {
        if(passes(source)) {
            // The score is computed a second time here, since `passes` already called
            // `applyAsDouble`.
            return new FilterResult((TileNode) source,  applyAsDouble(source));
        }

        return null;
    }

    public static final Point2d FULL_TURN = new Point2d(2 * Math.PI, Math.PI);
    @Override
    public Point2d getBasis() {
        return FULL_TURN;
    }

    @Override
    public ThresholdFilter transformed(ProjectInfo2 targetTable, Mat4d additionalTransform) {
        // The transform runs from this filter's bounds to the target table and is combined with
        // `additionalTransform`.
        Mat4d transform = OpenProjects.getInstance().getTransform(getBounds(), targetTable);
        transform = MatUtil.combine(new Mat4d[]{additionalTransform, transform});
        Point3d newShape = new Point3d(shape);
        // A null combined transform leaves the copied shape as it is. The transform is applied
        // only to `newShape`.
        if(transform != null)
            transform.transform(newShape);

        // The new filter keeps the threshold but takes the target table as its bounds.
        return new EyeThresholdFilter(newShape, targetTable, threshold);
    }

    @Override
    public BoundsMode getSpaceType() {
        return BoundsMode.EYE_BASED;
    }
}

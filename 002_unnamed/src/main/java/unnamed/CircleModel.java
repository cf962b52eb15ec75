/*
 * Fits a circle in the XY plane to cloud points, with parameters ordered as center x, center y and
 * radius. The fitting classes call distanceTo first, then radialError and partialDerivative with
 * that distance, to drive the Levenberg-Marquardt loop and the statistics. fitCircle seeds the
 * fit: it builds a bounding circle from the points, takes its center and half its diameter as
 * starting parameters, and fromPoint runs fitItems from there.
 */
package unnamed;

import tuples.Points.Point2d;
import java.util.Iterator;
import java.util.List;

public class CircleModel extends AbstractModel {
    public static final int TYPE_CODE = 100001;
    public static final int PARAMETER_COUNT = 3;
    public static final int INDEX_X = 0;
    public static final int INDEX_Y = 1;
    public static final int INDEX_RADIUS = 2;

    @Override
    public int getType() {
        return TYPE_CODE;
    }

    /**
     * Sizes targets, uncertainties and matrix for three parameters, so setTargets copies into an
     * existing array.
     */
    public CircleModel() {
        allocate(PARAMETER_COUNT);
    }

    /**
     * Signed: positive outside the circle, negative inside; point (3,4) against center (0,0) and
     * radius 4 gives 5 - 4 = 1.
     */
    @Override
    public double radialError(double x, double y, double z, double[] parameters, double[] partials,
                              double distance) {
        return distance - parameters[INDEX_RADIUS];
    }

    /**
     * The z coordinate plays no part, so points are projected onto the XY plane.
     */
    @Override
    public double distanceTo(double x, double y, double z, double[] parameters, double[] partials) {
        double xCenter = parameters[INDEX_X];
        double yCenter = parameters[INDEX_Y];
        return Math.sqrt((x - xCenter) * (x - xCenter) + (y - yCenter) * (y - yCenter));
    }

    /**
     * An index outside 0 to 2 yields 0.
     */
    @Override
    public double partialDerivative(int index, double x, double y, double z, double[] parameters,
                                    double[] targetPoint, double distance) {
        double xCenter = parameters[INDEX_X];
        double yCenter = parameters[INDEX_Y];
        double radius = parameters[INDEX_RADIUS];
        switch (index) {
            case INDEX_X:
                return derivativeX(x, y, xCenter, yCenter, radius, distance);
            case INDEX_Y:
                return derivativeY(x, y, xCenter, yCenter, radius, distance);
            case INDEX_RADIUS:
                return constantDerivative(x, y, xCenter, yCenter, radius);
        }
        return 0;
    }

    private static double constantDerivative(double x, double y, double xCenter, double yCenter, double radius) {
        return -1;
    }

    /**
     * Derivative of distance minus radius with respect to center x; for point (3,4), center (0,0)
     * and distance 5 this is (0 - 3) / 5 = -0.6.
     */
    private static double derivativeX(double x, double y, double xCenter, double yCenter, double radius, double distance) {
        return (xCenter - x) / distance;
    }

    private static double derivativeY(double x, double y, double xCenter, double yCenter, double radius, double distance) {
        return (yCenter - y) / distance;
    }

    /**
     * targets here is the active-point mask passed to fitItems, where null counts every point.
     */
    public static Model fromPoint(Point2d center, double radius, List<CloudPoint> items, short[] targets) {
        if (center == null ||
                CollectionUtil.isEmpty(items)) {return null;}
        Model m = new CircleModel();
        m.setTargets(new double[]{center.x, center.y, radius});
        m.fitItems(items, targets, new double[items.size()]);
        return m;
    }

    public static Model fitCircle(List<CloudPoint> items) {
        return fitCircle(items, Double.POSITIVE_INFINITY);
    }

    /**
     * The bounding diameter is compared with twice maxDiameter, so the default of infinity never
     * rejects.
     */
    public static Model fitCircle(List<CloudPoint> items, double maxDiameter) {
        BoundingCircle enc = enclosingCircle(items, maxDiameter);
        return BoundingCircle.isValid(enc) ? fromPoint(enc.getCenter(),
                0.5 * enc.getDiameter(), items, null) : null;
    }

    private static BoundingCircle enclosingCircle(List<CloudPoint> items, double maxDiameter) {
        // Fewer than three points give null and hence no model.
        if (CollectionUtil.isEmpty(items) || items.size() < 3) {return null;}
        BoundingCircle result = new BoundingCircle();
        Iterator<CloudPoint> iterator = items.iterator();
        while (iterator.hasNext()) {
            CloudPoint it = iterator.next();
            result.include(it.getX(), it.getY());
        }
        if (!BoundingCircle.isValid(result)) {
            return null;
        }
        if (result.getDiameter() > 2 * maxDiameter) {
            return null;
        }
        return result;
    }

    @Override
    public int getParameterCount() {
        return PARAMETER_COUNT;
    }

    /** The score of the fit (its mean square), which ScanPoint prints as 001 RvCircleSearchElement prints getScore(). */
    @Override
    public double getLength() {
        return getMaxDistance();
    }

}

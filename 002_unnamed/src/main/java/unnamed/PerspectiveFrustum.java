package unnamed;

import algo.primitives.RvFrustum;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

/** A perspective view volume (util RvFrustum) under the names the view projection uses; the plane is its unit image plane. */
public class PerspectiveFrustum extends RvFrustum {

    public PerspectiveFrustum(Point3d eye, Vector3d direction, Vector3d up, double halfThetaX, double halfThetaY,
            double near, double far) {
        super(eye, direction, up, halfThetaX, halfThetaY, near, far);
    }

    public Point3d getOrigin() {
        return getEye();
    }

    public double getAspectRatio() {
        return aspectRatio();
    }

    /** The image plate at 1 m. */
    public BoundingCircle getBounds() {
        BoundingCircle bounds = new BoundingCircle();
        bounds.add(getImagePlateAt1m());
        return bounds;
    }

    public boolean containsSphere(double x, double y, double z, double radius) {
        return intersectsFrustum(x, y, z, radius);
    }

    public Point3d planeToWorld(Point2d p) {
        return fromUnitPlaneToData(p);
    }

    public Point2d worldToPlane(Point3d p) {
        return fromDataToUnitPlane(p);
    }
}

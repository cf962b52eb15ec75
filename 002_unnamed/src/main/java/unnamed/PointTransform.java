package unnamed;

import tuples.Matrices.Mat4d;

/** One coordinate of the homogeneous point (x, y, z, w) multiplied by a matrix. */
public class PointTransform {

    public static double transformX(double x, double y, double z, double w, Mat4d m) {
        return m.m00 * x + m.m01 * y + m.m02 * z + m.m03 * w;
    }

    public static double transformY(double x, double y, double z, double w, Mat4d m) {
        return m.m10 * x + m.m11 * y + m.m12 * z + m.m13 * w;
    }

    public static double transformZ(double x, double y, double z, double w, Mat4d m) {
        return m.m20 * x + m.m21 * y + m.m22 * z + m.m23 * w;
    }
}

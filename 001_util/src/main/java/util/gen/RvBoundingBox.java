package util.gen;

import algo.IRvRegion.IntersectState;
import algo.IRvVolume;
import algo.primitives.IRvPolygonCalculator;
import algo.primitives.RvAlgoPolyline;

import app.deitem.RvPivot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvAlgoSettings;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Point3;
import tuples.Point4;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;
import tuples.Vectors.Vector4d;

import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingRecord;
import util.model.primitives.RvPrimBox;
import util.orga.RvConfigurationManager;

import static util.geom.RvUtilGeom.additionne;

public class RvBoundingBox implements IRvVolume {

    //PUBLIC ENUM
    public enum RangeComplianceType {
        NONE, RANGE_SHORT, RANGE_FLOAT, RANGE_DOUBLE;
    }

    public enum IntersectStateWithBox {
        VOLUME_INSIDE_BOX, // the volume is inside the box
        BOX_INSIDE_VOLUME, // the box is inside the volume
        PARTIAL_INTERSECTION, // the box and vol partially intersect
        POSSIBLE_INTERSECTION, // possible intersection depending on the box side complexity (not necessarily rect like).
        NO_INTERSECTION// explicit
    }

    //PROTECTED INSTANCE ATTRIBUTE
    protected Point3d m_BBmin = new Point3d();
    protected Point3d m_BBmax = new Point3d();
    // one axis system per box side, indices [0, 1, 2, 3, 4, 5]
    protected static final RvCartesianSystem[] vectorSideCartesian = new RvCartesianSystem[6];

    //PRIVATE CLASS ATTRIBUTE
    private static final int absoluteShortThreshold = 32;
    /**
     * Coordinates with an absolute value strictly below this threshold count as float compliant.
     */
    private static final int absoluteFloatThreshold = 2140000;

    /**
     * Scale between float and short coordinates: 1.5f maps to the short 1500, and back through
     * shortToFloatScale (0.001).
     */
    public static final float floatToShortScale = 1000;
    public static final float shortToFloatScale = 1 / floatToShortScale;

    //CONSTRUCTORS
    static {
        // Side axes are set pairwise as X/-Y, X/Z, Y/Z, X/-Z, Y/-Z, X/Y; the side dimension and
        // the origin offset methods follow this index order.
        int i = 0;

        RvCartesianSystem C = new RvCartesianSystem();
        C.setAxis(new Vector3f(1, 0, 0), new Vector3f(0, -1, 0), true, true);
        vectorSideCartesian[i++] = C;

        C = new RvCartesianSystem();
        C.setAxis(new Vector3f(1, 0, 0), new Vector3f(0, 0, 1), true, true);
        vectorSideCartesian[i++] = C;

        C = new RvCartesianSystem();
        C.setAxis(new Vector3f(0, 1, 0), new Vector3f(0, 0, 1), true, true);
        vectorSideCartesian[i++] = C;

        C = new RvCartesianSystem();
        C.setAxis(new Vector3f(1, 0, 0), new Vector3f(0, 0, -1), true, true);
        vectorSideCartesian[i++] = C;

        C = new RvCartesianSystem();
        C.setAxis(new Vector3f(0, 1, 0), new Vector3f(0, 0, -1), true, true);
        vectorSideCartesian[i++] = C;

        C = new RvCartesianSystem();
        C.setAxis(new Vector3f(1, 0, 0), new Vector3f(0, 1, 0), true, true);
        vectorSideCartesian[i++] = C;

    } // END static CONSTRUCTOR

    /**
     * Returns the extents of side i along the two in-plane axes of its side system, e.g. side 2
     * uses (lengthY, lengthZ).
     */
    private Point2d getDimensionInSideCartesian(int i) {
        // returns null when out of bounds

        if (i == 0) {
            return new Point2d(lengthX(), lengthY());
        } else if (i == 1) {
            return new Point2d(lengthX(), lengthZ());
        } else if (i == 2) {
            return new Point2d(lengthY(), lengthZ());
        } else if (i == 3) {
            return new Point2d(lengthX(), lengthZ());
        } else if (i == 4) {
            return new Point2d(lengthY(), lengthZ());
        } else if (i == 5) {
            return new Point2d(lengthX(), lengthY());
        }
        return null;
    } // END getDimensionInSideCartesian

    /**
     * Give offset from the box center to the cartesian origin placed along the box side vector.
     */
    private double getOriginVerticalOffsetInSideCartesian(int i) {
        // returns 0 when out of bounds

        if (i == 0) {
            return .5 * lengthZ();
        } else if (i == 1) {
            return .5 * lengthY();
        } else if (i == 2) {
            return .5 * lengthX();
        } else if (i == 3) {
            return .5 * lengthY();
        } else if (i == 4) {
            return .5 * lengthX();
        } else if (i == 5) {
            return .5 * lengthZ();
        }
        return 0;
    }

    /**
     * Returns a copy, so setting the origin never changes the shared static side systems.
     */
    private RvCartesianSystem getSideCartesian(int i) {
        // returns null when out of bounds ::
        if (i >= 0 && i < 6) {
            RvCartesianSystem C = new RvCartesianSystem(vectorSideCartesian[i]);
            // The origin is pushed from the box center along the side normal by half the box
            // depth, which puts it on the face.
            C.setOrigin(additionne(center(), C.axisZ(), getOriginVerticalOffsetInSideCartesian(i)));

            return C;
        }
        return null;
    }

    public RvBoundingBox() {
        // An empty box is encoded as min = +inf and max = -inf on every axis, so the first add()
        // sets both bounds and isValid() stays false until then.
        m_BBmin.set(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);
        m_BBmax.set(Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
    } // END CONSTRUCTOR

    public RvBoundingBox(@NotNull Point3 P1, @NotNull Point3 P2) {
        this(P1.xd(), P1.yd(), P1.zd(), P2.xd(), P2.yd(), P2.zd());
    } // END CONSTRUCTOR

    /**
     * Two opposite corners in any order; add() sorts them into min and max per axis.
     */
    public RvBoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        this();

        add(x1, y1, z1);
        add(x2, y2, z2);
    } // END CONSTRUCTOR

    /**
     * The box is a cube of edge size centered on C; a negative size gives the same cube as its
     * absolute value.
     */
    public RvBoundingBox(Point3 C, double size) {
        this();

        final double hs = 0.5 * size;
        add(C.xd() - hs, C.yd() - hs, C.zd() - hs);
        add(C.xd() + hs, C.yd() + hs, C.zd() + hs);
    }

    /**
     * Copy constructor
     */
    public RvBoundingBox(RvBoundingBox bb) {
        this();

        set(bb);
    }

    /**
     * create a bounding box containing arg vertices
     *
     * @param vertices a collection of vertices
     */
    public RvBoundingBox(Collection<?> vertices) {
        this();

        if (RvUtil.isNullOrEmpty(vertices)) {
            return;
        }

        var visitor = RvUtil.getPointParser(vertices);
        if (visitor == null) {
            return;
        }
        final double[] P = new double[3];
        for (Object obj : vertices) {
            if (!visitor.test(obj, P)) {
                return;
            }
            add(P[0], P[1], P[2]);
        }
    } // END CONSTRUCTOR

    /**
     * @param bb: source for copying
     */
    public void set(RvBoundingBox bb) {
        if (bb.min() != null) {
            m_BBmin.set(bb.min());
        }
        if (bb.max() != null) {
            m_BBmax.set(bb.max());
        }
    } // END set

    /**
     * Raw (== local) corner of the bounding box :
     * <p>
     * 0 to 3 are the corners of the z min face, 4 to 7 those of the z max face, in the same order.
     *
     * @param i in [0...7], else this is ignored and (0,0,0) is returned.
     * @return null if the box is invalid
     */
    public Point3d corner(int i) {
        if (!isValid()) {
            return null;
        }
        return corner(i, new Point3d());
    }

    /**
     * Writes into and returns scratch, so repeated calls with the same scratch share one instance.
     */
    private Point3d corner(int i, Point3d scratch) {
        if (i == 0) {
            scratch.set(m_BBmin.x, m_BBmin.y, m_BBmin.z);
        } else if (i == 1) {
            scratch.set(m_BBmax.x, m_BBmin.y, m_BBmin.z);
        } else if (i == 2) {
            scratch.set(m_BBmax.x, m_BBmax.y, m_BBmin.z);
        } else if (i == 3) {
            scratch.set(m_BBmin.x, m_BBmax.y, m_BBmin.z);
        } else if (i == 4) {
            scratch.set(m_BBmin.x, m_BBmin.y, m_BBmax.z);
        } else if (i == 5) {
            scratch.set(m_BBmax.x, m_BBmin.y, m_BBmax.z);
        } else if (i == 6) {
            scratch.set(m_BBmax.x, m_BBmax.y, m_BBmax.z);
        } else if (i == 7) {
            scratch.set(m_BBmin.x, m_BBmax.y, m_BBmax.z);
        }
        return scratch;
    } // END corner

    public RvBoundingBox getCopy() {
        RvBoundingBox ret = new RvBoundingBox();
        ret.set(this);
        return ret;
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_BBmax, m_BBmin);
    }

    @Override
    public boolean equals(Object obj) {
        // attention inconsistent with epsilonEquals
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        RvBoundingBox other = (RvBoundingBox) obj;

        if (RvUtil.equalityCheck(m_BBmax, other.m_BBmax) && RvUtil.equalityCheck(m_BBmin, other.m_BBmin)) {
            return true;
        }
        return false;
    }

    public boolean epsilonEquals(RvBoundingBox other, double epsilon) {
        if (this == other) {
            return true;
        }
        if (other == null) {
            return false;
        }

        if (m_BBmax.epsilonEquals(other.m_BBmax, epsilon) && m_BBmin.epsilonEquals(other.m_BBmin, epsilon)) {
            return true;
        }
        return false;
    }

    // GETTERS / SETTERS (et petit_pratique)
    /**
     * @return a "null" value if the bounding is invalid
     */
    public Point3d min() {
        return isValid() ? new Point3d(m_BBmin) : null;
    }

    /**
     * @return a "null" value if the bounding is invalid
     */
    public Point3f minF() {
        return isValid() ? new Point3f(m_BBmin) : null;
    }

    /**
     * @return a "null" value if the bounding is invalid
     */
    public Vector3f minv() {
        return isValid() ? new Vector3f((float) m_BBmin.x, (float) m_BBmin.y, (float) m_BBmin.z) : null;
    }

    /**
     * @return a "null" value if the bounding is invalid
     */
    public float[] minFA() {
        return isValid() ? new float[]{(float) m_BBmin.x, (float) m_BBmin.y, (float) m_BBmin.z} : null;
    }

    /**
     * @return a "null" value if the bounding is invalid
     */
    public double[] minDA() {
        return isValid() ? new double[]{m_BBmin.x, m_BBmin.y, m_BBmin.z} : null;
    }

    /**
     * @return return the +inf value if the box isn't valid.
     */
    public double xmin() {
        // Invalid boxes return infinities here rather than null, so arithmetic on the result will
        // not throw.
        return isValid() ? m_BBmin.x : Float.POSITIVE_INFINITY;
    }

    /**
     * @return return the +inf value if the box isn't valid.
     */
    public double ymin() {
        return isValid() ? m_BBmin.y : Float.POSITIVE_INFINITY;
    }

    /**
     * @return return the +inf value if the box isn't valid.
     */
    public double zmin() {
        return isValid() ? m_BBmin.z : Float.POSITIVE_INFINITY;
    }

    /**
     * @return return the -inf value if the box isn't valid.
     */
    public double xmax() {
        return isValid() ? m_BBmax.x : Float.NEGATIVE_INFINITY;
    }

    /**
     * @return return the -inf value if the box isn't valid.
     */
    public double ymax() {
        return isValid() ? m_BBmax.y : Float.NEGATIVE_INFINITY;
    }

    /**
     * @return return the -inf value if the box isn't valid.
     */
    public double zmax() {
        return isValid() ? m_BBmax.z : Float.NEGATIVE_INFINITY;
    }

    /**
     * @return center coordinates or Infinity values if the box isn't valid.
     */
    public double cx() {
        return isValid() ? 0.5 * (m_BBmin.x + m_BBmax.x) : Float.POSITIVE_INFINITY;
    }

    /**
     * @return center coordinates or Infinity values if the box isn't valid.
     */
    public double cy() {
        return isValid() ? 0.5 * (m_BBmin.y + m_BBmax.y) : Float.POSITIVE_INFINITY;
    }

    /**
     * @return center coordinates or Infinity values if the box isn't valid.
     */
    public double cz() {
        return isValid() ? 0.5 * (m_BBmin.z + m_BBmax.z) : Float.POSITIVE_INFINITY;
    }

    /**
     * @return a "null" value if the bounding is invalid
     */
    public Point3d max() {
        return isValid() ? new Point3d(m_BBmax) : null;
    }

    /**
     * @return a "null" value if the bounding is invalid
     */
    public Point3f maxF() {
        return isValid() ? new Point3f(m_BBmax) : null;
    }

    /**
     * @return a "null" value if the bounding is invalid
     */
    public Vector3f maxv() {
        return isValid() ? new Vector3f((float) m_BBmax.x, (float) m_BBmax.y, (float) m_BBmax.z) : null;
    }

    /**
     * @return a "null" value if the bounding is invalid
     */
    public float[] maxFA() {
        return isValid() ? new float[]{(float) m_BBmax.x, (float) m_BBmax.y, (float) m_BBmax.z} : null;
    }

    /**
     * @return a "null" value if the bounding is invalid
     */
    public double[] maxDA() {
        return isValid() ? new double[]{m_BBmax.x, m_BBmax.y, m_BBmax.z} : null;
    }

    /**
     * @return a "null" value if the bounding is invalid
     */
    public Point3d center() {
        if (!isValid()) {
            return null;
        }
        return new Point3d(RvUtilGeom.centre(m_BBmin, m_BBmax));
    } // END center

    @Override
    public boolean setCenter_raw(float x, float y, float z, boolean bInformWorld) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Point3f getCenter() {
        return new Point3f(center());
    }

    /**
     * @return The distance from the center to a corner, 0 for an invalid box.
     */
    @Override
    public double getBoundingRadius() {
        if (!isValid(this)) {
            return 0;
        }

        return RvUtilGeom.distance(center(), corner(0));
    }

    public boolean isValid() {
        // we check on 3 components
        if (m_BBmin.x == Float.POSITIVE_INFINITY) {
            return false;
        }
        if (m_BBmin.y == Float.POSITIVE_INFINITY) {
            return false;
        }
        if (m_BBmin.z == Float.POSITIVE_INFINITY) {
            return false;
        }

        if (m_BBmax.x == Float.NEGATIVE_INFINITY) {
            return false;
        }
        if (m_BBmax.y == Float.NEGATIVE_INFINITY) {
            return false;
        }
        if (m_BBmax.z == Float.NEGATIVE_INFINITY) {
            return false;
        }

        return true;
    }

    /**
     * Also true for an invalid box, because max - min is negative infinity there, and for a flat
     * box with one zero length.
     */
    public boolean isEmpty() {
        if (volume_raw() <= 0) {
            return true;
        }
        return false;
    }

    public static boolean isValid(@Nullable RvBoundingBox bb) {
        if ((bb == null) || (!bb.isValid())) {
            return false;
        }
        return true;
    }

    /**
     * A null box is not reported as empty here, while isValid(null) is false.
     */
    public static boolean isEmpty(@Nullable RvBoundingBox bb) {
        if ((bb != null) && (bb.isEmpty())) {
            return true;
        }
        return false;
    }

    public Vector3d axisX() {
        return RvUtilGeom.axisX();
    }

    public Vector3d axisY() {
        return RvUtilGeom.axisY();
    }

    public Vector3d axisZ() {
        return RvUtilGeom.axisZ();
    }

    /**
     * Useless for a non valid box.
     */
    public double lengthX() {
        // For an empty box this is -inf - (+inf) = -inf.
        return m_BBmax.x - m_BBmin.x;
    }

    /**
     * Useless for a non valid box.
     */
    public double lengthY() {
        return m_BBmax.y - m_BBmin.y;
    }

    /**
     * Useless for a non valid box.
     */
    public double lengthZ() {
        return m_BBmax.z - m_BBmin.z;
    }

    /**
     * Useless for a non valid box.
     */
    public double lengthMax() {
        return Math.max(lengthX(), Math.max(lengthY(), lengthZ()));
    } // END lengthMax

    /**
     * Useless for a non valid box.
     */
    @NotNull
    public Vector3d getDims() {
        return new Vector3d(lengthX(), lengthY(), lengthZ());
    }

    @Override
    public double volume_raw() {
        Vector3d dims = getDims();
        return dims.x * dims.y * dims.z;
    }

    /**
     * add a point to the interior of this bounding box
     */
    public void add(double x, double y, double z) {
        if (x < m_BBmin.x) {
            m_BBmin.x = x;
        }
        if (y < m_BBmin.y) {
            m_BBmin.y = y;
        }
        if (z < m_BBmin.z) {
            m_BBmin.z = z;
        }
        if (x > m_BBmax.x) {
            m_BBmax.x = x;
        }
        if (y > m_BBmax.y) {
            m_BBmax.y = y;
        }
        if (z > m_BBmax.z) {
            m_BBmax.z = z;
        }
    }

    public void add(Point4 p) {
        add(p.xd(), p.yd(), p.zd());
    }

    public void add(Point3 p) {
        add(p.xd(), p.yd(), p.zd());
    }

    /**
     * A 2-element array is taken as a 2D point at z = 0.
     */
    public void add(double[] p) {
        // a 2D point gets z = 0
        add(p[0], p[1], p.length >= 3 ? p[2] : 0);
    }

    public void add(IRvSpatialIndexingRecord p) {
        add(p.getX(), p.getY(), p.getZ());
    }

    /**
     * A length that is not a multiple of 3 rejects the whole array, not just the trailing values.
     */
    public void add(float[] points) {
        //non-null float array
        if (points == null) {
            return;
        }
        //each vertex has 3 coord.
        if ((points.length % 3) != 0) {
            return;
        }
        int nbPoints = points.length / 3;

        for (int i = 0; i < nbPoints; i++) {
            add(points[3 * i], points[3 * i + 1], points[3 * i + 2]);
        }
    }

    public void add(Point3f[] points) {
        if (points == null) {
            return;
        }

        for (int i = 0; i < points.length; i++) {
            add(points[i]);
        }
    }

    public void add(Point3d[] points) {
        if (points == null) {
            return;
        }

        for (int i = 0; i < points.length; i++) {
            add(points[i]);
        }
    }

    /**
     * The bConvertToLocal flag is not used; the point is always compared against the axis-aligned
     * bounds.
     */
    public boolean contains_raw(double x, double y, double z, boolean bConvertToLocal) {
        if (!isValid()) {
            return false;
        }

        return insideBox(x, y, z, m_BBmin.x, m_BBmin.y, m_BBmin.z, m_BBmax.x, m_BBmax.y, m_BBmax.z);
    }

    /**
     * Index 0 gives the min bound and any other index gives the max; this returns the live point,
     * not a copy.
     */
    public Point3d getBound(int i) {
        return (i == 0) ? m_BBmin : m_BBmax;
    } // END getBound

    /**
     * invdir must hold the componentwise inverse of dir; its signs select which bound is entered
     * first on each axis.
     */
    public boolean intersects(Point3d orig, Vector3d dir, Vector3d invdir) {
        // TODO not optimal, replace with Stacks (or arrays for better cost but this one is OK for non precision critical app
        if (!isValid()) {
            return false;
        }

        // For a negative direction the ray meets max before min, so the bound indices swap.
        final int signx = (invdir.x < 0.) ? 1 : 0;
        final int signy = (invdir.y < 0.) ? 1 : 0;
        final int signz = (invdir.z < 0.) ? 1 : 0;

        double tmin = (getBound(signx).x - orig.x) * invdir.x;
        double tmax = (getBound(1 - signx).x - orig.x) * invdir.x;
        final double tymin = (getBound(signy).y - orig.y) * invdir.y;
        final double tymax = (getBound(1 - signy).y - orig.y) * invdir.y;

        // The ray misses when its entry interval on X and on Y do not overlap.
        if ((tmin > tymax) || (tymin > tmax)) {
            return false;
        }
        if (tymin > tmin) {
            tmin = tymin;
        }
        if (tymax < tmax) {
            tmax = tymax;
        }
        final double tzmin = (getBound(signz).z - orig.z) * invdir.z;
        final double tzmax = (getBound(1 - signz).z - orig.z) * invdir.z;
        if ((tmin > tzmax) || (tzmin > tmax)) {
            return false;
        }

        if (tzmin > tmin) {
            tmin = tzmin;
        }
        if (tzmax < tmax) {
            tmax = tzmax;
        }
        // Tests the infinite line through orig, since neither tmin nor tmax is compared with zero.
        return true;
    } // END intersect (ray-BB)

    public static boolean insideBox(double x, double y, double z,
                                    double xmin, double ymin, double zmin,
                                    double xmax, double ymax, double zmax) {
        if (x >= xmin && y >= ymin && z >= zmin && x <= xmax && y <= ymax && z <= zmax) {
            return true;
        }
        return false;
    } // END insideBox

    /**
     * Utility for planar proximity analysis (during snapping, ...)
     *
     * @param invariantAxisIndex 0 (X), 1 (Y), 2 (Z)
     */
    public double planarDistanceTo_raw(double x, double y, double z, int invariantAxisIndex) {
        if (!isValid()) {
            // An invalid box reports a large finite distance rather than infinity.
            return 1e10;
        }

        final double xmin = m_BBmin.x;
        final double ymin = m_BBmin.y;
        final double zmin = m_BBmin.z;

        final double xmax = m_BBmax.x;
        final double ymax = m_BBmax.y;
        final double zmax = m_BBmax.z;

        double dx = 0, dy = 0, dz = 0;
        // The invariant axis is ignored; any index other than 0 or 1 drops Z.
        switch (invariantAxisIndex) {
            case 0 -> {
                // Outside the slab, the nearer bound is the gap, e.g. y = 7 with [2, 5] gives 2.
                dy = (y > ymax || y < ymin) ? Math.min(Math.abs(y - ymax), Math.abs(y - ymin)) : 0;
                dz = (z > zmax || z < zmin) ? Math.min(Math.abs(z - zmax), Math.abs(z - zmin)) : 0;
            }
            case 1 -> {
                dx = (x > xmax || x < xmin) ? Math.min(Math.abs(x - xmax), Math.abs(x - xmin)) : 0;
                dz = (z > zmax || z < zmin) ? Math.min(Math.abs(z - zmax), Math.abs(z - zmin)) : 0;
            }
            default -> {
                dx = (x > xmax || x < xmin) ? Math.min(Math.abs(x - xmax), Math.abs(x - xmin)) : 0;
                dy = (y > ymax || y < ymin) ? Math.min(Math.abs(y - ymax), Math.abs(y - ymin)) : 0;
            }
        }
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    @Override
    public double distanceToSigned_raw(double x, double y, double z) {
        if (!isValid()) {
            return Double.POSITIVE_INFINITY;
        }

        final double xmin = m_BBmin.x;
        final double ymin = m_BBmin.y;
        final double zmin = m_BBmin.z;

        final double xmax = m_BBmax.x;
        final double ymax = m_BBmax.y;
        final double zmax = m_BBmax.z;

        //on each axis, we take the closest bb side
        final double x_xmax = (x - xmax);
        final double x_xmin = (x - xmin);
        final double y_ymax = (y - ymax);
        final double y_ymin = (y - ymin);
        final double z_zmax = (z - zmax);
        final double z_zmin = (z - zmin);

        final double mindx = Math.min(Math.abs(x_xmax), Math.abs(x_xmin));
        final double mindy = Math.min(Math.abs(y_ymax), Math.abs(y_ymin));
        final double mindz = Math.min(Math.abs(z_zmax), Math.abs(z_zmin));

        // if the point is within the bounds on all axes, it is inside -> negative smallest distance to a side
        if (x_xmin >= 0 && x_xmax <= 0 && y_ymin >= 0 && y_ymax <= 0 && z_zmin >= 0 && z_zmax <= 0) {
            // Inside, the result is minus the distance to the nearest face, e.g. -1 at x = 1 in
            // [0, 10] on every axis.
            return -Math.min(mindx, Math.min(mindy, mindz));
        }

        // outside the box
        //ZZZTODO, this could be precomputed in a single instruction (that is to say with no test like here) by taking the neg for "inside" computation, but i felt it would obscure the method . . .
        double dx = (x_xmax > 0 || x_xmin < 0) ? mindx : 0;
        double dy = (y_ymax > 0 || y_ymin < 0) ? mindy : 0;
        double dz = (z_zmax > 0 || z_zmin < 0) ? mindz : 0;

        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    @Override
    public double distanceTo_raw(RvBoundingBox bb) {
        // Each component is the gap on that axis, negative where the two boxes overlap.
        Point3d vOverlap = signedOverlap_raw(bb);
        vOverlap.x = Math.max(0., vOverlap.x);
        vOverlap.y = Math.max(0., vOverlap.y);
        vOverlap.z = Math.max(0., vOverlap.z);

        return Math.sqrt(vOverlap.x * vOverlap.x + vOverlap.y * vOverlap.y + vOverlap.z * vOverlap.z);
    }

    /**
     * Gap = union length - both lengths: [0, 2] and [5, 6] give 6 - 2 - 1 = 3, while [0, 4] and
     * [3, 6] give -1.
     */
    public Point3d signedOverlap_raw(RvBoundingBox bb) {
        // no need of exclusion test, this will give standard algo response, a negative overlap
        RvBoundingBox outerBB = new RvBoundingBox(this);
        outerBB.add(bb);

        Point3d vOverlap = new Point3d();
        vOverlap.x = outerBB.lengthX() - this.lengthX() - bb.lengthX();
        vOverlap.y = outerBB.lengthY() - this.lengthY() - bb.lengthY();
        vOverlap.z = outerBB.lengthZ() - this.lengthZ() - bb.lengthZ();

        return vOverlap;
    } // END overlap

    @Override
    public double planarDistanceToItemCoord_raw(double x, double y, double z) {
        //takes the xz plane (y invariant)
        return planarDistanceTo_raw(x, y, z, 1);
    }

    /**
     * Clamps each coordinate to the box; a point inside is returned unchanged.
     */
    public Point3d getClosestPoint_raw(double x, double y, double z) {
        if (!isValid()) {
            return null;
        }

        final double xmin = m_BBmin.x;
        final double ymin = m_BBmin.y;
        final double zmin = m_BBmin.z;

        final double xmax = m_BBmax.x;
        final double ymax = m_BBmax.y;
        final double zmax = m_BBmax.z;

        double dx = x > xmax ? x - xmax : x < xmin ? x - xmin : 0;
        double dy = y > ymax ? y - ymax : y < ymin ? y - ymin : 0;
        double dz = z > zmax ? z - zmax : z < zmin ? z - zmin : 0;

        Point3d closestPoint = new Point3d(x - dx, y - dy, z - dz);
        return closestPoint;
    }

    /**
     * Assumes a valid box, since min() and max() give null otherwise.
     */
    public double[] getMinMax() {
        double[] minMax = new double[2 * 3];

        Point3d min = min();
        Point3d max = max();
        minMax[0] = min.x;
        minMax[1] = min.y;
        minMax[2] = min.z;
        minMax[3] = max.x;
        minMax[4] = max.y;
        minMax[5] = max.z;

        return minMax;
    } // END getMinMax

    public boolean intersectsLine(List<?> polyline, boolean bClosed) {
        // attention, a BB can be considered invalid while "polyline" isn't . . . In this case, if the first test wasn't here, this method would return true . . .
        if (!isValid()) {
            return false;
        }

        // The cheap box-against-box test rejects most polylines before any projection.
        RvBoundingBox innerBB = RvAlgoPolyline.getBoundingBox(polyline);

        if (!innerBB.intersects_raw(this)) {
            return false;
        }

        // use of the projection trick on X and Y for the 2D bounding boxes
        final int nbVertices = polyline != null ? polyline.size() : 0;
        if (nbVertices == 0) {
            return false;
        }
        // BB centered in orig
        final Point3d C = center();
        final Vector3d axisX = axisX();
        final Vector3d axisY = axisY();
        final Vector3d axisZ = axisZ();

        var visitor = RvUtil.getPointParser(polyline);
        if (visitor == null) {
            return false;
        }
        final double[] P = new double[3];

        ArrayList<Point2d> projXY = new ArrayList<>();
        ArrayList<Point2d> projXZ = new ArrayList<>();
        for (int i = 0; i < nbVertices; i++) {
            if (!visitor.test(polyline.get(i), P)) {
                return false;
            }

            final double CPx = P[0] - C.x;
            final double CPy = P[1] - C.y;
            final double CPz = P[2] - C.z;

            //TODO, attention, si scalaire nul, on peut de suite rejeter la mesure :)
            final double scalX = CPx * axisX.x + CPy * axisX.y + CPz * axisX.z;
            final double scalY = CPx * axisY.x + CPy * axisY.y + CPz * axisY.z;
            final double scalZ = CPx * axisZ.x + CPy * axisZ.y + CPz * axisZ.z;
            projXY.add(new Point2d(scalX, scalY));
            projXZ.add(new Point2d(scalX, scalZ));
        }

        // The polyline must cross both the XY and XZ projections; passing both is needed but does
        // not prove a 3D hit.
        RvBoundingBox2D BBXY = new RvBoundingBox2D();
        BBXY.add(new Point2d(m_BBmin.x - C.x, m_BBmin.y - C.y));
        BBXY.add(new Point2d(m_BBmax.x - C.x, m_BBmax.y - C.y));

        if (!BBXY.intersectsLine_raw(projXY, bClosed)) {
            return false;
        }

        RvBoundingBox2D BBXZ = new RvBoundingBox2D();
        BBXZ.add(new Point2d(m_BBmin.x - C.x, m_BBmin.z - C.z));
        BBXZ.add(new Point2d(m_BBmax.x - C.x, m_BBmax.z - C.z));

        if (!BBXZ.intersectsLine_raw(projXZ, bClosed)) {
            return false;
        }

        // FULLY COMPILANT
        return true;
    }

    @Override
    public boolean intersects_raw(RvBoundingBox BB) {
        if (!isValid(BB)) {
            return false;
        }
        if (!isValid()) {
            return false;
        }

        Point3d BBMin = BB.min();
        Point3d BBMax = BB.max();
        return intersects(m_BBmin.x, m_BBmin.y, m_BBmin.z, m_BBmax.x, m_BBmax.y, m_BBmax.z, BBMin.x, BBMin.y, BBMin.z,
                BBMax.x, BBMax.y, BBMax.z);
    }

    /**
     * Detection d'une intersection entre 2 bounding boxes
     */
    public static boolean intersects(
            double x1min, double y1min, double z1min, double x1max, double y1max, double z1max,
            double x2min, double y2min, double z2min, double x2max, double y2max, double z2max) {
        // Two boxes intersect when their ranges overlap on all three axes; touching faces count as
        // intersecting.
        double maxgauche = Math.max(x1min, x2min);
        double mindroit = Math.min(x1max, x2max);
        if (maxgauche > mindroit) {
            return false;
        }

        maxgauche = Math.max(y1min, y2min);
        mindroit = Math.min(y1max, y2max);
        if (maxgauche > mindroit) {
            return false;
        }

        maxgauche = Math.max(z1min, z2min);
        mindroit = Math.min(z1max, z2max);
        if (maxgauche <= mindroit) {
            return true;
        } else {
            return false;
        }
    } // END intersects

    /**
     * Tells how the given polygon lies relatively to this box.
     *
     * @param matToBBsystem : put the point to check in BB system
     * @return The status for the polygon relatively to the box ::
     * <p>
     * - entirely contained, intersection, or excluded.
     */
    public IntersectState contains3(@NotNull final IRvPolygonCalculator polygonParam,
                                    @Nullable List<Integer> polygonParamIndexedTriangles, @Nullable Mat4f matToBBsystem) {
        // Anything invalid or with fewer than 3 vertices is reported as excluded.
        if (!isValid() || polygonParam.nbVertices() < 3 || !polygonParam.isValid()) {
            return IntersectState.EXCLUDED;
        }

        boolean bEntirelyContained = true;
        // One vertex outside is enough to skip full containment and move to the more costly
        // intersection test.
        for (int i = 0; i < polygonParam.nbVertices(); i++) {
            Point3d Pinner = polygonParam.getVertex(i, false);
            Point3d P = matToBBsystem != null ? RvMatrixTransformation.getTransformed(Pinner, matToBBsystem) : Pinner;
            if (!contains_raw(P)) {
                bEntirelyContained = false;
                break;
            }
        }
        if (bEntirelyContained) {
            return IntersectState.INCLUDED;
        }

        boolean bIntersect = polygonParam.intersects(this, polygonParamIndexedTriangles, matToBBsystem);
        return bIntersect ? IntersectState.PARTIALLY : IntersectState.EXCLUDED;
    } // END contains

    /**
     * Helper function/
     *
     * @param bb1
     * @param bb2 :
     * @return intersects
     */
    public static boolean doBoundingBoxesIntersect(RvBoundingBox bb1, RvBoundingBox bb2) {
        if (!isValid(bb1) || !isValid(bb2)) {
            return false;
        } else {
            return bb1.intersects_raw(bb2);
        }
    }

    @Override
    public boolean providesFastPreciseIntersection() {
        return true;
    }

    /**
     * Assumes bb is valid, since min() and max() give null otherwise.
     */
    @Override
    public IntersectState contains3_raw(RvBoundingBox bb) {
        final Point3d vMin = bb.min();
        final Point3d vMax = bb.max();

        //perfect inclusion
        if (vMin.x >= m_BBmin.x && vMax.x <= m_BBmax.x && vMin.y >= m_BBmin.y && vMax.y <= m_BBmax.y && vMin.z >= m_BBmin.z && vMax.z <= m_BBmax.z) {
            return IntersectState.INCLUDED;
        }

        // test d'intersection en 3 sous axes elementaires ::
        // intersection sur X ???
        double maxgauche = Math.max(m_BBmin.x, vMin.x);
        double mindroit = Math.min(m_BBmax.x, vMax.x);
        if (maxgauche > mindroit) {
            return IntersectState.EXCLUDED;
        }

        // intersection sur Y ???
        maxgauche = Math.max(m_BBmin.y, vMin.y);
        mindroit = Math.min(m_BBmax.y, vMax.y);
        if (maxgauche > mindroit) {
            return IntersectState.EXCLUDED;
        }

        // intersection sur Z ???
        maxgauche = Math.max(m_BBmin.z, vMin.z);
        mindroit = Math.min(m_BBmax.z, vMax.z);
        if (maxgauche > mindroit) {
            return IntersectState.EXCLUDED;
        }

        return IntersectState.PARTIALLY;
    } // END contains

    public void add(Class<?>[] points) {
        if (points == null || points.length == 0) {
            return;
        }

        var visitor = RvUtil.getPointParser(points);
        if (visitor == null) {
            return;
        }
        double[] coord = new double[3];

        for (var record : points) {
            if (visitor.test(record, coord)) {
                add(coord[0], coord[1], coord[2]);
            }
        }
    }

    public void add(Iterable<?> points) {
        add(points, null);
    }

    /**
     * When given, pointsActifs needs at least one entry per point; only points marked 1 are added.
     */
    public void add(Iterable<?> points, short[] pointsActifs) {
        if (points == null) {
            return;
        }

        var visitor = RvUtil.getPointParser(points);
        if (visitor == null) {
            return;
        }

        int ctr = 0;
        double[] coord = new double[3];

        for (var record : points) {
            if (pointsActifs == null || pointsActifs[ctr] == 1) {
                if (visitor.test(record, coord)) {
                    add(coord[0], coord[1], coord[2]);
                }
            }
            ctr++;
        }

    }

    public void add(RvArrayPoint3f points) {
        if (points == null || points.size() == 0) {
            return;
        }

        for (int i = 0; i < points.size(); i++) {
            Point3f P = points.get(i);
            add(P);
        }
    } // END add

    /**
     * Adding both corners of a valid box takes in all of it; an invalid box is skipped.
     */
    public void add(RvBoundingBox BB) {
        if (!isValid(BB)) {
            return;
        }

        add(BB.min());
        add(BB.max());
    }

    /**
     * A negative offset shrinks the box; an offset beyond half a length turns min and max around
     * on that axis.
     */
    public void enhance(double offsetToAdd) {
        if (!isValid() || offsetToAdd == 0) {
            return;
        }

        enhance(offsetToAdd, offsetToAdd, offsetToAdd);
    }

    public void enhance(double offsetToAddX, double offsetToAddY, double offsetToAddZ) {
        if (!isValid()) {
            return;
        }

        // new bounding box half sizes
        double halfLu = 0.5 * lengthX() + offsetToAddX;
        double halfLv = 0.5 * lengthY() + offsetToAddY;
        double halfLn = 0.5 * lengthZ() + offsetToAddZ;

        Vector3d u = axisX();
        Vector3d v = axisY();
        Vector3d n = axisZ();

        Point3d c = center();
        m_BBmin.set(
                c.x - halfLu * u.x - halfLv * v.x - halfLn * n.x,
                c.y - halfLu * u.y - halfLv * v.y - halfLn * n.y,
                c.z - halfLu * u.z - halfLv * v.z - halfLn * n.z);
        m_BBmax.set(
                c.x + halfLu * u.x + halfLv * v.x + halfLn * n.x,
                c.y + halfLu * u.y + halfLv * v.y + halfLn * n.y,
                c.z + halfLu * u.z + halfLv * v.z + halfLn * n.z);
    }

    public RvBoundingBox getEnhanced(double offsetToAdd) {
        if (!isValid()) {
            return null;
        }

        RvBoundingBox ret = new RvBoundingBox(this);
        ret.enhance(offsetToAdd);

        return ret;
    }

    @Override
    public boolean contains_raw(Point3d p) {
        // performs the contains for a point given in the box coordinate system
        // for speed reason, we make no test on the size
        return contains_raw(p.x, p.y, p.z, true);
    }

    @Override
    public boolean contains_raw(Point3f p) {
        // performs the contains for a point given in the box coordinate system
        // for speed reason, we make no test on the size
        return contains_raw(p.x, p.y, p.z, true);
    }

    @Override
    public boolean contains_raw(double x, double y, double z) {
        // performs the contains for a point given in the box coordinate system
        // for speed reason, we make no test on the size
        return contains_raw(x, y, z, true);
    }

    /**
     * Corners are listed with X changing slowest and Z fastest, which is not the order used by
     * corner(i).
     */
    public Point3f[] getCorners() {
        final int nbCorners = 8;
        int i = 0;
        Point3f[] ret = new Point3f[nbCorners];
        Point3f[] minmax = new Point3f[]{minF(), maxF()};

        for (int dimX = 0; dimX < 2; dimX++) {
            for (int dimY = 0; dimY < 2; dimY++) {
                for (int dimZ = 0; dimZ < 2; dimZ++) {
                    ret[i++] = new Point3f(minmax[dimX].x, minmax[dimY].y, minmax[dimZ].z);
                }
            }
        }
        return ret;
    }

    /**
     * Returns 3 corners of the bottom (y min) face : (-,-,-), (-,-,+), (+,-,+)
     */
    public Point3f[] getBottomTriangle() {
        final int nbCorners = 3;
        Point3f[] ret = new Point3f[nbCorners];
        Point3f[] minmax = new Point3f[]{minF(), maxF()};

        ret[0] = new Point3f(minmax[0].x, minmax[0].y, minmax[0].z);
        ret[1] = new Point3f(minmax[0].x, minmax[0].y, minmax[1].z);
        ret[2] = new Point3f(minmax[1].x, minmax[0].y, minmax[1].z);

        return ret;
    }

    public Point3f getBottomCenter() {
        Point3f[] pts = getBottomTriangle();
        return RvUtilGeom.centre(pts[0], pts[2]);
    }

    /**
     * Cube of edge equal to the longest side: a 2 x 4 x 1 box gives a 4 x 4 x 4 cube on the same
     * center.
     */
    public static RvBoundingBox makeCenteredCubicBB(RvBoundingBox bb) {
        double maxDimension = Math.max(Math.max(bb.lengthX(), bb.lengthY()), bb.lengthZ());

        RvBoundingBox newBB = new RvBoundingBox();
        newBB.add(bb.center());
        newBB.enhance(0.5 * maxDimension);

        return newBB;
    }

    /**
     * return the bounding box extent. useful to draw the bounding lines
     */
    public Point3d getExtent() {
        return RvUtilGeom.soustrait(max(), new Vector3d(min()));
    }

    @Override
    public String toString() {
        if (!isValid()) {
            return "Invalid BB";
        }
        float[] mi = minFA();
        float[] ma = maxFA();
        return (String.format("[%.2f, %.2f, %.2f], [%.2f, %.2f, %.2f]", mi[0], mi[1], mi[2], ma[0], ma[1], ma[2]));
    }

    @Override
    public RvBoundingBox getBoundingBox() {
        return getCopy();
    }

    @Override
    public RvBoundingBox getLocalBoundingBox() {
        return getBoundingBox();
    }

    @Override
    public ArrayList<Point3d> getUtilSurface(Point3d eye) {
        throw new UnsupportedOperationException();
    }

    @Nullable
    public RvBoundingBox getTransformedBoundingBox(Mat4d mtxToApply) {
        // computes the transformed BB, in general an (acceptable) over estimate of the true bounding box

        if (mtxToApply == null) {
            // A null matrix means the identity, so a copy is returned even for an invalid box.
            return new RvBoundingBox(this);
        }
        if (!isValid()) {
            return null;
        }

        RvBoundingBox bounds = new RvBoundingBox();
        Point3d P = new Point3d();

        // on regarde l'ensemble des 8 coins de la box, appliques leurs transformations mutliplie par la matrice
        P.set(m_BBmin.x, m_BBmin.y, m_BBmin.z);
        mtxToApply.transform(P);
        bounds.add(P); // 0
        P.set(m_BBmax.x, m_BBmin.y, m_BBmin.z);
        mtxToApply.transform(P);
        bounds.add(P); // 1
        P.set(m_BBmax.x, m_BBmax.y, m_BBmin.z);
        mtxToApply.transform(P);
        bounds.add(P); // 2
        P.set(m_BBmin.x, m_BBmax.y, m_BBmin.z);
        mtxToApply.transform(P);
        bounds.add(P); // 3
        P.set(m_BBmin.x, m_BBmin.y, m_BBmax.z);
        mtxToApply.transform(P);
        bounds.add(P); // 4
        P.set(m_BBmax.x, m_BBmin.y, m_BBmax.z);
        mtxToApply.transform(P);
        bounds.add(P); // 5

        P.set(m_BBmax.x, m_BBmax.y, m_BBmax.z);
        mtxToApply.transform(P);
        bounds.add(P); // 6
        P.set(m_BBmin.x, m_BBmax.y, m_BBmax.z);
        mtxToApply.transform(P);
        bounds.add(P); // 7

        return bounds;
    } // END getTransformedBoundingBox

    @Nullable
    public RvBoundingBox getTransformedBoundingBox(Mat4f mtxToApply) {
        // computes the transformed BB, in general an (acceptable) over estimate of the true bounding box

        if (mtxToApply == null) {
            return new RvBoundingBox(this);
        }
        if (!isValid()) {
            return null;
        }

        RvBoundingBox bounds = new RvBoundingBox();
        Point3f P = new Point3f();

        // on regarde l'ensemble des 8 coins de la box, appliques leurs transformations mutliplie par la matrice
        P.set(m_BBmin.x, m_BBmin.y, m_BBmin.z);
        mtxToApply.transform(P);
        bounds.add(P); // 0
        P.set(m_BBmax.x, m_BBmin.y, m_BBmin.z);
        mtxToApply.transform(P);
        bounds.add(P); // 1
        P.set(m_BBmax.x, m_BBmax.y, m_BBmin.z);
        mtxToApply.transform(P);
        bounds.add(P); // 2
        P.set(m_BBmin.x, m_BBmax.y, m_BBmin.z);
        mtxToApply.transform(P);
        bounds.add(P); // 3
        P.set(m_BBmin.x, m_BBmin.y, m_BBmax.z);
        mtxToApply.transform(P);
        bounds.add(P); // 4
        P.set(m_BBmax.x, m_BBmin.y, m_BBmax.z);
        mtxToApply.transform(P);
        bounds.add(P); // 5

        P.set(m_BBmax.x, m_BBmax.y, m_BBmax.z);
        mtxToApply.transform(P);
        bounds.add(P); // 6
        P.set(m_BBmin.x, m_BBmax.y, m_BBmax.z);
        mtxToApply.transform(P);
        bounds.add(P); // 7

        return bounds;
    } // END getTransformedBoundingBox

    public RvBoundingBox getTranslatedBoundingBox(double offsetX, double offsetY, double offsetZ) {
        if (!isValid()) {
            return null;
        }

        RvBoundingBox bounds = new RvBoundingBox();
        bounds.add(m_BBmin.x + offsetX, m_BBmin.y + offsetY, m_BBmin.z + offsetZ);
        bounds.add(m_BBmax.x + offsetX, m_BBmax.y + offsetY, m_BBmax.z + offsetZ);

        return bounds;
    } // END getTranslatedBoundingBox

    @Override
    public Mat4f getTransformationMatrix() {
        // return identity matrix of 4f, no modification needed here
        return RvMatrixTransformation.getIdentity4f();
    }

    @Override
    public void setTransformationMatrix_DUM(Mat4f mtx) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Mat4f applyRelativeTransform(Mat4d mtx, RvConfigurationManager referencePropertie, boolean isInnerSystem,
                                        boolean bFireEvent, boolean bLightOperation) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Mat4f applyAbsoluteTransform(Mat4d mtx, RvConfigurationManager referencePropertie, boolean bFireEvent,
                                        boolean bLightOperation) {
        throw new UnsupportedOperationException();
    }

    // STATIC HELPER
    public static RvBoundingBox getRectangleBoundingBox(RvCartesianSystem srcCartesian, RvCartesianSystem destCartesian,
                                                        double lengthU, double lengthV) {
        // performs the 2D rectangle BB in local system
        RvBoundingBox BBinDestCartesian = new RvBoundingBox();

        // get within the destination cartesian
        Point3d P = srcCartesian.localToGlobal(-0.5 * lengthU, -0.5 * lengthV,
                0);
        BBinDestCartesian.add(destCartesian.globalToLocal(P));

        P = srcCartesian.localToGlobal(0.5 * lengthU, -0.5 * lengthV, 0);
        BBinDestCartesian.add(destCartesian.globalToLocal(P));

        P = srcCartesian.localToGlobal(0.5 * lengthU, 0.5 * lengthV, 0);
        BBinDestCartesian.add(destCartesian.globalToLocal(P));

        P = srcCartesian.localToGlobal(-0.5 * lengthU, 0.5 * lengthV, 0);
        BBinDestCartesian.add(destCartesian.globalToLocal(P));

        return BBinDestCartesian;
    }

    public Stream<Point3d> corners() {

        return IntStream.range(0, 8).mapToObj(i -> corner(i));
    }

    public Stream<Point3d> corners(Point3d scratch) {

        return IntStream.range(0, 8).mapToObj(i -> corner(i, scratch));
    }

    public IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(Point3d eye, Vector3d dir) {
        return getRayCastedSurfaceElement_raw(eye, dir, true);
    }

    public IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(Point3d eye, Vector3d dir,
                                                                          boolean bKeepOnlyIfTowards) {
        // closest surface element of the box hit by the ray
        if (!isValid()) {
            return null;
        }

        IRvMutableSpatialIndexingRecord closestRec = null;
        double closestD = Float.POSITIVE_INFINITY;

        final double x0 = eye.x;
        final double y0 = eye.y;
        final double z0 = eye.z;
        final double ux = dir.x;
        final double uy = dir.y;
        final double uz = dir.z;
        Point3d eyeLocal = new Point3d(x0, y0, z0);

        final boolean[] bIsZeroLength = new boolean[3];
        bIsZeroLength[0] = lengthX() < RvAlgoSettings.EPSILON;
        bIsZeroLength[1] = lengthY() < RvAlgoSettings.EPSILON;
        bIsZeroLength[2] = lengthZ() < RvAlgoSettings.EPSILON;

        int nbZeroLengths = 0;
        for (int i = 0; i < 3; i++) {
            nbZeroLengths += bIsZeroLength[i] ? 1 : 0;
        }

        // With two or three flat axes the box becomes a segment or a point, and the ray is cast on
        // that instead of six faces.
        if (nbZeroLengths > 1) {
            List<Point3d> segment = new ArrayList<>();
            if (nbZeroLengths == 3) {
                segment.add(m_BBmin);
            } else {
                //degenerated 1 dim parallelepiped
                segment.add(m_BBmin);
                segment.add(m_BBmax);
            }

            return RvAlgoPolyline.getRayCastedSurfaceElement_raw(segment, eye, dir, .01);
        }

        // The nearest face hit wins; distance is measured from the eye.
        for (int i = 0; i < 6; i++) {
            final RvCartesianSystem cart = getSideCartesian(i);
            if (cart != null) {
                final Point2d dimInCart = getDimensionInSideCartesian(i);

                if (dimInCart != null) {
                    final IRvMutableSpatialIndexingRecord rec = cart.getRayCastedSurfaceElementOnRectangle_raw(x0, y0,
                            z0, ux, uy, uz, bKeepOnlyIfTowards, dimInCart.x, dimInCart.y);

                    if (rec != null) {
                        double d = RvUtilGeom.distance(rec.getCoordsD(), eyeLocal);

                        if (d < closestD) {
                            closestD = d;
                            closestRec = rec;
                        }
                    }
                }
            }
        }

        if (closestRec == null) {
            return null;
        }

        // TODO, compute level, euvw, etc
        return closestRec;
    } // END getRayCastedSurfaceElement_raw

    private static boolean ray_to_plane(Point3d rayOrig, Vector3d rayDir, Vector4d plane, double[] OutT, double[] OutVD) {
        OutVD[0] = RvUtilGeom.signedDistanceToPlane_Vector(rayDir.x, rayDir.y, rayDir.z, plane);
        // Exact zero test: only a ray whose direction has no component along the plane normal is
        // rejected; nearly parallel rays yield a very large t, which the callers' [0, 1] range
        // check then filters out.
        if (OutVD[0] == 0.0) { // ray and plane are parallel
            return false;
        }

        // t is in units of the ray direction, so t in [0, 1] means the hit lies on the edge
        // between orig and orig + dir; the callers rely on that because dir spans a whole box
        // edge.
        OutT[0] = -RvUtilGeom.signedDistanceToPlane(rayOrig.x, rayOrig.y, rayOrig.z, plane) / OutVD[0];
        return true;
    }

    private static List<Point3d> calc_plane_aabb_intersection_points(Vector4d plane, Point3d aabb_min, Point3d aabb_max) {
        double[] vd = new double[1];
        double[] t = new double[1];
        List<Point3d> out_points = new ArrayList<Point3d>();

        // The twelve box edges are tested as four X-parallel, four Y-parallel and four Z-parallel
        // segments, each starting at its low end so that t in [0, 1] covers exactly that edge.
        Vector3d dir = new Vector3d(aabb_max.x - aabb_min.x, 0.0, 0.0);
        Point3d orig = aabb_min;
        // A plane through a corner hits up to three edges at the same point, so the returned list
        // can hold duplicates; callers get no deduplication.
        if (ray_to_plane(orig, dir, plane, t, vd) && t[0] >= 0.0 && t[0] <= 1.0) {
            out_points.add(additionne(orig, dir, t[0]));
        }

        orig = new Point3d(aabb_min.x, aabb_max.y, aabb_min.z);
        if (ray_to_plane(orig, dir, plane, t, vd) && t[0] >= 0.0 && t[0] <= 1.0) {
            out_points.add(additionne(orig, dir, t[0]));
        }

        orig = new Point3d(aabb_min.x, aabb_min.y, aabb_max.z);
        if (ray_to_plane(orig, dir, plane, t, vd) && t[0] >= 0.0 && t[0] <= 1.0) {
            out_points.add(additionne(orig, dir, t[0]));
        }

        orig = new Point3d(aabb_min.x, aabb_max.y, aabb_max.z);
        if (ray_to_plane(orig, dir, plane, t, vd) && t[0] >= 0.0 && t[0] <= 1.0) {
            out_points.add(additionne(orig, dir, t[0]));
        }

        dir = new Vector3d(0.0, aabb_max.y - aabb_min.y, 0.0);
        orig = new Point3d(aabb_min.x, aabb_min.y, aabb_min.z);
        if (ray_to_plane(orig, dir, plane, t, vd) && t[0] >= 0.0 && t[0] <= 1.0) {
            out_points.add(additionne(orig, dir, t[0]));
        }

        orig = new Point3d(aabb_max.x, aabb_min.y, aabb_min.z);
        if (ray_to_plane(orig, dir, plane, t, vd) && t[0] >= 0.0 && t[0] <= 1.0) {
            out_points.add(additionne(orig, dir, t[0]));
        }

        orig = new Point3d(aabb_min.x, aabb_min.y, aabb_max.z);
        if (ray_to_plane(orig, dir, plane, t, vd) && t[0] >= 0.0 && t[0] <= 1.0) {
            out_points.add(additionne(orig, dir, t[0]));
        }

        orig = new Point3d(aabb_max.x, aabb_min.y, aabb_max.z);
        if (ray_to_plane(orig, dir, plane, t, vd) && t[0] >= 0.0 && t[0] <= 1.0) {
            out_points.add(additionne(orig, dir, t[0]));
        }

        dir = new Vector3d(0.0, 0.0, aabb_max.z - aabb_min.z);
        orig = new Point3d(aabb_min.x, aabb_min.y, aabb_min.z);
        if (ray_to_plane(orig, dir, plane, t, vd) && t[0] >= 0.0 && t[0] <= 1.0) {
            out_points.add(additionne(orig, dir, t[0]));
        }

        orig = new Point3d(aabb_max.x, aabb_min.y, aabb_min.z);
        if (ray_to_plane(orig, dir, plane, t, vd) && t[0] >= 0.0 && t[0] <= 1.0) {
            out_points.add(additionne(orig, dir, t[0]));
        }

        orig = new Point3d(aabb_min.x, aabb_max.y, aabb_min.z);
        if (ray_to_plane(orig, dir, plane, t, vd) && t[0] >= 0.0 && t[0] <= 1.0) {
            out_points.add(additionne(orig, dir, t[0]));
        }

        orig = new Point3d(aabb_max.x, aabb_max.y, aabb_min.z);
        if (ray_to_plane(orig, dir, plane, t, vd) && t[0] >= 0.0 && t[0] <= 1.0) {
            out_points.add(additionne(orig, dir, t[0]));
        }

        return out_points;

    } // END calc_plane_aabb_intersection_points

    private static void sort_points(List<Point3d> points, Vector4d plane) {
        // nothing to sort on a null or empty list
        if (RvUtil.isNullOrEmpty(points)) {
            return;
        }

        final Vector3d plane_normal = new Vector3d(plane.x, plane.y, plane.z);
        // All points are compared by the winding of (p1 - origin) x (p2 - origin) against the
        // plane normal, with the first point as the common pivot.
        final Point3d origin = points.get(0);

        // The comparator only ever returns 0 or 1, never negative, so it is not a consistent total
        // order; the resulting order depends on the sort implementation.
        points.sort((p1, p2) -> {
            final Vector3d v = RvUtilGeom.produitVectoriel(p1.x - origin.x, p1.y - origin.y, p1.z - origin.z,
                    p2.x - origin.x, p2.y - origin.y, p2.z - origin.z);

            final double scal = RvUtilGeom.produitScalaire(v, plane_normal);
            return (scal < 0) ? 1 : 0;
        });
    } // END sort_points

    public boolean isFloatCompliant() {
        if (!isValid(this)) {
            return false;
        }

        if (isFloatCompliant(m_BBmin.x) && isFloatCompliant(m_BBmin.y) && isFloatCompliant(m_BBmin.z)
                && isFloatCompliant(m_BBmax.x) && isFloatCompliant(m_BBmax.y) && isFloatCompliant(m_BBmax.z)) {
            return true;
        }
        return false;
    }

    public static boolean isFloatCompliant(double val) {
        if (Math.abs(val) < absoluteFloatThreshold) {
            return true;
        }
        return false;
    }

    public boolean isShortCompliant() {
        if (!isValid(this)) {
            return false;
        }

        if (isShortCompliant(m_BBmin.x) && isShortCompliant(m_BBmin.y) && isShortCompliant(m_BBmin.z) && isShortCompliant(m_BBmax.x)
                && isShortCompliant(m_BBmax.y) && isShortCompliant(m_BBmax.z)) {
            return true;
        }
        return false;
    }

    public static boolean isShortCompliant(double val) {
        if (Math.abs(val) < absoluteShortThreshold) {
            return true;
        }
        return false;
    }

    public RangeComplianceType getRangeComplianceType() {
        // Short range is tested first because any value under the short threshold is also under
        // the float one; the order picks the narrowest matching range.
        return (isShortCompliant()) ? RangeComplianceType.RANGE_SHORT : (isFloatCompliant()) ? RangeComplianceType.RANGE_FLOAT : RangeComplianceType.RANGE_DOUBLE;
    }

    public RvPrimBox createPrimBox() {
        RvPrimBox box = new RvPrimBox(null);

        box.lengthX = this.lengthX();
        box.lengthY = this.lengthY();
        box.lengthZ = this.lengthZ();

        Mat4d matToData = RvMatrixTransformation.createIdentityMatrix();
        matToData.setTranslation(new Vector3d(center()));

        box.setTransformationMatrix(matToData);

        return box;
    } // END createPrimBox


    @Override
    public RvPivot getStructurePivot(final int i) {
        return null;
    }

    @Override
    public RvPivot getUserDefinedPivot(final int i) {
        return null;
    }

    @Override
    public int nbStructurePivots() {
        return 0;
    }

    @Override
    public int nbUserDefinedPivots() {
        return 0;
    }

    @Override
    public boolean hasPivots() {
        return false;
    }

    @Override
    public boolean setSelectedPivotIndex(int s) {
        return false;
    }

    @Override
    public int selectedPivotIndex() {
        return 0;
    }

    @Override
    public void updatePivotWith(final int i, @NotNull final RvPivot thisPivot) {
        // nothing to do
    }

    /**
     * Touching boxes give a flat box, not null; only disjoint ranges give null.
     */
    public RvBoundingBox getIntersectionWith(RvBoundingBox other) {
        if (!isValid() || !isValid(other))
            return null;
        Point3d min = new Point3d();
        Point3d max = new Point3d();

        min.setX(Math.max(min().x, other.min().x));
        min.setY(Math.max(min().y, other.min().y));
        min.setZ(Math.max(min().z, other.min().z));

        max.setX(Math.min(max().x, other.max().x));
        max.setY(Math.min(max().y, other.max().y));
        max.setZ(Math.min(max().z, other.max().z));

        if (max.x < min.x || max.y < min.y || max.z < min.z)
            return null;

        RvBoundingBox intersection = new RvBoundingBox(min, max);

        return intersection;

    }

    /**
     * create a bounding box containing arg vertices
     *
     * @param vertices          a collection of vertices ( we support here Float and Double representation)
     * @param inThisLocalSystem local system that will hold the computed result
     * @return the bounding box of the input vertices, expressed in the local system given as argument
     */
    public static RvBoundingBox getBoundingBox(@NotNull Collection<?> vertices, @NotNull RvCartesianSystem inThisLocalSystem) {
        if (RvUtil.isNullOrEmpty(vertices)) {
            return null;
        }

        var visitor = RvUtil.getPointParser(vertices);
        if (visitor == null) {
            return null;
        }

        RvBoundingBox boundingBox = new RvBoundingBox();
        final double[] P = new double[3];
        // Not optim : we defensively use the virtual call to local coordinate (in addition to visitor for parsing possibility)
        for (Object obj : vertices) {
            if (!visitor.test(obj, P)) {
                return null;
            }
            // Each parsed vertex is turned into the local system before it is added, so the result
            // is expressed in inThisLocalSystem.
            boundingBox.add(inThisLocalSystem.getLocalX(P), inThisLocalSystem.getLocalY(P), inThisLocalSystem.getLocalZ(P));
        }

        return boundingBox;
    }

}

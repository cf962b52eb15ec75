/*
 * Each nested class wraps the vecmath point of the same name so that callers can read and write
 * coordinates as double or float whatever the stored precision. Getters widen or narrow the stored
 * value by a cast. Setters cast to the field type, and the int kinds round instead. The distance
 * methods read both points through these accessors and work in double, so a float point, a double
 * point and an int point can be measured against each other. For the 3D and 4D kinds,
 * epsilonEquals converts the other tuple to this precision first, and project turns a homogeneous
 * 4D point into this point.
 */
package tuples;

/**
 * Holds the point types only, as {@link Matrices} holds the matrices; the private constructor stops
 * instances. Each type is the vecmath point of the same name that also implements the project's
 * Point2/3/4 interface (the int kinds excepted).
 */
public class Points
{
  private Points() {}

  /**
   * Stores double coordinates, so the float setters widen exactly and only xf and yf can lose
   * precision.
   */
  public static class Point2d extends org.jogamp.vecmath.Point2d implements tuples.Point2
  {
    private static final long serialVersionUID = 1L;
    public Point2d()
    {
    }
    public Point2d(double x, double y)
    {
      super(x, y);
    }
    public Point2d(double[] data)
    {
      super(data);
    }
    public Point2d(org.jogamp.vecmath.Point2d toCopy)
    {
      super(toCopy);
    }
    public Point2d(org.jogamp.vecmath.Point2f toCopy)
    {
      super(toCopy);
    }
    public Point2d(org.jogamp.vecmath.Tuple2d toCopy)
    {
      super(toCopy);
    }
    public Point2d(org.jogamp.vecmath.Tuple2f toCopy)
    {
      super(toCopy);
    }
    @Override
    public double xd()
    {
      return x;
    }
    /**
     * The cast rounds to the nearest float, so digits past float precision are dropped and values
     * beyond the float range become infinite.
     */
    @Override
    public float xf()
    {
      return (float)x;
    }
    @Override
    public void x(double value)
    {
      x = value;
    }
    @Override
    public void x(float value)
    {
      x = value;
    }
    @Override
    public double yd()
    {
      return y;
    }
    @Override
    public float yf()
    {
      return (float)y;
    }
    @Override
    public void y(double value)
    {
      y = value;
    }
    @Override
    public void y(float value)
    {
      y = value;
    }
    /**
     * Takes the root of distanceSquaredD. For example, (0,0) to (3,4) gives a squared distance of
     * 25 and a distance of 5.
     */
    @Override
    public double distanceD(Point2 other)
    {
      return Math.sqrt(distanceSquaredD(other));
    }
    @Override
    public double distanceSquaredD(Point2 other)
    {
      // Reads the other point through xd and yd rather than its fields, so any Point2 works here,
      // including Point2f and Point2i, and the sum is formed in double.
      return (xd() - other.xd()) * (xd() - other.xd()) + (yd() - other.yd()) * (yd() - other.yd());
    }
    @Override
    public double distanceL1D(Point2 other)
    {
      // Manhattan distance, the sum of the absolute differences. For example, (1,2) to (4,-2)
      // gives 3 + 4 = 7.
      return Math.abs(xd() - other.xd()) + Math.abs(yd() - other.yd());
    }
    @Override
    public double distanceLinfD(Point2 other)
    {
      // Chebyshev distance, the largest absolute difference. For the same pair (1,2) and (4,-2) it
      // is max(3, 4) = 4.
      return Math.max(Math.abs(xd() - other.xd()), Math.abs(yd() - other.yd()));
    }
  }

  /**
   * Stores float coordinates, so the double setters narrow by a cast while the getters widen
   * without loss.
   */
  public static class Point2f extends org.jogamp.vecmath.Point2f implements tuples.Point2
  {
    private static final long serialVersionUID = 1L;
    public Point2f()
    {
    }
    public Point2f(float x, float y)
    {
      super(x, y);
    }
    public Point2f(float[] data)
    {
      super(data);
    }
    public Point2f(org.jogamp.vecmath.Point2d toCopy)
    {
      super(toCopy);
    }
    public Point2f(org.jogamp.vecmath.Point2f toCopy)
    {
      super(toCopy);
    }
    public Point2f(org.jogamp.vecmath.Tuple2d toCopy)
    {
      super(toCopy);
    }
    public Point2f(org.jogamp.vecmath.Tuple2f toCopy)
    {
      super(toCopy);
    }
    /**
     * The int coordinates of the AWT point are converted to float, which is exact only up to 2^24
     * in magnitude.
     */
    public Point2f(java.awt.Point p)
    {
      super(p.x, p.y);
    }
    @Override
    public double xd()
    {
      return x;
    }
    @Override
    public float xf()
    {
      return x;
    }
    @Override
    public void x(double value)
    {
      // The cast from double keeps the nearest float, so extra precision in the argument is lost.
      x = (float)value;
    }
    @Override
    public void x(float value)
    {
      x = value;
    }
    @Override
    public double yd()
    {
      return y;
    }
    @Override
    public float yf()
    {
      return y;
    }
    @Override
    public void y(double value)
    {
      y = (float)value;
    }
    @Override
    public void y(float value)
    {
      y = value;
    }
    @Override
    public double distanceD(Point2 other)
    {
      return Math.sqrt(distanceSquaredD(other));
    }
    @Override
    public double distanceSquaredD(Point2 other)
    {
      return (xd() - other.xd()) * (xd() - other.xd()) + (yd() - other.yd()) * (yd() - other.yd());
    }
    @Override
    public double distanceL1D(Point2 other)
    {
      return Math.abs(xd() - other.xd()) + Math.abs(yd() - other.yd());
    }
    @Override
    public double distanceLinfD(Point2 other)
    {
      return Math.max(Math.abs(xd() - other.xd()), Math.abs(yd() - other.yd()));
    }
  }

  /**
   * Integer point; values set as float or double are rounded.
   */
  public static class Point2i extends org.jogamp.vecmath.Point2i implements tuples.Point2
  {
    /**
     * The float and double setters round with Math.round, which rounds halves upward. For example,
     * 2.5 gives 3 and -2.5 gives -2.
     */
    private static final long serialVersionUID = 1L;
    public Point2i()
    {
    }
    public Point2i(int x, int y)
    {
      super(x, y);
    }
    public Point2i(int[] data)
    {
      super(data);
    }
    public Point2i(org.jogamp.vecmath.Tuple2i toCopy)
    {
      super(toCopy);
    }
    public double xd()
    {
      return x;
    }
    public float xf()
    {
      return x;
    }
    public void x(double value)
    {
      // The cast is needed because Math.round(double) returns a long, while Math.round(float) in
      // the float setter already returns an int.
      x = (int)Math.round(value);
    }
    public void x(float value)
    {
      x = Math.round(value);
    }
    public double yd()
    {
      return y;
    }
    public float yf()
    {
      return y;
    }
    public void y(double value)
    {
      y = (int)Math.round(value);
    }
    public void y(float value)
    {
      y = Math.round(value);
    }
    /**
     * The distances go through xd and yd, so the differences and squares are formed in double and
     * large int coordinates do not overflow int arithmetic.
     */
    public double distanceD(Point2 other)
    {
      return Math.sqrt(distanceSquaredD(other));
    }
    public double distanceSquaredD(Point2 other)
    {
      return (xd() - other.xd()) * (xd() - other.xd()) + (yd() - other.yd()) * (yd() - other.yd());
    }
    public double distanceL1D(Point2 other)
    {
      return Math.abs(xd() - other.xd()) + Math.abs(yd() - other.yd());
    }
    public double distanceLinfD(Point2 other)
    {
      return Math.max(Math.abs(xd() - other.xd()), Math.abs(yd() - other.yd()));
    }
  }

  /**
   * Stores double coordinates, so only the float getters, which narrow by a cast, can lose
   * precision.
   */
  public static class Point3d extends org.jogamp.vecmath.Point3d implements tuples.Point3
  {
    private static final long serialVersionUID = 1L;
    public Point3d()
    {
    }
    public Point3d(double x, double y, double z)
    {
      super(x, y, z);
    }
    public Point3d(double[] data)
    {
      super(data);
    }
    public Point3d(org.jogamp.vecmath.Point3d toCopy)
    {
      super(toCopy);
    }
    public Point3d(org.jogamp.vecmath.Point3f toCopy)
    {
      super(toCopy);
    }
    public Point3d(org.jogamp.vecmath.Tuple3d toCopy)
    {
      super(toCopy);
    }
    public Point3d(org.jogamp.vecmath.Tuple3f toCopy)
    {
      super(toCopy);
    }
    @Override
    public double xd()
    {
      return x;
    }
    @Override
    public float xf()
    {
      return (float)x;
    }
    @Override
    public void x(double value)
    {
      x = value;
    }
    @Override
    public void x(float value)
    {
      x = value;
    }
    @Override
    public double yd()
    {
      return y;
    }
    @Override
    public float yf()
    {
      return (float)y;
    }
    @Override
    public void y(double value)
    {
      y = value;
    }
    @Override
    public void y(float value)
    {
      y = value;
    }
    @Override
    public double zd()
    {
      return z;
    }
    @Override
    public float zf()
    {
      return (float)z;
    }
    @Override
    public void z(double value)
    {
      z = value;
    }
    @Override
    public void z(float value)
    {
      z = value;
    }
    /**
     * The other tuple is converted to a Point3d and compared with the double tolerance by
     * vecmath's epsilonEquals, which requires every coordinate to differ by no more than that
     * tolerance.
     */
    @Override
    public boolean epsilonEquals(Tuple3 t)
    {
      return epsilonEquals(t.toPoint3d(), Tuple.EPSILON_DOUBLE);
    }
    @Override
    public double distanceD(Point3 other)
    {
      return Math.sqrt(distanceSquaredD(other));
    }
    @Override
    public double distanceSquaredD(Point3 other)
    {
      // For example, (1,2,3) to (4,6,3) gives 9 + 16 + 0 = 25, so distanceD returns 5.
      return (xd() - other.xd()) * (xd() - other.xd()) + (yd() - other.yd()) * (yd() - other.yd()) + (zd() - other.zd()) * (zd() - other.zd());
    }
    @Override
    public double distanceL1D(Point3 other)
    {
      return Math.abs(xd() - other.xd()) + Math.abs(yd() - other.yd()) + Math.abs(zd() - other.zd());
    }
    @Override
    public double distanceLinfD(Point3 other)
    {
      // The nested max calls give the largest of the three absolute differences.
      return Math.max(Math.max(Math.abs(xd() - other.xd()), Math.abs(yd() - other.yd())), Math.abs(zd() - other.zd()));
    }
    /**
     * Divides x, y and z of the homogeneous point by its w.
     */
    @Override
    public void project(Point4 point)
    {
      // w is read once before set, so the source may be this point's own data without changing the
      // divisor. For example, (2,4,6,2) gives (1,2,3). The division is in double, so a w of 0
      // gives infinite or NaN coordinates rather than an exception.
      double w = point.wd();
      set(point.xd() / w, point.yd() / w, point.zd() / w);
    }
  }

  /**
   * Stores float coordinates, so the double setters narrow by a cast while the getters widen
   * without loss.
   */
  public static class Point3f extends org.jogamp.vecmath.Point3f implements tuples.Point3
  {
    private static final long serialVersionUID = 1L;
    public Point3f()
    {
    }
    public Point3f(float x, float y, float z)
    {
      super(x, y, z);
    }
    public Point3f(float[] data)
    {
      super(data);
    }
    /**
     * Reads only the first three entries of the array and narrows each to float. A shorter array
     * throws ArrayIndexOutOfBoundsException, and extra entries are ignored.
     */
    public Point3f(double[] data)
    {
      super((float) data[0], (float) data[1], (float) data[2]);
    }
    public Point3f(org.jogamp.vecmath.Point3d toCopy)
    {
      super(toCopy);
    }
    public Point3f(org.jogamp.vecmath.Point3f toCopy)
    {
      super(toCopy);
    }
    public Point3f(org.jogamp.vecmath.Tuple3d toCopy)
    {
      super(toCopy);
    }
    public Point3f(org.jogamp.vecmath.Tuple3f toCopy)
    {
      super(toCopy);
    }
    @Override
    public double xd()
    {
      return x;
    }
    @Override
    public float xf()
    {
      return x;
    }
    @Override
    public void x(double value)
    {
      x = (float)value;
    }
    @Override
    public void x(float value)
    {
      x = value;
    }
    @Override
    public double yd()
    {
      return y;
    }
    @Override
    public float yf()
    {
      return y;
    }
    @Override
    public void y(double value)
    {
      y = (float)value;
    }
    @Override
    public void y(float value)
    {
      y = value;
    }
    @Override
    public double zd()
    {
      return z;
    }
    @Override
    public float zf()
    {
      return z;
    }
    @Override
    public void z(double value)
    {
      z = (float)value;
    }
    @Override
    public void z(float value)
    {
      z = value;
    }
    @Override
    public boolean epsilonEquals(Tuple3 t)
    {
      // Converts the other tuple to float and compares with the float tolerance, so differences
      // below float precision never count.
      return epsilonEquals(t.toPoint3f(), Tuple.EPSILON_FLOAT);
    }
    @Override
    public double distanceD(Point3 other)
    {
      return Math.sqrt(distanceSquaredD(other));
    }
    @Override
    public double distanceSquaredD(Point3 other)
    {
      return (xd() - other.xd()) * (xd() - other.xd()) + (yd() - other.yd()) * (yd() - other.yd()) + (zd() - other.zd()) * (zd() - other.zd());
    }
    @Override
    public double distanceL1D(Point3 other)
    {
      return Math.abs(xd() - other.xd()) + Math.abs(yd() - other.yd()) + Math.abs(zd() - other.zd());
    }
    @Override
    public double distanceLinfD(Point3 other)
    {
      return Math.max(Math.max(Math.abs(xd() - other.xd()), Math.abs(yd() - other.yd())), Math.abs(zd() - other.zd()));
    }
    /**
     * Divides x, y and z of the homogeneous point by its w.
     */
    @Override
    public void project(Point4 point)
    {
      // Same division as in Point3d, computed in double from the source's accessors. For example,
      // (3,6,9,3) gives (1,2,3).
      double w = point.wd();
      set(point.xd() / w, point.yd() / w, point.zd() / w);
    }
  }

  /**
   * Adds only constructors to the vecmath type: it implements none of the project's point
   * interfaces, so it has no double or float accessors and no distance methods.
   */
  public static class Point3i extends org.jogamp.vecmath.Point3i
  {
    private static final long serialVersionUID = 1L;
    public Point3i()
    {
    }
    public Point3i(int x, int y, int z)
    {
      super(x, y, z);
    }
    public Point3i(int[] data)
    {
      super(data);
    }
    public Point3i(org.jogamp.vecmath.Tuple3i toCopy)
    {
      super(toCopy);
    }
  }

  /**
   * Stores double coordinates including w, and implements Point4, so the distances below also
   * count the w coordinate.
   */
  public static class Point4d extends org.jogamp.vecmath.Point4d implements tuples.Point4
  {
    private static final long serialVersionUID = 1L;
    public Point4d()
    {
    }
    public Point4d(double x, double y, double z, double w)
    {
      super(x, y, z, w);
    }
    public Point4d(double[] data)
    {
      super(data);
    }
    public Point4d(org.jogamp.vecmath.Point4d toCopy)
    {
      super(toCopy);
    }
    public Point4d(org.jogamp.vecmath.Point4f toCopy)
    {
      super(toCopy);
    }
    public Point4d(org.jogamp.vecmath.Tuple4d toCopy)
    {
      super(toCopy);
    }
    public Point4d(org.jogamp.vecmath.Tuple4f toCopy)
    {
      super(toCopy);
    }
    /**
     * The vecmath constructor from a 3D tuple copies x, y and z and sets w to 1, which makes the
     * result a homogeneous point that project returns unchanged.
     */
    public Point4d(org.jogamp.vecmath.Tuple3d toCopy)
    {
      super(toCopy);
    }
    @Override
    public double xd()
    {
      return x;
    }
    @Override
    public float xf()
    {
      return (float)x;
    }
    @Override
    public void x(double value)
    {
      x = value;
    }
    @Override
    public void x(float value)
    {
      x = value;
    }
    @Override
    public double yd()
    {
      return y;
    }
    @Override
    public float yf()
    {
      return (float)y;
    }
    @Override
    public void y(double value)
    {
      y = value;
    }
    @Override
    public void y(float value)
    {
      y = value;
    }
    @Override
    public double zd()
    {
      return z;
    }
    @Override
    public float zf()
    {
      return (float)z;
    }
    @Override
    public void z(double value)
    {
      z = value;
    }
    @Override
    public void z(float value)
    {
      z = value;
    }
    @Override
    public double wd()
    {
      return w;
    }
    @Override
    public float wf()
    {
      return (float)w;
    }
    @Override
    public void w(double value)
    {
      w = value;
    }
    @Override
    public void w(float value)
    {
      w = value;
    }
    /**
     * A 4D tuple is equal only to another 4D tuple.
     */
    @Override
    public boolean epsilonEquals(Tuple3 t)
    {
      // A tuple that is not a Tuple4 gives false without any conversion, so a 3D point never
      // equals a 4D one even when the coordinates match.
      return t instanceof Tuple4 && epsilonEquals(((Tuple4)t).toPoint4d(), Tuple.EPSILON_DOUBLE);
    }
    @Override
    public double distanceD(Point4 other)
    {
      return Math.sqrt(distanceSquaredD(other));
    }
    @Override
    public double distanceSquaredD(Point4 other)
    {
      // w counts like any other coordinate, so (1,0,0,1) and (2,0,0,2) lie sqrt(2) apart even
      // though both project to the 3D point (1,0,0).
      return (xd() - other.xd()) * (xd() - other.xd()) + (yd() - other.yd()) * (yd() - other.yd()) + (zd() - other.zd()) * (zd() - other.zd()) + (wd() - other.wd()) * (wd() - other.wd());
    }
    @Override
    public double distanceL1D(Point4 other)
    {
      return Math.abs(xd() - other.xd()) + Math.abs(yd() - other.yd()) + Math.abs(zd() - other.zd()) + Math.abs(wd() - other.wd());
    }
    @Override
    public double distanceLinfD(Point4 other)
    {
      // The nested max calls give the largest of the four absolute differences.
      return Math.max(Math.max(Math.max(Math.abs(xd() - other.xd()), Math.abs(yd() - other.yd())), Math.abs(zd() - other.zd())), Math.abs(wd() - other.wd()));
    }
    /**
     * Divides the homogeneous point by its w, so this point ends with w = 1.
     */
    @Override
    public void project(Point4 point)
    {
      // The result always has w = 1. For example, (2,4,6,2) becomes (1,2,3,1), and a w of 0 gives
      // infinite or NaN coordinates with w still set to 1.
      double w = point.wd();
      set(point.xd() / w, point.yd() / w, point.zd() / w, 1.0);
    }
  }

  /**
   * Stores float coordinates including w, so the double setters narrow by a cast and the distances
   * widen each value to double.
   */
  public static class Point4f extends org.jogamp.vecmath.Point4f implements tuples.Point4
  {
    private static final long serialVersionUID = 1L;
    public Point4f()
    {
    }
    public Point4f(float x, float y, float z, float w)
    {
      super(x, y, z, w);
    }
    public Point4f(float[] data)
    {
      super(data);
    }
    public Point4f(org.jogamp.vecmath.Point4d toCopy)
    {
      super(toCopy);
    }
    public Point4f(org.jogamp.vecmath.Point4f toCopy)
    {
      super(toCopy);
    }
    public Point4f(org.jogamp.vecmath.Tuple4d toCopy)
    {
      super(toCopy);
    }
    public Point4f(org.jogamp.vecmath.Tuple4f toCopy)
    {
      super(toCopy);
    }
    /**
     * As in Point4d, building from a 3D tuple copies x, y and z and sets w to 1.
     */
    public Point4f(org.jogamp.vecmath.Tuple3f toCopy)
    {
      super(toCopy);
    }
    @Override
    public double xd()
    {
      return x;
    }
    @Override
    public float xf()
    {
      return x;
    }
    @Override
    public void x(double value)
    {
      x = (float)value;
    }
    @Override
    public void x(float value)
    {
      x = value;
    }
    @Override
    public double yd()
    {
      return y;
    }
    @Override
    public float yf()
    {
      return y;
    }
    @Override
    public void y(double value)
    {
      y = (float)value;
    }
    @Override
    public void y(float value)
    {
      y = value;
    }
    @Override
    public double zd()
    {
      return z;
    }
    @Override
    public float zf()
    {
      return z;
    }
    @Override
    public void z(double value)
    {
      z = (float)value;
    }
    @Override
    public void z(float value)
    {
      z = value;
    }
    @Override
    public double wd()
    {
      return w;
    }
    @Override
    public float wf()
    {
      return w;
    }
    @Override
    public void w(double value)
    {
      w = (float)value;
    }
    @Override
    public void w(float value)
    {
      w = value;
    }
    /**
     * A 4D tuple is equal only to another 4D tuple.
     */
    @Override
    public boolean epsilonEquals(Tuple3 t)
    {
      // Same rule as in Point4d, but the other tuple is converted to float and compared with the
      // float tolerance.
      return t instanceof Tuple4 && epsilonEquals(((Tuple4)t).toPoint4f(), Tuple.EPSILON_FLOAT);
    }
    @Override
    public double distanceD(Point4 other)
    {
      return Math.sqrt(distanceSquaredD(other));
    }
    @Override
    public double distanceSquaredD(Point4 other)
    {
      return (xd() - other.xd()) * (xd() - other.xd()) + (yd() - other.yd()) * (yd() - other.yd()) + (zd() - other.zd()) * (zd() - other.zd()) + (wd() - other.wd()) * (wd() - other.wd());
    }
    @Override
    public double distanceL1D(Point4 other)
    {
      return Math.abs(xd() - other.xd()) + Math.abs(yd() - other.yd()) + Math.abs(zd() - other.zd()) + Math.abs(wd() - other.wd());
    }
    @Override
    public double distanceLinfD(Point4 other)
    {
      return Math.max(Math.max(Math.max(Math.abs(xd() - other.xd()), Math.abs(yd() - other.yd())), Math.abs(zd() - other.zd())), Math.abs(wd() - other.wd()));
    }
    /**
     * Divides the homogeneous point by its w, so this point ends with w = 1.
     */
    @Override
    public void project(Point4 point)
    {
      // Divides in double, then stores the result with w = 1. For example, (4,8,12,4) becomes
      // (1,2,3,1).
      double w = point.wd();
      set(point.xd() / w, point.yd() / w, point.zd() / w, 1.0);
    }
  }

  /**
   * Like Point3i, adds only constructors to the vecmath type, with no project interface, accessors
   * or distance methods.
   */
  public static class Point4i extends org.jogamp.vecmath.Point4i
  {
    private static final long serialVersionUID = 1L;
    public Point4i()
    {
    }
    public Point4i(int x, int y, int z, int w)
    {
      super(x, y, z, w);
    }
    public Point4i(int[] data)
    {
      super(data);
    }
    public Point4i(org.jogamp.vecmath.Tuple4i toCopy)
    {
      super(toCopy);
    }
  }

}

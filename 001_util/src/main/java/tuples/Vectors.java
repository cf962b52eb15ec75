/*
 * Subclasses of the jogamp vecmath vectors that add the accessors of the project's Vector2/3/4
 * interfaces. Each component can be read or written as double or float: the float kinds widen on
 * read and round on write, and the double kinds do the reverse. In every class the length is
 * computed in double from the component getters. normalizeD divides the components of a given
 * vector by that length, so a vector of either precision can be normalized from any vector of the
 * same dimension.
 */
package tuples;

/**
 * Holds the vector types only, as {@link Matrices} holds the matrices; the private constructor stops
 * instances. Each type is the vecmath vector of the same name that also implements the project's
 * Vector2/3/4 interface (the int kinds excepted).
 */
public class Vectors
{
  private Vectors() {}

  /**
   * Double-precision 2D vector. The float setters widen exactly, while the float getters round to
   * the nearest float, so a value past the float range reads as infinity.
   */
  public static class Vector2d extends org.jogamp.vecmath.Vector2d implements tuples.Vector2
  {
    private static final long serialVersionUID = 1L;
    public Vector2d()
    {
    }
    public Vector2d(double x, double y)
    {
      super(x, y);
    }
    public Vector2d(double[] data)
    {
      super(data);
    }
    /**
     * Copying from a Vector2f widens each component exactly; the Tuple overloads below also accept
     * points, giving the vector from the origin to that point.
     */
    public Vector2d(org.jogamp.vecmath.Vector2d toCopy)
    {
      super(toCopy);
    }
    public Vector2d(org.jogamp.vecmath.Vector2f toCopy)
    {
      super(toCopy);
    }
    public Vector2d(org.jogamp.vecmath.Tuple2d toCopy)
    {
      super(toCopy);
    }
    public Vector2d(org.jogamp.vecmath.Tuple2f toCopy)
    {
      super(toCopy);
    }
    /** squared length: this . this */
    public double dot2()
    {
      // Gives the same value as lengthSquaredD but through the vecmath dot product with itself:
      // (3, 4) gives 9 + 16 = 25.
      return dot(this);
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
    public double lengthSquaredD()
    {
      return xd() * xd() + yd() * yd();
    }
    @Override
    public double lengthD()
    {
      return Math.sqrt(lengthSquaredD());
    }
    /**
     * Sets this vector to the unit vector of v.
     */
    @Override
    public void normalizeD(Vector2 v)
    {
      // The length is read once, and all quotients are evaluated as arguments of set before any
      // component is written, so v may be this vector. Example: (3, 4) has length 5 and becomes
      // (0.6, 0.8). A zero vector has length 0, and 0/0 turns every component into NaN.
      double length = v.lengthD();
      set(v.xd() / length, v.yd() / length);
    }
    @Override
    public void normalizeD()
    {
      // Passing itself is allowed because normalizeD(Vector2) computes every quotient before
      // writing.
      normalizeD(this);
    }
  }

  /**
   * Single-precision 2D vector. The double setters round to the nearest float, and the double
   * getters widen exactly.
   */
  public static class Vector2f extends org.jogamp.vecmath.Vector2f implements tuples.Vector2
  {
    private static final long serialVersionUID = 1L;
    public Vector2f()
    {
    }
    public Vector2f(float x, float y)
    {
      super(x, y);
    }
    public Vector2f(float[] data)
    {
      super(data);
    }
    /**
     * Each double component of the source is rounded to float, and values past the float range
     * become infinite.
     */
    public Vector2f(org.jogamp.vecmath.Vector2d toCopy)
    {
      super(toCopy);
    }
    public Vector2f(org.jogamp.vecmath.Vector2f toCopy)
    {
      super(toCopy);
    }
    public Vector2f(org.jogamp.vecmath.Tuple2d toCopy)
    {
      super(toCopy);
    }
    public Vector2f(org.jogamp.vecmath.Tuple2f toCopy)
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
      // The cast rounds to the nearest float; a double beyond the float maximum becomes an
      // infinite component.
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
    public double lengthSquaredD()
    {
      // Each float is widened before the products, so the sum is kept in double: a component of
      // 1e20 squares to 1e40, which is past the float maximum but fits in a double.
      return xd() * xd() + yd() * yd();
    }
    @Override
    public double lengthD()
    {
      return Math.sqrt(lengthSquaredD());
    }
    /**
     * Sets this vector to the unit vector of v.
     */
    @Override
    public void normalizeD(Vector2 v)
    {
      // The division is done in double, and the float components are only rounded when stored.
      double length = v.lengthD();
      set(v.xd() / length, v.yd() / length);
    }
    @Override
    public void normalizeD()
    {
      normalizeD(this);
    }
    @Override
    public void scale(double value)
    {
      // The factor is narrowed to float and passed to the vecmath float scale, so it is rounded to
      // float precision before it multiplies the components.
      scale((float)value);
    }
  }

  /**
   * Double-precision 3D vector with the same widening and rounding rules as Vector2d.
   */
  public static class Vector3d extends org.jogamp.vecmath.Vector3d implements tuples.Vector3
  {
    private static final long serialVersionUID = 1L;
    public Vector3d()
    {
    }
    public Vector3d(double x, double y, double z)
    {
      super(x, y, z);
    }
    public Vector3d(double[] data)
    {
      super(data);
    }
    public Vector3d(org.jogamp.vecmath.Vector3d toCopy)
    {
      super(toCopy);
    }
    public Vector3d(org.jogamp.vecmath.Vector3f toCopy)
    {
      super(toCopy);
    }
    public Vector3d(org.jogamp.vecmath.Tuple3d toCopy)
    {
      super(toCopy);
    }
    public Vector3d(org.jogamp.vecmath.Tuple3f toCopy)
    {
      super(toCopy);
    }
    /** a new null vector */
    public static Vector3d zero()
    {
      // Each call returns a new instance, so a caller may modify it without changing the zero
      // vector held by another caller.
      return new Vector3d();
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
    public boolean epsilonEquals(Tuple3 t)
    {
      // The other tuple is turned into a Point3d and compared component by component through the
      // vecmath epsilonEquals. Each of x, y and z may differ by at most Tuple.EPSILON_DOUBLE.
      return epsilonEquals(t.toPoint3d(), Tuple.EPSILON_DOUBLE);
    }
    @Override
    public double lengthSquaredD()
    {
      return xd() * xd() + yd() * yd() + zd() * zd();
    }
    @Override
    public double lengthD()
    {
      return Math.sqrt(lengthSquaredD());
    }
    /**
     * Sets this vector to the unit vector of v.
     */
    @Override
    public void normalizeD(Vector3 v)
    {
      // As in the 2D kinds, all three quotients use the old components, so v may be this vector,
      // and a zero vector yields NaN components.
      double length = v.lengthD();
      set(v.xd() / length, v.yd() / length, v.zd() / length);
    }
  }

  /**
   * Single-precision 3D vector with the same rounding rules as Vector2f.
   */
  public static class Vector3f extends org.jogamp.vecmath.Vector3f implements tuples.Vector3
  {
    private static final long serialVersionUID = 1L;
    public Vector3f()
    {
    }
    public Vector3f(float x, float y, float z)
    {
      super(x, y, z);
    }
    public Vector3f(float[] data)
    {
      super(data);
    }
    /**
     * Each double component of the source is rounded to float.
     */
    public Vector3f(org.jogamp.vecmath.Vector3d toCopy)
    {
      super(toCopy);
    }
    public Vector3f(org.jogamp.vecmath.Vector3f toCopy)
    {
      super(toCopy);
    }
    public Vector3f(org.jogamp.vecmath.Tuple3d toCopy)
    {
      super(toCopy);
    }
    public Vector3f(org.jogamp.vecmath.Tuple3f toCopy)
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
      // Works like the Vector3d comparison but in float, through a Point3f and the float
      // tolerance, so the other tuple is rounded to float before the differences are taken.
      return epsilonEquals(t.toPoint3f(), Tuple.EPSILON_FLOAT);
    }
    @Override
    public double lengthSquaredD()
    {
      return xd() * xd() + yd() * yd() + zd() * zd();
    }
    @Override
    public double lengthD()
    {
      return Math.sqrt(lengthSquaredD());
    }
    /**
     * Sets this vector to the unit vector of v.
     */
    @Override
    public void normalizeD(Vector3 v)
    {
      // The length and quotients are computed in double even for this float vector; rounding
      // happens only when the components are stored.
      double length = v.lengthD();
      set(v.xd() / length, v.yd() / length, v.zd() / length);
    }
  }

  /**
   * Double-precision 4D vector; w takes part in every length and equality computation.
   */
  public static class Vector4d extends org.jogamp.vecmath.Vector4d implements tuples.Vector4
  {
    private static final long serialVersionUID = 1L;
    public Vector4d()
    {
    }
    public Vector4d(double x, double y, double z, double w)
    {
      super(x, y, z, w);
    }
    public Vector4d(double[] data)
    {
      super(data);
    }
    public Vector4d(org.jogamp.vecmath.Vector4d toCopy)
    {
      super(toCopy);
    }
    public Vector4d(org.jogamp.vecmath.Vector4f toCopy)
    {
      super(toCopy);
    }
    public Vector4d(org.jogamp.vecmath.Tuple4d toCopy)
    {
      super(toCopy);
    }
    public Vector4d(org.jogamp.vecmath.Tuple4f toCopy)
    {
      super(toCopy);
    }
    /**
     * Copying from a 3D tuple takes x, y and z, and vecmath sets w to 0.
     */
    public Vector4d(org.jogamp.vecmath.Tuple3d toCopy)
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
      // A tuple that is only 3D fails the instanceof test and yields false even when its x, y and
      // z match. A 4D tuple is compared in all four components within Tuple.EPSILON_DOUBLE.
      return t instanceof Tuple4 && epsilonEquals(((Tuple4)t).toPoint4d(), Tuple.EPSILON_DOUBLE);
    }
    @Override
    public double lengthSquaredD()
    {
      // w is included in the sum: (1, 2, 2, 4) gives 1 + 4 + 4 + 16 = 25, so lengthD is 5.
      return xd() * xd() + yd() * yd() + zd() * zd() + wd() * wd();
    }
    @Override
    public double lengthD()
    {
      return Math.sqrt(lengthSquaredD());
    }
    /**
     * Sets this vector to the unit vector of v.
     */
    @Override
    public void normalizeD(Vector4 v)
    {
      double length = v.lengthD();
      set(v.xd() / length, v.yd() / length, v.zd() / length, v.wd() / length);
    }
    @Override
    public void normalizeD()
    {
      normalizeD(this);
    }
  }

  /**
   * Single-precision 4D vector with the same rounding rules as Vector2f.
   */
  public static class Vector4f extends org.jogamp.vecmath.Vector4f implements tuples.Vector4
  {
    private static final long serialVersionUID = 1L;
    public Vector4f()
    {
    }
    public Vector4f(float x, float y, float z, float w)
    {
      super(x, y, z, w);
    }
    public Vector4f(float[] data)
    {
      super(data);
    }
    public Vector4f(org.jogamp.vecmath.Vector4d toCopy)
    {
      super(toCopy);
    }
    public Vector4f(org.jogamp.vecmath.Vector4f toCopy)
    {
      super(toCopy);
    }
    public Vector4f(org.jogamp.vecmath.Tuple4d toCopy)
    {
      super(toCopy);
    }
    public Vector4f(org.jogamp.vecmath.Tuple4f toCopy)
    {
      super(toCopy);
    }
    /**
     * Copying from a 3D tuple takes x, y and z, and vecmath sets w to 0.
     */
    public Vector4f(org.jogamp.vecmath.Tuple3f toCopy)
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
      // A tuple that is not 4D yields false. Otherwise the other tuple is rounded to a Point4f and
      // compared within the float tolerance.
      return t instanceof Tuple4 && epsilonEquals(((Tuple4)t).toPoint4f(), Tuple.EPSILON_FLOAT);
    }
    @Override
    public double lengthSquaredD()
    {
      return xd() * xd() + yd() * yd() + zd() * zd() + wd() * wd();
    }
    @Override
    public double lengthD()
    {
      return Math.sqrt(lengthSquaredD());
    }
    /**
     * Sets this vector to the unit vector of v.
     */
    @Override
    public void normalizeD(Vector4 v)
    {
      double length = v.lengthD();
      set(v.xd() / length, v.yd() / length, v.zd() / length, v.wd() / length);
    }
    @Override
    public void normalizeD()
    {
      normalizeD(this);
    }
  }

}

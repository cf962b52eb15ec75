/*
 * Groups four thin subclasses of the vecmath 4x4 and 3x3 matrices in double and float. Each adds a
 * copy constructor from its own type and one from the other precision. The array constructors pass
 * the data straight to vecmath, which reads it row by row.
 */
package tuples;

import org.jogamp.vecmath.Matrix3d;
import org.jogamp.vecmath.Matrix3f;
import org.jogamp.vecmath.Matrix4d;
import org.jogamp.vecmath.Matrix4f;

public class Matrices
{
  /**
   * Serves only as a holder for the nested types, so it cannot be instantiated.
   */
  private Matrices() {}

  public static class Mat4d extends Matrix4d
  {
    private static final long serialVersionUID = 1L;
    public Mat4d()
    {
    }
    public Mat4d(Mat4d toCopy)
    {
      super(toCopy);
    }
    public Mat4d(Mat4f toCopy)
    {
      // Widens each float entry to double, so no precision is lost.
      super(toCopy);
    }
    public Mat4d(double[] data)
    {
      super(data);
    }

  }
  public static class Mat4f extends Matrix4f
  {
    private static final long serialVersionUID = 1L;
    public Mat4f()
    {
    }
    public Mat4f(Mat4f toCopy)
    {
      super(toCopy);
    }
    public Mat4f(Mat4d toCopy)
    {
      // Narrows each double entry to float, which can round values.
      super(toCopy);
    }
    public Mat4f(float[] data)
    {
      super(data);
    }

  }
  public static class Mat3d extends Matrix3d
  {
    private static final long serialVersionUID = 1L;
    public Mat3d()
    {
    }
    public Mat3d(Mat3d toCopy)
    {
      super(toCopy);
    }
    public Mat3d(Mat3f toCopy)
    {
      super(toCopy);
    }
    public Mat3d(double[] data)
    {
      super(data);
    }

  }
  public static class Mat3f extends Matrix3f
  {
    private static final long serialVersionUID = 1L;
    public Mat3f()
    {
    }
    public Mat3f(Mat3f toCopy)
    {
      super(toCopy);
    }
    public Mat3f(Mat3d toCopy)
    {
      super(toCopy);
    }
    public Mat3f(float[] data)
    {
      super(data);
    }

  }

}

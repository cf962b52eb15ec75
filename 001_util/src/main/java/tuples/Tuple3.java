/*
 * Extends two-component tuples with a z component. The array setters and the dimension are
 * overridden so that three entries are read and 3 is reported. Conversions build new
 * three-component points and vectors from the accessors.
 */
package tuples;

public interface Tuple3 extends Tuple2
{

  default void set(float x, float y, float z)
  {
    x(x);
    y(y);
    z(z);
  }

  default void set(double x, double y, double z)
  {
    x(x);
    y(y);
    z(z);
  }

  /**
   * Needs at least three entries; otherwise x and y are already written when
   * ArrayIndexOutOfBoundsException is thrown.
   */
  @Override
  default void set(float[] array)
  {
    x(array[0]);
    y(array[1]);
    z(array[2]);
  }

  @Override
  default void set(double[] array)
  {
    x(array[0]);
    y(array[1]);
    z(array[2]);
  }

  @Override
  default int dimension()
  {
    return 3;
  }

  double zd();

  float zf();

  void z(double value);

  void z(float value);

  default Points.Point3f toPoint3f()
  {
    return new Points.Point3f( xf(), yf(), zf() );
  }

  default Points.Point3d toPoint3d()
  {
    return new Points.Point3d( xd(), yd(), zd() );
  }

  default Vectors.Vector3f toVector3f()
  {
    return new Vectors.Vector3f( xf(), yf(), zf() );
  }

  default Vectors.Vector3d toVector3d()
  {
    return new Vectors.Vector3d( xd(), yd(), zd() );
  }

  boolean epsilonEquals(Tuple3 t);

}

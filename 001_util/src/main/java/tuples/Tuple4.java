/*
 * Extends three-component tuples with a w component. The array setters and the dimension are
 * overridden so that four entries are read and 4 is reported. Conversions build new four-component
 * points and vectors from the accessors, using float or double to match the target.
 */
package tuples;

public interface Tuple4 extends Tuple3
{

  default void set(float x, float y, float z, float w)
  {
    x(x);
    y(y);
    z(z);
    w(w);
  }

  default void set(double x, double y, double z, double w)
  {
    x(x);
    y(y);
    z(z);
    w(w);
  }

  /**
   * An array of three entries sets x, y and z before ArrayIndexOutOfBoundsException is thrown on
   * the fourth.
   */
  @Override
  default void set(float[] array)
  {
    x(array[0]);
    y(array[1]);
    z(array[2]);
    w(array[3]);
  }

  @Override
  default void set(double[] array)
  {
    x(array[0]);
    y(array[1]);
    z(array[2]);
    w(array[3]);
  }

  @Override
  default int dimension()
  {
    return 4;
  }

  double wd();

  float wf();

  void w(double value);

  void w(float value);

  default Points.Point4f toPoint4f()
  {
    return new Points.Point4f( xf(), yf(), zf(), wf() );
  }

  default Points.Point4d toPoint4d()
  {
    return new Points.Point4d( xd(), yd(), zd(), wd() );
  }

  default Vectors.Vector4f toVector4f()
  {
    return new Vectors.Vector4f( xf(), yf(), zf(), wf() );
  }

  default Vectors.Vector4d toVector4d()
  {
    return new Vectors.Vector4d( xd(), yd(), zd(), wd() );
  }
}

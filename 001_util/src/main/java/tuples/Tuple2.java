/*
 * Defines two-component tuples through float and double getters and setters. All bulk setters and
 * conversions are built from those accessors alone. Each conversion creates a new object, reading
 * the accessors that match the target's precision.
 */
package tuples;

public interface Tuple2 extends Tuple
{

  default void set(float x, float y)
  {
    x(x);
    y(y);
  }

  default void set(double x, double y)
  {
    x(x);
    y(y);
  }

  /**
   * Reads only the first two entries; a shorter array throws ArrayIndexOutOfBoundsException.
   */
  default void set(float[] array)
  {
    x(array[0]);
    y(array[1]);
  }

  default void set(double[] array)
  {
    x(array[0]);
    y(array[1]);
  }

  @Override
  default int dimension()
  {
    return 2;
  }

  double xd();

  double yd();

  float xf();

  float yf();

  void x(double value);

  void y(double value);

  void x(float value);

  void y(float value);

  default Points.Point2f toPoint2f()
  {
    return new Points.Point2f( xf(), yf() );
  }

  default Points.Point2d toPoint2d()
  {
    return new Points.Point2d( xd(), yd() );
  }

  default Vectors.Vector2f toVector2f()
  {
    return new Vectors.Vector2f( xf(), yf() );
  }

  default Vectors.Vector2d toVector2d()
  {
    return new Vectors.Vector2d( xd(), yd() );
  }

}

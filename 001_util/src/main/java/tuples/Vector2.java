/*
 * Gives 2D vectors length, normalization and length-setting helpers. The length and normalize
 * defaults each call their twin in the other precision, so implementations must override one of
 * each pair.
 */
package tuples;

public interface Vector2 extends Tuple2
{
  default double lengthD()
  {
    return lengthF();
  }
  default float lengthF()
  {
    return (float)lengthD();
  }
  default double lengthSquaredD()
  {
    return lengthSquaredF();
  }
  default float lengthSquaredF()
  {
    return (float)lengthSquaredD();
  }
  default void normalizeD()
  {
    normalizeF();
  }
  default void normalizeF()
  {
    normalizeD();
  }
  default void normalizeD(Vector2 v)
  {
    normalizeF(v);
  }
  default void normalizeF(Vector2 v)
  {
    normalizeD(v);
  }
  default void clampLength(double maxLength)
  {
    // Compares squared lengths to avoid a square root; for length 5 and maxLength 3, 25 > 9, so
    // the vector is scaled to length 3.
    if (lengthSquaredD() > maxLength * maxLength)
      setLength(maxLength);
  }
  default boolean setLength(double newLength)
  {
    double length = lengthD();
    // A zero vector has no direction, so it is left unchanged and false is returned.
    if (length == 0.0)
      return false;
    scale(newLength / length);
    return true;
  }

  void scale(double value);

}

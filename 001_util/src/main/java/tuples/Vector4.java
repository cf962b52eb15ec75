/*
 * Gives 4D vectors length and normalization in float and double. Each default calls its twin in
 * the other precision, so implementations must override one of each pair, or calls recurse without
 * end.
 */
package tuples;

public interface Vector4 extends Tuple4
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
  default void normalizeD(Vector4 v)
  {
    normalizeF(v);
  }
  default void normalizeF(Vector4 v)
  {
    normalizeD(v);
  }
}

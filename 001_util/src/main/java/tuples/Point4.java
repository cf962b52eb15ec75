/*
 * Gives 4D points Euclidean, L1, L-infinity and squared distances in float and double. Each float
 * default casts its double twin, and each double default widens its float twin. Implementations
 * must therefore override one of each pair, or calls recurse without end.
 */
package tuples;

public interface Point4 extends Tuple4
{
  default float distanceF(Point4 other)
  {
    return (float)distanceD(other);
  }
  default double distanceD(Point4 other)
  {
    return distanceF(other);
  }
  default float distanceL1F(Point4 other)
  {
    return (float)distanceL1D(other);
  }
  default double distanceL1D(Point4 other)
  {
    return distanceL1F(other);
  }
  default float distanceLinfF(Point4 other)
  {
    return (float)distanceLinfD(other);
  }
  default double distanceLinfD(Point4 other)
  {
    return distanceLinfF(other);
  }
  default float distanceSquaredF(Point4 other)
  {
    return (float)distanceSquaredD(other);
  }
  default double distanceSquaredD(Point4 other)
  {
    return distanceSquaredF(other);
  }

  void project(Point4 point);
}

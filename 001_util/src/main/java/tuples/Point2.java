/*
 * Gives 2D points Euclidean, L1, L-infinity and squared distances in float and double. Each float
 * default casts its double twin, and each double default widens its float twin. Implementations
 * must override one of each pair, or calls recurse without end.
 */
package tuples;

public interface Point2 extends Tuple2
{
  default float distanceF(Point2 other)
  {
    return (float)distanceD(other);
  }
  default double distanceD(Point2 other)
  {
    return distanceF(other);
  }
  default float distanceL1F(Point2 other)
  {
    return (float)distanceL1D(other);
  }
  default double distanceL1D(Point2 other)
  {
    return distanceL1F(other);
  }
  default float distanceLinfF(Point2 other)
  {
    return (float)distanceLinfD(other);
  }
  default double distanceLinfD(Point2 other)
  {
    return distanceLinfF(other);
  }
  default float distanceSquaredF(Point2 other)
  {
    return (float)distanceSquaredD(other);
  }
  default double distanceSquaredD(Point2 other)
  {
    return distanceSquaredF(other);
  }

}

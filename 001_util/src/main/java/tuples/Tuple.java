/*
 * Root tuple interface: dimension count plus shared float and double equality tolerances.
 */
package tuples;

public interface Tuple
{
  double EPSILON_DOUBLE = 1e-20;
  float EPSILON_FLOAT = 1e-7f;

  int dimension();

}

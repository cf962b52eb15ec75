/*
 * A supplier whose get may throw InterruptedException, usable as a lambda.
 */
package octree;

@FunctionalInterface
public interface InterruptableSupplier<T>
{
    T get() throws InterruptedException;
}

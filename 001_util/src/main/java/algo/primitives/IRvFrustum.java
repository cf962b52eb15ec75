/*
 * Empty interface that declares no methods, constants or nested types.
 */
package algo.primitives;

public interface IRvFrustum {
}

/*
 * Holds a Point3f and a Vector3f; the constructor throws NullPointerException when either is null.
 */
package unnamed;

import tuples.Vectors.Vector3f;

import rv3D.NotNull;

import java.util.Objects;

public record ParamPair(@NotNull tuples.Points.Point3f left, @NotNull Vector3f right) {
    public ParamPair {
        Objects.requireNonNull(left);
        Objects.requireNonNull(right);
    }
}

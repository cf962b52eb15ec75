/*
 * Immutable pairing of a label with a Point3d style; the compact constructor rejects null
 * components.
 */
package app.filter;

import rv3D.NotNull;
import tuples.Points.Point3d;

import java.util.Objects;

public record LabelledStyle(@NotNull String label, @NotNull Point3d style)
{
    public LabelledStyle
    {
        Objects.requireNonNull(label);
        Objects.requireNonNull(style);
    }

}

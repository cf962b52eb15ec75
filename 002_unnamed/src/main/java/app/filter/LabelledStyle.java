package app.filter;

import annotation.NonNull;
import geom.Point3;

import java.util.Objects;

public record LabelledStyle(@NonNull String label, @NonNull Point3 style)
{
    public LabelledStyle
    {
        Objects.requireNonNull(label);
        Objects.requireNonNull(style);
    }

}

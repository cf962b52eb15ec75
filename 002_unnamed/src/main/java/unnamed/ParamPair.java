package unnamed;

import geom.Axis;

import annotations.NonNull;

import java.util.Objects;

public record ParamPair(@NonNull geom.Point32 left, @NonNull Axis right) {
    public ParamPair {
        Objects.requireNonNull(left);
        Objects.requireNonNull(right);
    }
}

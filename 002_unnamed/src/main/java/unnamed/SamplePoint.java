package unnamed;

/** A point in the local frame of a surface: along its two axes (u, v) and its height over it (w). */
public record SamplePoint(double u, double v, double w) {
}

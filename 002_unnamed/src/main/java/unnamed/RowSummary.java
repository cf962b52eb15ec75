package unnamed;

import geom.Axis;

public record RowSummary(String label, Axis unit, geom.Point3 low, geom.Point3 high, double sum) {
}

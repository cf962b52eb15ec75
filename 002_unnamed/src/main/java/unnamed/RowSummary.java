/*
 * Groups a label, a Vector3f, two Point3d values and a sum, unchecked.
 */
package unnamed;

import tuples.Vectors.Vector3f;

public record RowSummary(String label, Vector3f unit, tuples.Points.Point3d low, tuples.Points.Point3d high, double sum) {
}

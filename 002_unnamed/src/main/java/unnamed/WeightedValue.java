/*
 * Pairs a Point3d with a double weight; neither is checked.
 */
package unnamed;

record WeightedValue(tuples.Points.Point3d x, double weight) {
}

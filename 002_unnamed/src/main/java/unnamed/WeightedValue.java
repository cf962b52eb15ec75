package unnamed;

record WeightedValue(geom.Point3 x, double weight) {
}

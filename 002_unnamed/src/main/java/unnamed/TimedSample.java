/*
 * Groups a container, its column kind, a time point, a concentration and a label.
 */
package unnamed;

public record TimedSample(String containerObject, ColumnKind containerKey, TimePoint timestamp, double concentration, LocalizedMessage label) {
}

package unnamed;

/**
 * The time a sample was taken at.
 */
public interface TimePoint {
}

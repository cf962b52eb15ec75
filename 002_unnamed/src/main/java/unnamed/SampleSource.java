package unnamed;

/**
 * What a sample was taken from.
 */
public interface SampleSource {
}

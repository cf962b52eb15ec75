package unnamed;

/**
 * What a source exception was raised for.
 */
public interface Source {
}

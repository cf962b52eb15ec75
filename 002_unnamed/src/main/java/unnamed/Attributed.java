package unnamed;

/**
 * Marks an object that offers a context menu of its own where it is shown.
 */
public interface Attributed {
}

package unnamed;

/**
 * A grid owning named properties.
 */
public class Grid {
}

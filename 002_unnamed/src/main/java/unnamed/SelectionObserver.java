package unnamed;

/**
 * A view told of the application's selection changes.
 */
public interface SelectionObserver {
}

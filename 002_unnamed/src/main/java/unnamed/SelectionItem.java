package unnamed;

/**
 * An item offered to a selection filter.
 */
public interface SelectionItem {
}

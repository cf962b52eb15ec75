package unnamed;

/**
 * An item held by a node of a document tree.
 */
public interface DocumentItem {
}

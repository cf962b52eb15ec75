package unnamed;

/**
 * An item held by a node of a document tree; it offers its own context menu there.
 */
public interface DocumentItem extends Attributed {
}

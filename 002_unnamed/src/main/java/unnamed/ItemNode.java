package unnamed;

/** A tree node standing for a document item. */
public interface ItemNode {

	DocumentItem getItem();

	boolean isEditable();

	/** True when the other node stands for the same content. */
	boolean isEquivalent(ItemNode other);
}

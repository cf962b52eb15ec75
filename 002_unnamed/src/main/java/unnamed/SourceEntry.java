package unnamed;

/** A row of the references tree: an entry of a reference node, which gives the item it refers to. */
public interface SourceEntry extends Exportable {

	/** The reference node of the entry. */
	Node getNode();

	/** A reference node: it refers to one source item. */
	interface Node {
		SourceItem getSource();
	}
}

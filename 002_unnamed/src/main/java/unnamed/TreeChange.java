package unnamed;

/** A change of a tree table's model, with its named values (the model, the nodes concerned). */
public class TreeChange extends PropertyMap {

	private static final long serialVersionUID = 1L;

	public TreeChange() {
	}
}

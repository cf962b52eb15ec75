package unnamed;

/**
 * An element of a document's hierarchy.
 */
public interface Entity extends ExecutionContext {

	Entity getParent();

	/**
	 * The element holding this one.
	 */
	default Entity getContainer() {
		return getParent();
	}
}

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

	/** A copy of the item under the given name: the item read back from the lines it writes. */
	static ProjectItem copy(ProjectItem item, String name) {
		ProjectItem copy = StoredItemReader.fromLines(item.writeLines(), item.getProject());
		copy.setName(name, true, true);
		return copy;
	}
}

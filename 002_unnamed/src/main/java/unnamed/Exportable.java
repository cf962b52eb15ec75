package unnamed;

/**
 * An object shown in the result trees, that can give a snapshot node of itself and
 * filter the contents it accepts.
 */
public interface Exportable {

	/**
	 * A tree node holding this object; none by default.
	 */
	default ExportedTreeNode toSnapshot(boolean expand) {
		return null;
	}

	/**
	 * Whether the content passes this object taken as a filter; by default only itself.
	 */
	default boolean accepts(Exportable content) {
		return content == this;
	}

	/**
	 * The tree node this object is exported as (the last of its siblings when asked); by default its snapshot.
	 */
	default ExportedTreeNode export(boolean last) {
		return toSnapshot(last);
	}

	/**
	 * Whether what this object stands for (e.g. its file) is still there; by default it is.
	 */
	default boolean exists2() {
		return true;
	}
}

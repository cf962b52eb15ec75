package unnamed;

/** What a change did to an item or its structure, told to its listeners. */
public enum ChangeKind {
	STRUCTURE_MODIFIED, RECALCULATE_SHAPE
}

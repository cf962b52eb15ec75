package unnamed;

/** How far a search in a tree of blocks goes: the direct children only, or depth first through all. */
public enum Scope {
	CHILD_DIRECT, DFS;
}

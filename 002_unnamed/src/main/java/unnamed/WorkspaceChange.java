package unnamed;

/**
 * What changed in the workspace: an item was deleted, or the selection changed.
 */
public enum WorkspaceChange {
	ITEM_DELETED, SELECTION_CHANGED
}

package unnamed;

/**
 * Told when the items of the workspace change (moved to or from the trash, deleted, renamed ...); an
 * observer registers with ApplicationState.addSelectionObserver. Each callback does nothing unless overridden,
 * so an observer takes only the events it handles.
 */
public interface SelectionObserver {

	/** An item changed. */
	default void onItemEvent(WorkspaceEvent event) {
	}

	/** An item changed in a way that alters the view's mode (deleted, hidden ...). */
	default void onModeChanged(WorkspaceEvent event) {
	}

	/** An item was modified. */
	default void onModifyEvent(WorkspaceEvent event) {
	}

	/** The selected items changed. */
	default void onSelectionChanged(ItemChangeEvent event) {
	}

	/** The selection changed (the items selected now). */
	default void onSelectionChanged(SelectionEvent event) {
	}
	/** The structure of the scene changed (an element moved, a group removed ...). */
	default void onStructureEvent(StructureChangeEvent event) {
	}
}

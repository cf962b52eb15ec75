package unnamed;

/**
 * The binding an edge wrap drag registers with the workspace: it stays active while the drag goes on.
 */
final class EdgeWrapBinding implements WorkspaceBinding {
	private final EdgeWrapDragListener listener;

	EdgeWrapBinding(EdgeWrapDragListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean isActive() {
		return listener.dragging;
	}
}

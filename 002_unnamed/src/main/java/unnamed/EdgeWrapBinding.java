package unnamed;

/**
 * The binding an edge wrap drag registers with the workspace: it stays active while the drag goes on.
 */
final class EdgeWrapBinding implements ComponentBinding3 {
	private final EdgeWrapDragListener listener;

	EdgeWrapBinding(EdgeWrapDragListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean isActive() {
		return listener.dragging;
	}
}

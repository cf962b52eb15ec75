package unnamed;

/** How a vertex handle is filled: through the composite of a handle, or of the selected one (regular). */
public enum HandleStyle {
	DEFAULT_HANDLE_SIZE, REGULAR_HANDLE_SIZE
}

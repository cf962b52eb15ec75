package unnamed;

/** How a vertex handle is drawn: with a thin edge, or a regular (thicker) one for the handle in use. */
public enum HandleStyle {
	DEFAULT_HANDLE_SIZE(1f), REGULAR_HANDLE_SIZE(2f);

	/** The width of the handle's edge, in pixels. */
	public final float edgeWidth;

	HandleStyle(float edgeWidth) {
		this.edgeWidth = edgeWidth;
	}
}

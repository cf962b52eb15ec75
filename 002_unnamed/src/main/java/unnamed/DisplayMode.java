package unnamed;

/**
 * How an entry is shown: in a hover popup, in a list, or by default; a mode keeps the
 * width available to its panels.
 */
public enum DisplayMode {
	DEFAULT,
	HOVER,
	LIST;

	private int width;

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}
}

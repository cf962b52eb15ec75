package unnamed;

/** A size in pixels. */
public record PixelSize(int width, int height) {

	public int getWidth() {
		return this.width;
	}

	public int getHeight() {
		return this.height;
	}
}

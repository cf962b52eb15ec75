package app.image;

import java.util.Objects;

/**
 * A rectangle of an image (as 001 resource.HashableRectangle). A width or height of 0 means up to
 * the image's edge, a negative one that many pixels short of it.
 */
public final class CropRegion {

	public final int x, y, width, height;

	public CropRegion(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof CropRegion o && x == o.x && y == o.y && width == o.width && height == o.height;
	}

	@Override
	public int hashCode() {
		return Objects.hash(x, y, width, height);
	}

	@Override
	public String toString() {
		return "[" + x + ", " + y + ", " + width + " x " + height + "]";
	}
}

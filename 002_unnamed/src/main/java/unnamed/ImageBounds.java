package unnamed;

/** Where an image lies on an item: its lower left corner and its size, in the units of the item's frame. */
public class ImageBounds {

	public double x;
	public double y;
	public double width;
	public double height;

	public ImageBounds(double x, double y, double width, double height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}

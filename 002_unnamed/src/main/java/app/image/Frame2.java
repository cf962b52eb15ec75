package app.image;

import java.awt.image.BufferedImage;

import resource.RvDepthBufferPano;

/** A panoramic depth image: distances of points seen from the centre (over 001 resource.RvDepthBufferPano). */
public final class Frame2 {

	private final RvDepthBufferPano buffer;

	private Frame2(RvDepthBufferPano buffer) {
		this.buffer = buffer;
	}

	/** The depth image kept in the given image, or null if there is none. */
	public static Frame2 wrap(BufferedImage image, PixelFormat format) {
		RvDepthBufferPano b = RvDepthBufferPano.create(image, format.version());
		return b == null ? null : new Frame2(b);
	}

	/** Stores the point (local coordinates) at its direction, with the given quality. */
	public boolean plot(double x, double y, double z, PointFilter filter) {
		return buffer.writeMotorLocalCoordinates(x, y, z, filter.quality());
	}

	public int width() {
		return buffer.getWidth();
	}

	public int height() {
		return buffer.getHeight();
	}

	/** The distance stored at the pixel, 0 if none. */
	public double valueAt(int x, int y) {
		return buffer.getDepth(x, y);
	}

	public BufferedImage toImage() {
		return buffer.getData();
	}

	/** A copy resized to the given width (the image itself if already that wide and mustClone is false). */
	public static Frame2 resize(Frame2 frame, int width, boolean mustClone) {
		RvDepthBufferPano b = RvDepthBufferPano.getResizedDepthBuffer(frame.buffer, width, mustClone);
		return b == null ? null : new Frame2(b);
	}
}

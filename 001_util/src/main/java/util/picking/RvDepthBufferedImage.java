/*
 * Pairs a panoramic depth buffer with a color image and the CanvasDimensions preset they were made
 * at. The constructor is package-private, so instances are created within util.picking. Size and
 * depth queries go to the depth buffer, and color lookups go to the image.
 */
package util.picking;

import java.awt.image.BufferedImage;

import resource.RvDepthBuffer;
import resource.RvDepthBufferPano;

public class RvDepthBufferedImage {
	private CanvasDimensions m_dimension;
	private RvDepthBufferPano m_depthBuffer;
	private BufferedImage m_colorImage;

	RvDepthBufferedImage(RvDepthBufferPano db, BufferedImage img, CanvasDimensions dim) {
		m_depthBuffer = db;
		m_colorImage = img;
		m_dimension = dim;
	}

	public CanvasDimensions getDim() {
		return m_dimension;
	}

	public RvDepthBufferPano getDepthBuffer() {
		return m_depthBuffer;
	}

	public BufferedImage getColorImage() {
		return m_colorImage;
	}

	/**
	 * Writes straight into the depth buffer's raw data through RvDepthPixel, passing the buffer's
	 * version along, and returns that call's result.
	 */
	public int setDepthPixel(double distanceMeters, double deptBufferCoordsX, double deptBufferCoordsY,
			RvDepthBuffer.DepthBufferPointQuality pointQuality) {
		return RvDepthPixel.setDepthPixel(m_depthBuffer.getData(), distanceMeters, deptBufferCoordsX,
				deptBufferCoordsY, m_depthBuffer.version(), pointQuality);
	}

	public int getWidth() {
		return m_depthBuffer.getWidth();
	}

	public int getHeight() {
		return m_depthBuffer.getHeight();
	}

	/**
	 * Uses color-image coordinates. Nothing here ties the image size to the getWidth and getHeight
	 * values, which come from the depth buffer.
	 */
	public int getARGB(int x, int y) {
		return m_colorImage.getRGB(x, y);
	}

	public double getDepth(int x, int y) {
		return m_depthBuffer.getDepth(x, y);
	}

}

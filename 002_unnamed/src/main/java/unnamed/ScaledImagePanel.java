package unnamed;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * Panel to paint an image scaled to fit the current component's size
 */
final class ScaledImagePanel extends JPanel {
	
    private final BufferedImage image;

    ScaledImagePanel(BufferedImage image) {
        this.image = image;
    }

    @Override
    public void paint(Graphics g) {
	super.paint(g);
	// get the bounds and compute the scaled image size
	final Dimension size = getSize();
	final Dimension imageDimension = ImageBytesReader.scaleToFit(image.getWidth(),
	    image.getHeight(), size);
	final int targetWidth = imageDimension.width;
	final int targetHeight = imageDimension.height;
	g.drawImage(this.image, 0, 0, targetWidth, targetHeight, 0, 0,
	    image.getWidth(), image.getHeight(), Color.black, null);
    }
}

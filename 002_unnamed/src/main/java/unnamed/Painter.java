package unnamed;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/** Draws over an image, in the image coordinates given by the transform. */
public interface Painter {
	void paint(Graphics2D g, AffineTransform transform);
}

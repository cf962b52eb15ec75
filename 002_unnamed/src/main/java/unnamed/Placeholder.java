package unnamed;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/** Blank stand-in images: transparent, white, and the one shown for an image that failed. */
public enum Placeholder {
	TRANSP(new Color(0, 0, 0, 0)), WHITE(Color.WHITE), ERROR(Color.GRAY);

	public final BufferedImage image;

	Placeholder(Color fill) {
		image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setBackground(fill);
		g.clearRect(0, 0, 1, 1);
		g.dispose();
	}
}

/*
 * Paints its image or, lacking one, its text; setImage swaps the image and asks for a repaint.
 */
package unnamed;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * A panel showing an image scaled to fit, centred; without an image it shows its text.
 */
public class Canvas extends JPanel {

	private static final long serialVersionUID = 1L;

	private transient BufferedImage image;
	private final String title;
	private final String text;

	public Canvas(BufferedImage image, String title, String text) {
		this.image = image;
		this.title = title;
		this.text = text;
		// An empty or null title gives no tooltip at all.
		setToolTipText(title == null || title.isEmpty() ? null : title);
	}

	public void setImage(BufferedImage image) {
		this.image = image;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		int w = getWidth();
		int h = getHeight();
		if (image == null) {
			if (text != null && !text.isEmpty()) {
				int tw = g.getFontMetrics().stringWidth(text);
				// The text is centred across the width, with its baseline at half the height.
				g.drawString(text, (w - tw) / 2, h / 2);
			}
			return;
		}
		// The smaller of the two ratios keeps the whole image inside with its aspect kept: a
		// 400x300 panel and an 800x400 image give 0.5, so it is drawn 400x200 at (0, 50).
		double scale = Math.min((double) w / image.getWidth(), (double) h / image.getHeight());
		int iw = (int) Math.round(image.getWidth() * scale);
		int ih = (int) Math.round(image.getHeight() * scale);
		// Drawing on a copy keeps the interpolation hint off the caller's graphics; the copy is
		// disposed after.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.drawImage(image, (w - iw) / 2, (h - ih) / 2, iw, ih, null);
		g2.dispose();
	}
}

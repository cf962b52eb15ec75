package util.graphics;

import java.awt.FontMetrics;
import java.awt.Graphics2D;

/**
 * Size of texts drawn with the current font of a graphics.
 */
public class RvStringMetrics {

	private final Graphics2D m_graphics;

	public RvStringMetrics(Graphics2D graphics) {
		m_graphics = graphics;
	}

	/** @return the width of the text, in pixels */
	public double getWidth(String text) {
		FontMetrics fm = m_graphics.getFontMetrics();
		return fm.getStringBounds(text, m_graphics).getWidth();
	}
}

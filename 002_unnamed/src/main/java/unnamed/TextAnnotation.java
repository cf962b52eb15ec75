package unnamed;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * A text written over a captured image from its start point (the top left corner), typed key by key,
 * over a box in the background colour. Unless set up otherwise, it takes the editor's primary and
 * secondary colours and font size.
 */
public class TextAnnotation extends Annotation {

	private final StringBuilder text = new StringBuilder();
	private Color color;
	private Color background;
	private int fontSize;

	public TextAnnotation(CaptureDialog owner) {
		super(owner);
		this.color = owner.getPrimaryColor();
		this.background = owner.getSecondaryColor();
		this.fontSize = owner.getFontSize();
	}

	/** Sets the text, its top left corner (image coordinates) and its colours. */
	public void setup(String text, Point2D position, Color color, Color background) {
		this.text.setLength(0);
		if (text != null) {
			this.text.append(text);
		}
		this.start = position;
		this.color = color;
		this.background = background;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public String getText() {
		return text.toString();
	}

	@Override
	public Config getToolType() {
		return Config.TEXTS;
	}

	@Override
	public int getCursor() {
		return Cursor.TEXT_CURSOR;
	}

	/** True once the text is placed and not empty. */
	@Override
	public boolean isActive() {
		return start != null && text.length() > 0;
	}

	/** The text is placed once, at the first refresh with the mouse over the image. */
	@Override
	public void refresh() {
		if (start == null) {
			super.refresh();
		}
	}

	/** Types the key into the text: back space removes the last character; true when the key was used. */
	public boolean handleKeyEvent(KeyEvent e) {
		if (start == null) {
			return false;
		}
		if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
			if (text.length() > 0) {
				text.setLength(text.length() - 1);
			}
			return true;
		}
		char c = e.getKeyChar();
		if (c != KeyEvent.CHAR_UNDEFINED && !Character.isISOControl(c)) {
			text.append(c);
			return true;
		}
		return false;
	}

	@Override
	public void draw(Graphics g, AffineTransform transform, boolean selected) {
		if (start == null || text.length() == 0) {
			return;
		}
		Point2D a = transform.transform(start, null);
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setFont(g2.getFont().deriveFont(Font.PLAIN, (float) (fontSize * Math.abs(transform.getScaleY()))));
		FontMetrics metrics = g2.getFontMetrics();
		int x = (int) a.getX();
		int y = (int) a.getY();
		if (background != null) {
			g2.setColor(background);
			g2.fillRect(x, y, metrics.stringWidth(text.toString()), metrics.getHeight());
		}
		g2.setColor(color);
		g2.drawString(text.toString(), x, y + metrics.getAscent());
		g2.dispose();
	}
}

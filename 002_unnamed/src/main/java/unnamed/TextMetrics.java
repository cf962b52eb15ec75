/*
 * Measures string width and height from the font and render context taken from a Graphics2D at
 * construction, so later font changes on that Graphics2D do not affect the results.
 */
package unnamed;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

public class TextMetrics {
    private Font font;
    private FontRenderContext fontContext;

    public TextMetrics(Graphics2D g) {
        this.font = g.getFont();
        this.fontContext = g.getFontRenderContext();
    }

    private Rectangle2D bounds(String text) {
        return font.getStringBounds(text, fontContext);
    }

    public double width(String text) {
        return bounds(text).getWidth();
    }

    public double height(String text) {
        return bounds(text).getHeight();
    }
}

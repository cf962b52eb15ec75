/*
 * Paints a scale overlay for one ModelView: paintOverlay first needs an owner, a current track
 * node, node content and a camera target, and draws a centered message instead when content or
 * target is missing. With content present it locks the content, and if the owner's overlay is
 * active it draws a grid through drawGrid. drawGrid turns each grid step into pixels with the
 * owner's overlay distance. It draws ticks, grid lines and labels along the bottom and left edges,
 * then two axis lines. Fonts and label suffixes come from a string table built once when the class
 * loads, and paintOverlay returns false on every path.
 */
package unnamed;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;

import app.appstate.RvAppState.DrawingStyle;
import tuples.Points.Point2d;

/**
 * Overlay for the model view. Draws scale lines and labels on top of the
 * model view panel.
 */
public class OverlayRenderer implements Listener {

    /**
     * Filled once by the static block below: index 0 and 4 are suffixes for the horizontal and
     * vertical labels, 1 is the key formatted into the centered message, 2 the message font name
     * and 3 the label font family.
     */
    private static final String[] STRINGS;

    static {
        // Decodes the obfuscated string table
        String[] decoded = new String[5];
        // count is the next free slot in decoded, so entries land in the order their chunks appear
        // in the data.
        int count = 0;
        String data = "";
        int dataLength = data.length();
        // Only the first chunk's length is given here; each later length is read as the character
        // that follows the previous chunk.
        int chunkLength = 3;
        // Starting at -1 means the increment at the top of the loop makes the first chunk begin at
        // index 0.
        int position = -1;
        int key = 51;
        boolean lastBlock = false;
        while (true) {
            position++;
            // After the first pass, position points at the length character, so the increment
            // skips past it to the chunk's first character.
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            int length = chars.length;
            int i = 0;
            do {
                int mask;
                // The mask cycles through seven values by character index, and each character is
                // XORed with key ^ mask; XOR undoes itself, so the same step turns encoded text
                // back into plain text.
                switch (i % 7) {
                    case 0:
                        mask = 31;
                        break;
                    case 1:
                        mask = 13;
                        break;
                    case 2:
                        mask = 35;
                        break;
                    case 3:
                        mask = 97;
                        break;
                    case 4:
                        mask = 8;
                        break;
                    case 5:
                        mask = 109;
                        break;
                    default:
                        mask = 83;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
                i++;
            } while (i < length);
            // Interning lets equal strings from this table share one instance with other interned
            // strings.
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            // More data left means the character at position holds the next chunk's length, so the
            // same block continues.
            if (position < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            // Reaching the end of the second block ends the loop; the first block's end falls
            // through to load the second.
            if (lastBlock) {
                break;
            }
            // The second block restarts at position -1 with its own first chunk length and its own
            // key.
            data = "";
            dataLength = data.length();
            chunkLength = 5;
            position = -1;
            key = 17;
            lastBlock = true;
        }
        STRINGS = decoded;
    }
    /**
     * Null owner makes paintOverlay and drawMessage return early and makes drawGrid skip all
     * drawing.
     */
    private ModelView owner;

    public OverlayRenderer(ModelView owner) {
        this.owner = owner;
    }

    @Override
    public boolean paintOverlay(Graphics2D g, ViewType type, final BaseViewPanel target) {
        // A non-null string table makes the centered message paint after the grid as well, and
        // drawGrid reads the same table for its own loops.
        final String[] stringTable = BaseCompliance.getStringTable();
        if (owner == null) {
            return false;
        }

        // No current node returns without drawing anything, not even the message.
        final TrackNode node = Context.getCurrentNode();

        if (node == null) {
            return false;
        }

        ExportableComponent content = node.getContent();
        if (content == null) {
            drawMessage(g);
            return false;
        }

        // Null here means no usable camera target could be built for the node's content, so the
        // message is shown instead of the grid.
        final AxisFrame m = CameraTargetHelper.getCameraTarget();

        if (m == null) {
            drawMessage(g);
            return false;
        }

        // Locking the content keeps any other code that synchronizes on the same object from
        // running while the overlay reads owner state and draws.
        synchronized (content) {
            if (content == content) {
                if (owner.isOverlayActive()) {
                    final EmbeddedPanel panel = owner.getEmbeddedPanel();
                    // Width and height are read before relayout, so the grid uses the panel size
                    // from before this layout pass.
                    final int w = panel.getWidth();
                    final int h = panel.getHeight();
                    panel.relayout();
                    // 20 is the left margin in pixels, passed to drawGrid as xLeft.
                    drawGrid(g, w, h, 20);

                    if (stringTable != null) {
                        // Drawn after the grid, so the message paints over it.
                        drawMessage(g);
                    }
                } else {
                    drawMessage(g);
                }
            }
        }
        // Returns false whether or not anything was drawn.
        return false;
    }

    @Override
    public boolean isTarget(BaseViewPanel target) {
        // Matches by reference, so only the owner panel itself is a target.
        if (target == owner) {
            return true;
        }
        return false;
    }

    /**
     * Fills the panel and draws a centered message on it.
     *
     * @param g
     */
    private void drawMessage(Graphics2D g) {
        if (owner == null) {
            return;
        }
        final EmbeddedPanel panel = owner.getEmbeddedPanel();

        // Attribute map for the message: white text in a plain 24-point font; the same map goes
        // into the RenderState below.
        final Hashtable<TextAttribute, Object> h = new Hashtable<TextAttribute, Object>();

        h.put(TextAttribute.FOREGROUND, new Color(255, 255, 255));

        h.put(TextAttribute.FONT, new Font(OverlayRenderer.STRINGS[2], Font.PLAIN, 24));

        final Color fill = new Color(50, 50, 50);
        final Color hv = new Color(200, 200, 200);

        // Dark gray fill and light gray outline; the four nulls leave strokes and composites
        // unset.
        final RenderState s
                = new RenderState(
                        fill,
                        hv, null, null, null, null,
                        h);

        // Paints the background rectangle from the panel's top-left corner over its full width and
        // height before the text goes on top.
        TextFormatter.draw(
                g, new Point2d(0.0, 0.0),
                panel.getWidth(), panel.getHeight(),
                DrawingStyle.FILLED_AND_HEDGE,
                s);

        // The font is read back from the map so the measured bounds match the font the text is
        // drawn with.
        final Font font = (Font) h.get(TextAttribute.FONT);
        final FontRenderContext frc = g.getFontRenderContext();
        // Formatted with an empty argument array, so the message is the formatted key with nothing
        // substituted.
        final String message = LocalizedMessage.format(OverlayRenderer.STRINGS[1], new Object[0]);
        final Rectangle2D b = font.getStringBounds(message, frc);
        /* Get width and height of string */
        final int w = (int) Math.round(b.getWidth());
        final int hgt = (int) Math.round(b.getHeight());
        final int x = (int) Math.round(b.getX());
        final int y = (int) Math.round(b.getY());
        // Centering example: panel 400x400, string bounds 100 wide, 30 high, x 0 and y -24 (the
        // top sits above the baseline, so y is negative) give tx = 200 - 50 - 0 = 150 and ty = 200
        // - 15 + 24 = 209, the baseline that centers the text box.
        final int tx = panel.getWidth() / 2 - w / 2 - x;
        final int ty = panel.getHeight() / 2 - hgt / 2 - y;

        TextFormatter.draw(
                g, message,
                new Point2d(tx, ty),
                s.getTextAttributes());
    }

    /**
     * Checks run in order: an active overlay, labels shown, and a projection other than
     * perspective; any failed check draws nothing.
     */
    private void drawGrid(Graphics2D g, int w, int h, int xLeft) {
        final String[] stringTable = BaseCompliance.getStringTable();

        if (this.owner == null || !this.owner.isOverlayActive()) {
            return;
        }
        if (!this.owner.isShowLabels()) {
            return;
        }
        if (this.owner.getEmbeddedPanel().getProjectionType() == ProjectionType.PERSPECTIVE) {
            // No overlay for perspective view
            return;
        }

        // Create identity transform
        final AffineTransform xform = new AffineTransform();
        // Identity transform passed to each label draw, so labels are drawn in panel coordinates
        // unchanged.
        xform.setToIdentity();

        // Scale coefficient mapping grid step units to screen units
        final double scale = this.owner.getOverlay().distance(this.owner.getEmbeddedPanel(), 1.0);

        // A step is drawn only when its pixel length is above 80 and below the usable width or
        // height.
        final int distThresh = 80; // minimum distance between grid lines in pixels

        // stepsScaled[i] is the pixel length of gridSteps[i], using the scale from the owner's
        // overlay distance for one unit.
        final double[] gridSteps = SceneRenderer.gridSteps;
        final double[] stepsScaled = new double[gridSteps.length];

        // With a string table set, the first pass of each step loop runs before its bound check
        final boolean unchecked = stringTable != null;

        for (int i = 0; (unchecked && i == 0) || i < gridSteps.length; i++) {
            stepsScaled[i] = gridSteps[i] * scale;
        }

        final Color normalbg = new Color(255, 255, 255);
        final Color normalOutline = new Color(255, 255, 255);

        // 2-pixel strokes are used for the ticks; the 1-pixel strokes below are used for the
        // longer grid lines.
        final BasicStroke normalFillStroke = new BasicStroke(2.0F);
        final BasicStroke normalOutlineStroke = new BasicStroke(2.0F);
        final BasicStroke normalFillAAStroke = new BasicStroke(1.0F);
        final BasicStroke normalOutlineAAStroke = new BasicStroke(1.0F);
        final Composite normalAlphaFill = null;
        final Composite normalAlphaOutline = null;

        /* Axis labels with smaller font */
        final Hashtable<TextAttribute, Object> attributes
                = new Hashtable<TextAttribute, Object>();

        /* Set text properties*/
        attributes.put(TextAttribute.FAMILY, OverlayRenderer.STRINGS[3]);
        attributes.put(TextAttribute.FOREGROUND, new Color(255, 255, 255));

        // Labels use size 15 in the family from the string table.
        attributes.put(TextAttribute.SIZE, new Float(15.0F));

        // Create state for grid lines
        final RenderState[] state = new RenderState[gridSteps.length];
        // state styles the ticks and state2 the grid lines; every entry holds the same colors and
        // shares one attribute map.
        final RenderState[] state2 = new RenderState[gridSteps.length];

        for (int i = 0; (unchecked && i == 0) || i < gridSteps.length; i++) {
            state[i] = new RenderState(
                    normalbg, normalOutline,
                    normalFillStroke, normalOutlineStroke,
                    normalAlphaFill, normalAlphaOutline, attributes);
            state2[i] = new RenderState(
                    normalbg, normalOutline,
                    normalFillAAStroke, normalOutlineAAStroke,
                    normalAlphaFill, normalAlphaOutline, attributes);

        }
        // ofs is the tick length, gap and gap2 set the label spacing, and yTop is the margin kept
        // below the bottom axis.
        final int ofs = 10;
        final int gap = 10;
        final int gap2 = 10;
        final int yTop = 20;
        // Example with w = 800, h = 600 and xLeft = 20: gw = 760, gh = 560, bottom = 580 and
        // horizLabelY = 560.
        int gw = w - 2 * xLeft;
        int gh = h - 2 * yTop;

        int maxHorizUse = h;
        int maxVertUse = 0;
        final int bottom = h - yTop;
        final int left = xLeft;
        final int horizLabelY = bottom - gap - gap2;

        int drawX, drawY;

        /* Draw vertical lines with labels along the bottom */
        for (int i = 0; (unchecked && i == 0) || i < stepsScaled.length; i++) {
            /* Don't draw it if it's out of range */
            if (stepsScaled[i] < gw && stepsScaled[i] > distThresh) {
                /* Number of lines to draw */
                final int num = (int) (gw / stepsScaled[i]) + 1;

                // Example with scale 1000 and step 0.1: stepsScaled is 100, which lies between 80
                // and 760, so num = 760 / 100 + 1 = 8 and lines go at x = 120, 220, and so on.
                for (int j = 0; j < num; j++) {
                    // Starting at j + 1 puts the first line one step right of the left axis, not
                    // on it.
                    drawX = left + (int) ((j + 1) * stepsScaled[i]);
                    if (maxVertUse < drawX) {
                        maxVertUse = drawX;
                    }

                    // Each tick runs upward ofs pixels from the bottom axis, its grid line runs
                    // from the tick's top to the top edge, and its label sits 20 pixels above the
                    // axis.
                    final Point2d pLineStart = new Point2d(drawX, bottom);
                    final Point2d pLineEnd = new Point2d(drawX, bottom - ofs);
                    final Point2d pTextStart = new Point2d(drawX, horizLabelY);
                    // Draw tick
                    TextFormatter.draw(g,
                            pLineStart,
                            pLineEnd,
                            state[i]);

                    // Draw grid line
                    TextFormatter.draw(g,
                            new Point2d(drawX, 0.0),
                            new Point2d(drawX, bottom - ofs),
                            state2[i]);

                    // Label text and fill are both white; each label reads gridSteps[i] * (j + 1)
                    // * 1000 floored, so step 0.1 with j = 2 shows 300, followed by the table
                    // suffix.
                    final Color textCol = new Color(255, 255, 255);
                    final Color normalTextFill = new Color(255, 255, 255);
                    // Draw text
                    TextFormatter.draw(g,
                            String.valueOf((int) Math.floor(
                                    gridSteps[i] * (j + 1) * 1000.0))
                            + OverlayRenderer.STRINGS[4],
                            pTextStart,
                            new Font(
                                    (String) state[i].getTextAttributes().get(TextAttribute.FAMILY),
                                    0,
                                    (int) ((Float) state[i].getTextAttributes().get(TextAttribute.SIZE)).floatValue()),
                            false,
                            textCol,
                            normalTextFill,
                            0.0F, 0.0F, xform);
                }
            }
        }
        /* Draw horizontal lines with labels along the left side */
        for (int i = 0; (unchecked && i == 0) || i < stepsScaled.length; i++) {
            /* Don't draw it if it's out of range */
            if (stepsScaled[i] < gh && stepsScaled[i] > distThresh) {
                /* Number of lines to draw */
                final int num = (int) (gh / stepsScaled[i]) + 1;

                for (int j = 0; j < num; j++) {
                    // Lines are measured up from the bottom axis: with bottom 580 and a 100-pixel
                    // step they fall at y = 480, 380, and so on.
                    drawY = bottom - (int) ((j + 1) * stepsScaled[i]);
                    if (maxHorizUse > drawY) {
                        maxHorizUse = drawY;
                    }

                    // The tick runs right ofs pixels from the left axis, the grid line runs from
                    // the tick's end to the right edge w, and the label starts ofs + gap = 20
                    // pixels right of the axis.
                    final Point2d pLineStart = new Point2d(left, drawY);
                    final Point2d pLineEnd = new Point2d(left + ofs, drawY);
                    final Point2d pTextStart = new Point2d(left + ofs + gap, drawY);
                    // Draw tick
                    TextFormatter.draw(g,
                            pLineStart,
                            pLineEnd,
                            state[i]);

                    // Draw grid line
                    TextFormatter.draw(g,
                            new Point2d(left + ofs, drawY),
                            new Point2d(w, drawY),
                            state2[i]);

                    final Color textCol = new Color(255, 255, 255);
                    final Color normalTextFill = new Color(255, 255, 255);
                    // Draw text
                    TextFormatter.draw(g,
                            String.valueOf((int) Math.floor(gridSteps[i] * (j + 1)
                                    * 1000.0))
                            + OverlayRenderer.STRINGS[0],
                            pTextStart,
                            new Font(
                                    (String) state[i].getTextAttributes().get(TextAttribute.FAMILY),
                                    0,
                                    (int) ((Float) state[i].getTextAttributes().get(TextAttribute.SIZE)).floatValue()),
                            false,
                            textCol,
                            normalTextFill,
                            0.0F, 0.0F, xform);
                }
            }
        }
        // Draw axis lines
        TextFormatter.draw(g,
                new Point2d(left, bottom),
                new Point2d(w, bottom),
                new RenderState(
                        new Color(255, 255, 255), // Inside color
                        new Color(255, 255, 255), // Outline color
                        null,
                        new BasicStroke(4.0F),
                        null,
                        null,
                        null));

        // Left axis, from the bottom-left corner up to the top edge, drawn with the same 4-pixel
        // outline stroke as the bottom axis above it.
        TextFormatter.draw(g,
                new Point2d(left, bottom),
                new Point2d(left, 0.0),
                new RenderState(
                        new Color(255, 255, 255), // Inside color
                        new Color(255, 255, 255), // Outline color
                        null,
                        new BasicStroke(4.0F),
                        null,
                        null,
                        null));
    }

}

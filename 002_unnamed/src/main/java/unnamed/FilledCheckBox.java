/*
 * Checkbox that paints itself as unselected and then, when selected, fills a rectangle inset 7
 * pixels on each side, so a solid block replaces the look-and-feel check mark.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JCheckBox;

class FilledCheckBox extends JCheckBox {

    final ExpandPolicy panel;

    FilledCheckBox(ExpandPolicy policy) {
        panel = policy;
    }

    @Override
    public void paint(Graphics graphics) {
        boolean selected = isSelected();
        // Clearing the selection for this one paint makes the superclass draw an empty box; the
        // real state is restored straight after.
        setSelected(false);
        super.paint(graphics);
        setSelected(selected);
        if (selected) {
            Dimension size = getSize();
            // A 20x20 box gets a 6x6 block at (7,7); at 14 pixels or less the width or height is
            // not positive and nothing is filled.
            graphics.fillRect(7, 7, size.width - 14, size.height - 14);
        }
    }
}

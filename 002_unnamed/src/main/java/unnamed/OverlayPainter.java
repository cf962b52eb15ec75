/*
 * Overlay listener tied to one panel instance. It claims only that exact panel, and when it has a
 * target it draws the color map's cursor image, if there is one, at a fixed offset.
 */
package unnamed;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class OverlayPainter implements Listener {
    private BaseViewPanel target;

    public OverlayPainter(BaseViewPanel target) {
        this.target = target;
    }

    @Override
    public boolean paintOverlay(Graphics2D graphics, ViewType view, BaseViewPanel panel) {
        if (this.target == null) {
            return false;
        }
        BufferedImage cursor = DistanceField.colorMap.getCursor();
        if (cursor != null) {
            graphics.drawImage(cursor, 50, 10, null);
        }
        // Returns false whether or not the cursor was drawn.
        return false;
    }

    @Override
    public boolean isTarget(BaseViewPanel panel) {
        // Compares by identity, so a different panel object never matches even if it is equal.
        if (panel == this.target) {
            return true;
        }
        return false;
    }
}

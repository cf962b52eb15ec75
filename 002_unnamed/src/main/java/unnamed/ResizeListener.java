/*
 * Calls rebuild on the given CompliancePanel each time its component is shown or resized; hide and
 * move events do nothing.
 */
package unnamed;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

/**
 * Rebuilds the panel when its component is shown or resized.
 */
class ResizeListener implements ComponentListener {

    final CompliancePanel target;

    ResizeListener(CompliancePanel panel) {
        this.target = panel;
    }

    @Override
    public void componentHidden(ComponentEvent event) {
        // ignore
    }

    @Override
    public void componentMoved(ComponentEvent event) {
        // ignore
    }

    @Override
    public void componentResized(ComponentEvent event) {
        // Each resize event causes a full rebuild.
        target.rebuild();
    }

    @Override
    public void componentShown(ComponentEvent event) {
        target.rebuild();
    }
}

/*
 * Swing action that has the frame's controller create a detail, add it as a layer, select it and
 * refresh, then repaints the window.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/** Creates a new detail (layer) of the timeline and selects it. */
class NodeAccess extends AbstractAction {

    final MainFrame2 frame;
    /**
     * Only repainted; the controller is always taken from frame, which may differ.
     */
    private final MainFrame2 window;

    NodeAccess(MainFrame2 frame, String name, MainFrame2 window) {
        super(name);
        this.frame = frame;
        this.window = window;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Detail detail = this.frame.controller.newDetail();
        this.frame.controller.addLayer(detail);
        this.frame.controller.setSelectedLayer(detail);
        this.frame.controller.refresh();
        this.window.repaint();
    }
}

/*
 * Action that applies the controller's pending changes, then refreshes the controller and repaints
 * the frame.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/** Applies the change that the controller holds pending. */
class RedoAction extends AbstractAction {

    final MainFrame2 frame;

    RedoAction(MainFrame2 frame, String name) {
        super(name);
        this.frame = frame;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Applying before refreshing lets the views show the changed state.
        this.frame.controller.applyChanges();
        this.frame.controller.refresh();
        this.frame.repaint();
    }
}

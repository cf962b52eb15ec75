package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/** Shows the timeline's state again in every view registered with the controller. */
class ControllerRefreshAction extends AbstractAction {

    final MainFrame2 frame;

    ControllerRefreshAction(MainFrame2 frame, String name) {
        super(name);
        this.frame = frame;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        this.frame.controller.refresh();
        this.frame.repaint();
    }
}

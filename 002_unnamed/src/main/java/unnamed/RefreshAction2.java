package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/** Shows the timeline's state again in every view registered with the controller. */
class RefreshAction2 extends AbstractAction {

    final MainFrame2 frame;

    RefreshAction2(MainFrame2 frame, String name) {
        super(name);
        this.frame = frame;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        this.frame.controller.refresh();
        this.frame.repaint();
    }
}

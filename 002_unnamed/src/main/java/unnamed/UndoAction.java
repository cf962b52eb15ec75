package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/** Drops the change that the controller has not applied yet. */
class UndoAction extends AbstractAction {

    final MainFrame2 frame;

    UndoAction(MainFrame2 frame, String name) {
        super(name);
        this.frame = frame;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        this.frame.controller.reset();
        this.frame.controller.refresh();
        this.frame.repaint();
    }
}

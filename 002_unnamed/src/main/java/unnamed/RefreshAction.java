/*
 * Swing action that stops the frame's auto-saver, passes it the controller's current ranges with
 * their start and end, then repaints the frame.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class RefreshAction extends AbstractAction {

    final MainFrame2 frame;

    RefreshAction(MainFrame2 frame, String name) {
        super(name);
        this.frame = frame;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        this.frame.autoSaver.stop();
        this.frame.autoSaver.setRange(this.frame.getController()
                .getRanges(), this.frame.getController()
                .getRangeStart(), this.frame.getController()
                .getRangeEnd());
        this.frame.repaint();
    }
}

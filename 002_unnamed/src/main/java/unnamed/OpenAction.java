/*
 * Swing action that asks the frame's controller to open the target window given at construction;
 * the frame and target can be different MainFrame2 instances.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class OpenAction extends AbstractAction {

    final MainFrame2 frame;
    private final MainFrame2 target;

    OpenAction(MainFrame2 frame, String name, MainFrame2 target) {
        super(name);
        this.frame = frame;
        this.target = target;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        frame.controller.open(target);
    }
}

package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class NoOpAction extends AbstractAction {

    final MainFrame2 frame;

    NoOpAction(MainFrame2 frame, String name) {
        this.frame = frame;
        super(name);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
    }
}

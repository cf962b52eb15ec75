package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/** Shows again the status text of the frame's selected tab on its status button. */
class StatusRefreshAction extends AbstractAction {

    final MainFrame2 frame;

    StatusRefreshAction(MainFrame2 frame, String name) {
        super(name);
        this.frame = frame;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        this.frame.toggleButton.setToolTipText(this.frame.buildStatusText());
    }
}

package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

/** Shows the help text of the frame's selected tab in a window that stays open beside the frame. */
class SecondaryHelpAction extends AbstractAction {

    final MainFrame2 frame;
    private final MainFrame2 window;

    SecondaryHelpAction(MainFrame2 frame, String name, MainFrame2 window) {
        super(name);
        this.frame = frame;
        this.window = window;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        JOptionPane pane = new JOptionPane(this.frame.buildStatusText(), JOptionPane.INFORMATION_MESSAGE);
        JDialog dialog = pane.createDialog(this.window, this.window.getTitle());
        dialog.setModal(false);
        dialog.setVisible(true);
    }
}

/*
 * An action that, when fired, opens a modal information dialog showing the status text built by
 * the frame.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/** Shows the help text of the frame's selected tab. */
class HelpAction extends AbstractAction {

    final MainFrame2 frame;
    private final MainFrame2 window;

    HelpAction(MainFrame2 frame, String name, MainFrame2 window) {
        super(name);
        this.frame = frame;
        this.window = window;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The message comes from frame, while the dialog's parent and title come from window,
        // which the constructor takes as a separate argument.
        JOptionPane.showMessageDialog(this.window, this.frame.buildStatusText(), this.window.getTitle(), JOptionPane.INFORMATION_MESSAGE);
    }
}

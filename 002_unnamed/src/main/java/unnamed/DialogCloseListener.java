/*
 * Hides the given JFrame when an action fires. The DialogController owner is stored, but this
 * handler does not use it.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;

class DialogCloseListener implements ActionListener {

    final DialogController owner;

    private final JFrame dialog;

    DialogCloseListener(DialogController owner, JFrame dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent actionevent) {
        dialog.setVisible(false);

    }

}

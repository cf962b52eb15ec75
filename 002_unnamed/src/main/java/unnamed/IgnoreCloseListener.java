package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/** Does nothing on the window's close request; the dialog's own close listener saves and disposes. */
class IgnoreCloseListener extends WindowAdapter {
    final Refreshable dialog;

    IgnoreCloseListener(Refreshable dialog) {
        this.dialog = dialog;
    }

    @Override
    public void windowClosing(WindowEvent event) {
    }
}

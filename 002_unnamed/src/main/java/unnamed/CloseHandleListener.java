package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/** Closing with the window cross saves before disposing, the same as Escape. */
class CloseHandleListener extends WindowAdapter {
    final Refreshable dialog;

    CloseHandleListener(Refreshable dialog) {
        this.dialog = dialog;
    }

    @Override
    public void windowClosing(WindowEvent event) {
        dialog.saveAndClose();
    }
}

package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Window listener for handling the window's close event for cancellation the input process.
 */
class CancelCloseListener extends WindowAdapter {
    final OptionDialogBase target;

    /**
     * Prepares the listener to register the window.
     *
     * @param target OptionDialogBase
     */
    CancelCloseListener(OptionDialogBase target) {
        this.target = target;
    }

    /**
     * Calls the window removing from the listeners list
     * to prevent itself from the following calls of the focus listener methods,
     * then sets the selector value to -1.
     *
     * @param event {@link WindowEvent}
     */
    @Override
    public void windowClosing(WindowEvent event) {
        ApplicationState.current().removeListener(target);
        target.optionPane.setValue(new Integer(-1));
    }
}

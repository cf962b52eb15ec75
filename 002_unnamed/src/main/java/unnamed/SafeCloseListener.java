package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Window listener for handling the window's close event for cancellation the input process.
 */
class SafeCloseListener extends WindowAdapter {
    final RadioChoiceDialog owner;

    /**
     * Prepares the listener to register the RadioChoiceDialog object.
     *
     * @param owner RadioChoiceDialog
     */
    SafeCloseListener(RadioChoiceDialog owner) {
        this.owner = owner;
    }

    /**
     * Calls the RadioChoiceDialog removing from the listeners list, when the settings exist,
     * to prevent itself from the following calls of the focus listener methods,
     * then sets the option value to -1.
     *
     * @param event {@link WindowEvent}
     */
    @Override
    public void windowClosing(WindowEvent event) {
        if (ApplicationState.current() != null) ApplicationState.current().unregister(owner);
        owner.optionPane.setValue(new Integer(-1));
    }
}

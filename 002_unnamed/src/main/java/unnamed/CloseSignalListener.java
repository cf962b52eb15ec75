package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Window listener class for handling the window's close event and
 * sending the dialog cancel signal to the external object.
 */
class CloseSignalListener extends WindowAdapter{
    final OptionDialogBase owner;

    /**
     * Prepares the object for sending the -1 value to the options pane.
     *
     * @param owner OptionDialogBase
     */
    CloseSignalListener(OptionDialogBase owner) {
        this.owner = owner;
    }

    /**
     * Passes to the options pane handler the exit-code of the dialog.
     *
     * @param event {@link WindowEvent}
     */
    @Override
    public void windowClosing(WindowEvent event){
        ApplicationState.current().removeListener(owner);
        owner.optionPane.setValue(new Integer(-1));
    }
}

package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Window listener for handling the editor window to be closed.
 */
class OwnerCloseListener extends WindowAdapter {
    final EditorWindow owner;

    /**
     * Prepares the listener to register the listening window.
     *
     * @param owner editor window
     */
    OwnerCloseListener(EditorWindow owner) {
        this.owner = owner;
    }

    /**
     * Unless the owner's flag is set and when a target exists, applies the owner's
     * values to the target; then disposes the owner.
     *
     * @param event {@link WindowEvent}
     */
    @Override
    public void windowClosing(WindowEvent event) {
        if (!(owner.modified) && owner.target != null) {
            new PropertyResolver(owner.context, owner.target).apply(owner.target, owner.getValues());
        }
        owner.dispose();
    }
}

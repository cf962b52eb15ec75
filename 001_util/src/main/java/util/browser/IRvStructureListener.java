package util.browser;

import app.RvEvent;
import app.RvGenericEvent;

import java.util.EventListener;

/**
 * Receives change notifications from an IRvStructure; entry changes, structure changes and repaint
 * requests arrive through separate callbacks.
 */
public interface IRvStructureListener extends EventListener {

    //------------------------------------------------------------------------------------------------------------------------------------
    /**
     * Called when an entry to the structure is modified.
     *
     * @param   e   the very generic event being send
     */
    void entryModified(RvGenericEvent e);
    /**
     * Called when the structure itself is modified, or an event was forwarded to the structure listener.
     *
     * @param   e   the list event being send
     */
    void structureModified(RvEvent e);
    /**
     * Request to repaint the structure graphics.
     *
     * @param   e   the generic event including some parameters
     */
    void needsRepaint(RvGenericEvent e);

    //------------------------------------------------------------------------------------------------------------------------------------
    default <T extends IRvStructureListener> Class<T> getClassType() {
        // Unchecked cast: the result is this listener's runtime class, and it is only correct when
        // the caller's T matches that class.
        return (Class<T>) getClass();
    }
}

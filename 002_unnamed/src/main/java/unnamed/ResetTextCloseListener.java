package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Window listener clearing the FilterPanel text field on close.
 */
class ResetTextCloseListener extends WindowAdapter {
    final FilterPanel owner;

    /**
     * Prepares the listener for the given panel.
     *
     * @param owner FilterPanel
     */
    ResetTextCloseListener(FilterPanel owner) {
        this.owner = owner;
    }

    /**
     * Sets empty string value to the search field of the FilterPanel.
     *
     * @param event {@link WindowEvent}
     */
    @Override
    public void windowClosing(WindowEvent event) {
        owner.searchField.setText("");
    }
}

package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Window listener clearing the SearchPanel text field on close.
 */
class ResetTextCloseListener extends WindowAdapter {
    final SearchPanel owner;

    /**
     * Prepares the listener for the given panel.
     *
     * @param owner SearchPanel
     */
    ResetTextCloseListener(SearchPanel owner) {
        this.owner = owner;
    }

    /**
     * Sets empty string value to the search field of the SearchPanel.
     *
     * @param event {@link WindowEvent}
     */
    @Override
    public void windowClosing(WindowEvent event) {
        owner.searchField.setText("");
    }
}

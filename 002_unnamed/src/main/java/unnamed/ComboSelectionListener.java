/*
 * Forwards the combo box selection to the current SessionContext, if one exists. Actions from any
 * other source are ignored.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * ComboSelectionListener - Listener for combo selection
 */
class ComboSelectionListener implements ActionListener {

    final TogglePanel owner;

    ComboSelectionListener(TogglePanel panel) {
        this.owner = panel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The listener may be shared, so events whose source is not the owner's combo box are
        // skipped.
        if (e.getSource() != owner.comboBox) {
            return;
        }

        Element2 selected = (Element2) owner.comboBox.getSelectedItem();

        // With no active session, the selection is dropped silently.
        if (SessionContext.current() == null) {
            return;
        }
        SessionContext.current().select(selected);
    }
}

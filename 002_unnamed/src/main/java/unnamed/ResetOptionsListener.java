/*
 * Only reveals the end-date picker of the module settings panel; nothing here reads its date or
 * hides it again.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Shows the picker of the end date. */
class ResetOptionsListener implements ActionListener {

    final ModuleSettingsPanel owner;

    ResetOptionsListener(ModuleSettingsPanel owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Each click sets it visible again, so repeats change nothing.
        owner.endPicker.setVisible(true);
    }
}

/*
 * Reacts to an action by making the owning settings panel's start picker visible.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Shows the picker of the start date. */
class ConfigureListener implements ActionListener {

    final ModuleSettingsPanel owner;

    ConfigureListener(ModuleSettingsPanel owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // The picker is read from the owner on each action, not kept here.
        owner.startPicker.setVisible(true);
    }
}

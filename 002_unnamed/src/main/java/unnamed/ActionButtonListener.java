package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Shows the hidden dialog of the special-mode settings, built once with the panel. */
class ActionButtonListener implements ActionListener {

    final ModuleSettingsPanel owner;

    ActionButtonListener(ModuleSettingsPanel owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        owner.extendedDialog.setVisible(true);
    }
}

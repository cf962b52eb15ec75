package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** The special-mode combo: the choice is read when the entry is added, so a change does nothing here. */
class ExtendedComboListener implements ActionListener {

    final ModuleSettingsPanel owner;

    ExtendedComboListener(ModuleSettingsPanel owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
    }
}

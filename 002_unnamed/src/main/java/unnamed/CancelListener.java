/*
 * Hides the owning ModuleSettingsPanel without reading or changing any of its fields, so the
 * current choice is dropped.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CancelListener implements ActionListener {

    final ModuleSettingsPanel owner;

    CancelListener(ModuleSettingsPanel owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent actionevent) {
        owner.setVisible(false);
    }

}

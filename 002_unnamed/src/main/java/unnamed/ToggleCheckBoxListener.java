package unnamed;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** Sends the values of the settings dialog to the model when the first style check box changes changes. */
class ToggleCheckBoxListener implements ChangeListener {

    final SettingsDialog3 owner;

    ToggleCheckBoxListener(SettingsDialog3 owner) {
        this.owner = owner;
    }

    @Override
    public void stateChanged(ChangeEvent event) {
        this.owner.pushToModel();
    }
}

package unnamed;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** Sends the values of the settings dialog to the model when the second style check box changes changes. */
class FlagCheckBoxListener implements ChangeListener {

    final SettingsDialog3 owner;

    FlagCheckBoxListener(SettingsDialog3 owner) {
        this.owner = owner;
    }

    @Override
    public void stateChanged(ChangeEvent event) {
        this.owner.pushToModel();
    }
}

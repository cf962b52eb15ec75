package unnamed;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** Sends the values of the settings dialog to the model when the depth slider moves changes. */
class DepthSliderListener implements ChangeListener {

    final SettingsDialog3 owner;

    DepthSliderListener(SettingsDialog3 owner) {
        this.owner = owner;
    }

    @Override
    public void stateChanged(ChangeEvent event) {
        this.owner.pushToModel();
    }
}

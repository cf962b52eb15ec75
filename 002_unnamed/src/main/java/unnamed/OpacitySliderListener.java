package unnamed;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** Sets the offset of the settings (a fraction) from the opacity slider (in percent) when it moves. */
class OpacitySliderListener implements ChangeListener {

    final SettingsDialog3 owner;

    OpacitySliderListener(SettingsDialog3 owner) {
        this.owner = owner;
    }

    @Override
    public void stateChanged(ChangeEvent event) {
        this.owner.applyOffset(this.owner.opacitySlider.getValue() / 100.0, true);
    }
}

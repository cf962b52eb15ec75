package unnamed;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

// Listener que aplica alterações do slider de gap
class SecondSliderListener implements ChangeListener {

    final SettingsDialog3 owner;

    SecondSliderListener(SettingsDialog3 owner) {
        this.owner = owner;
    }

    // ------------------------------------------------------
    // Método chamado quando o valor do slider muda
    // - Ajusta o gap no modelo usando o valor atual do slider
    // ------------------------------------------------------
    @Override
    public void stateChanged(ChangeEvent event) {
        this.owner.applyGap(this.owner.minMetreSlider.getValue(), true);
    }
}

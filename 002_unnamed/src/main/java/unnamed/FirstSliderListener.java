package unnamed;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

// Listener que aplica alterações do slider de margem
class FirstSliderListener implements ChangeListener {

    final SettingsDialog3 owner;

    FirstSliderListener(SettingsDialog3 owner) {
        this.owner = owner;
    }

    // ------------------------------------------------------
    // Método chamado quando o valor do slider muda
    // - Ajusta a margem no modelo usando o valor atual do slider
    // ------------------------------------------------------
    @Override
    public void stateChanged(ChangeEvent event) {
        this.owner.applyMargin(this.owner.maxMetreSlider.getValue(), true);
    }
}

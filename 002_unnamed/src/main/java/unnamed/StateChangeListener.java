package unnamed;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

// Listener que reage a mudanças de estado no diálogo
class StateChangeListener implements ChangeListener {

    final SettingsDialog3 owner;

    StateChangeListener(SettingsDialog3 owner) {
        this.owner = owner;
    }

    // ------------------------------------------------------
    // Método chamado quando o estado muda
    // - Envia os valores atuais para o modelo
    // ------------------------------------------------------
    @Override
    public void stateChanged(ChangeEvent event) {
        this.owner.pushToModel();
    }
}

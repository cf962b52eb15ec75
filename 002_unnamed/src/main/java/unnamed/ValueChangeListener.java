package unnamed;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

// Listener que atualiza o contador do diálogo quando um valor muda
class ValueChangeListener implements ChangeListener {
    final PatchDialog owner;

    ValueChangeListener(PatchDialog owner) {
        this.owner = owner;
    }

    // ------------------------------------------------------
    // Método disparado quando o valor é alterado
    // - Atualiza a contagem exibida na interface
    // ------------------------------------------------------
    @Override
    public void stateChanged(ChangeEvent event) {
        this.owner.updateCount();
    }
}

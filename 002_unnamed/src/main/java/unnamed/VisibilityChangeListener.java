package unnamed;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

// Listener que ajusta os ícones das abas do diálogo de preferências quando há mudança de estado
class VisibilityChangeListener implements ChangeListener {
    final PreferencesDialog owner;

    VisibilityChangeListener(PreferencesDialog owner) {
        this.owner = owner;
    }

    // ------------------------------------------------------
    // Método chamado quando o estado muda
    // - Atualiza ícones das abas se o diálogo estiver visível
    // ------------------------------------------------------
    @Override
    public void stateChanged(ChangeEvent event) {
        if(this.owner.isVisible()) {
            this.owner.updateTabIcons();
        }
    }
}

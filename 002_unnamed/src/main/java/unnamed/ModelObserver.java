package unnamed;

import java.util.Observable;
import java.util.Observer;

// Observador que repassa as atualizações do modelo ao diálogo de preferências
class ModelObserver implements Observer {
    final PreferencesDialog owner;

    ModelObserver(PreferencesDialog owner) {
        this.owner = owner;
    }

    // ------------------------------------------------------
    // Método chamado quando o modelo observado é atualizado
    // - Marca o diálogo como alterado
    // ------------------------------------------------------
    @Override
    public void update(Observable observable, Object arg) {
        this.owner.markChanged();
    }
}

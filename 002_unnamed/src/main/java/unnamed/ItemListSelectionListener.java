package unnamed;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

// Listener que atualiza o painel quando a seleção na lista muda
class ItemListSelectionListener implements ListSelectionListener {
    final ItemListDialog owner;

    ItemListSelectionListener(ItemListDialog owner) {
        this.owner = owner;
    }

    // ------------------------------------------------------
    // Método chamado sempre que a seleção muda
    // - Chama refreshPanel() para atualizar o painel
    // ------------------------------------------------------
    @Override
    public void valueChanged(ListSelectionEvent event) {
        this.owner.refreshPanel();
    }
}

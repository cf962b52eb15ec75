package unnamed;

import java.awt.event.KeyEvent;

// Listener de teclado que fecha o painel associado ao pressionar ESC
final class EscapeKeyListener implements WorkspaceBinding {
    final PopupPanel owner;

    EscapeKeyListener(PopupPanel owner) {
        this.owner = owner;
    }

    // ------------------------------------------------------
    // Trata tecla pressionada
    // - Se tecla for ESC (keyCode 27):
    //     → Fecha o painel associado
    // - Sempre retorna 'true' para capturar o evento
    // ------------------------------------------------------
    @Override
    public boolean keyPressed(KeyEvent event) {
        if(event.getKeyCode() == KeyEvent.VK_ESCAPE) {
            this.owner.close();
        }
        return true;
    }

    // Outros métodos padrão de WorkspaceBinding não utilizados aqui
    @Override
    public void onEvent(AxisLimits limits) {}
    @Override
    public boolean isActive() {
        return false;
    }
    @Override
    public boolean accept(AxisLimits limits) {
        return true;
    }
}

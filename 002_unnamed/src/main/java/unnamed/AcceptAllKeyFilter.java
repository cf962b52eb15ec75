package unnamed;

import java.awt.event.KeyEvent;

/**
 * Key filter that accepts every key event
 */
class AcceptAllKeyFilter implements KeyEventFilter {
    final ViewCapture owner;

    /** Creates a new instance of AcceptAllKeyFilter */
    AcceptAllKeyFilter(ViewCapture viewCapture) {
        this.owner = viewCapture;

    }

    @Override
    public boolean accept(KeyEvent e) {
        return true;
    }
}

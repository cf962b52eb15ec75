/*
 * Marks every mouse press it receives as consumed, so later handlers that check isConsumed can
 * skip it.
 */
package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ConsumePressListener extends MouseAdapter {

    final Constants owner;

    ConsumePressListener(Constants owner) {
        this.owner = owner;
    }

    @Override
    public void mousePressed(MouseEvent src) {
        src.consume();
    }
}

/*
 * On any mouse press, calls the controller's reset, but only while its pending field is non-null.
 */
package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class PressResetListener extends MouseAdapter {

    final Controller owner;

    PressResetListener(Controller owner) {
        this.owner = owner;
    }

    @Override
    public void mousePressed(MouseEvent src) {
        if (owner.pending != null) {
            owner.reset();
        }
    }
}

/*
 * When the pointer enters, modeToggle's icon is replaced by its rollover icon. On exit it is set
 * to the disabled icon rather than to the icon it had before.
 */
package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class RolloverIconListener extends MouseAdapter {

    final ToolbarPanel owner;

    RolloverIconListener(ToolbarPanel owner) {
        this.owner = owner;
    }

    @Override
    public void mouseEntered(MouseEvent src) {
        owner.modeToggle.setIcon(owner.modeToggle.getRolloverIcon());
    }

    @Override
    public void mouseExited(MouseEvent src) {
        owner.modeToggle.setIcon(owner.modeToggle.getDisabledIcon());
    }
}

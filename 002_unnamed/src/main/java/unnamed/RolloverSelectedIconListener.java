/*
 * When the pointer enters, modeToggle's selected icon is replaced by its rollover-selected icon.
 * On exit it is set to the disabled-selected icon rather than to the one it had before.
 */
package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class RolloverSelectedIconListener extends MouseAdapter {

    final ToolbarPanel owner;

    RolloverSelectedIconListener(ToolbarPanel owner) {
        this.owner = owner;
    }

    @Override
    public void mouseEntered(MouseEvent src) {
        owner.modeToggle.setSelectedIcon(owner.modeToggle.getRolloverSelectedIcon());
    }

    @Override
    public void mouseExited(MouseEvent src) {
        owner.modeToggle.setSelectedIcon(owner.modeToggle.getDisabledSelectedIcon());
    }
}

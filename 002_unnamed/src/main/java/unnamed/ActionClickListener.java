package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Mouse listener running the ButtonAction on click.
 */
class ActionClickListener extends MouseAdapter {
    final ButtonAction action;

    /**
     * Basic constructor to initialize the ButtonAction with.
     *
     * @param action ButtonAction
     */
    ActionClickListener(ButtonAction action) {
        this.action = action;
    }

    /**
     * Processes mouse click event to be passed to the ButtonAction instance.
     *
     * @param e {@link MouseEvent}
     */
    @Override
    public void mouseClicked(MouseEvent e) {
        action.actionPerformed(null);
    }
}

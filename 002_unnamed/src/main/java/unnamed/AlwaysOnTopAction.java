/*
 * Swing action that sets whether the window stays above other windows, following the frame's
 * always-on-top toggle as selected at the moment the action fires.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class AlwaysOnTopAction extends AbstractAction {

    final MainFrame2 frame;
    private final MainFrame2 window;

    AlwaysOnTopAction(MainFrame2 frame, String name, MainFrame2 window) {
        super(name);
        this.frame = frame;
        this.window = window;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        window.setAlwaysOnTop(this.frame.alwaysOnTopToggle.isSelected());
    }
}

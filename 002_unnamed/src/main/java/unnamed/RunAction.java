/*
 * A Swing action that asks its target frame to export the selection when fired. The title becomes
 * the action's name.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class RunAction extends AbstractAction {
    final MainFrame target;

    RunAction(final MainFrame target, final String title) {
        super(title);
        this.target = target;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        this.target.exportSelection();
    }
}

/*
 * On every change event, the owner's toggle button tooltip is set to the text from
 * buildStatusText, so it follows the current status.
 */
package unnamed;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ToolTipUpdater implements ChangeListener {

    final MainFrame2 owner;

    ToolTipUpdater(MainFrame2 owner) {
        this.owner = owner;
    }

    @Override
    public void stateChanged(ChangeEvent event) {
        owner.toggleButton.setToolTipText(owner.buildStatusText());
    }

}

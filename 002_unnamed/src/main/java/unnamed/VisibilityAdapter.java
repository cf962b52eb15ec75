/*
 * Reloads the target dialog's settings each time the watched component is shown, and does nothing
 * when it is hidden.
 */
package unnamed;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class VisibilityAdapter
extends ComponentAdapter {

    VisibilityAdapter(final SettingsDialog target) {
        this.target = target;
    }

    @Override
    public void componentShown(final ComponentEvent e) {
        target.loadSettings();
    }

    @Override
    public void componentHidden(final ComponentEvent ignored) {}

    final SettingsDialog target;
}

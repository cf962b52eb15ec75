/*
 * Copies a window's focus state into the owner's shared focused field, setting it true when the
 * window gains focus and false when it loses focus.
 */
package unnamed;

import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

class FocusTracker
implements WindowFocusListener
{

    FocusTracker(final FocusAwareWindow owner) {
        this.owner = owner;
    }

    @Override
    public void windowGainedFocus(final WindowEvent e) {
        owner.focused = true;
    }

    @Override
    public void windowLostFocus(final WindowEvent ignored) {
        owner.focused = false;
    }

    final FocusAwareWindow owner;
}

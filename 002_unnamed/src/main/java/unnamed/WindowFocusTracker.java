package unnamed;

import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

/**
 * Listens for window focus events
 */
class WindowFocusTracker implements WindowFocusListener {

    final Context frame;

    WindowFocusTracker(Context frame) {
        this.frame = frame;
    }

    /**
     * @param e window event
     * @see WindowFocusListener#windowGainedFocus(WindowEvent)
     */
    @Override
    public void windowGainedFocus(WindowEvent e) {
        frame.focused = true;
    }

    /**
     * @param e window event
     * @see WindowFocusListener#windowLostFocus(WindowEvent)
     */
    @Override
    public void windowLostFocus(WindowEvent e) {
        frame.focused = false;
    }
}

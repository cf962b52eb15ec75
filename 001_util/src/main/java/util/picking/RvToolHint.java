/*
 * Shows a translated text in a borderless, non-focusable popup window that trails the mouse, 10
 * pixels right of and below the cursor, while it is inside an owner window. activate registers a
 * toolkit-wide mouse listener, and shows the tip at once if the mouse is already over the owner.
 * The listener moves and shows the tip on moves, enters and drags inside the owner, and hides it
 * when the mouse exits the owner. deactivate removes the listener and hides the tip, and setText
 * may change the text at any time.
 */
package util.picking;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;

import javax.swing.JToolTip;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import util.RvTranslation;

public class RvToolHint
{
    /**
     * private attributes
     */
    private JWindow m_winTip;

    protected JToolTip m_lblText;

    /**
     * Registered on the Toolkit, so it receives mouse events from every component in the
     * application; the ancestor check limits showing the tip to components inside the owner.
     */
    private final AWTEventListener m_mouseHandler = (AWTEventListener) e ->
    {
        Window owner = m_winTip.getOwner();

        MouseEvent event = null;

        switch (e.getID())
        {
        case MouseEvent.MOUSE_MOVED:
        case MouseEvent.MOUSE_ENTERED:
        case MouseEvent.MOUSE_DRAGGED:
            event = (MouseEvent) e;
            // Is the target component a descendant of my owning window?
            if (owner.isAncestorOf(event.getComponent()))
            {
                Point loc = event.getLocationOnScreen();
                m_winTip.setLocation(loc.x + 10, loc.y + 10);
                m_winTip.setVisible(true);
            }
            break;
        case MouseEvent.MOUSE_EXITED:
            event = (MouseEvent) e;
            // Converts to owner coordinates because an exit from a child component may still lie
            // inside the owner window.
            Point p = SwingUtilities.convertPoint(event.getComponent(),
                    event.getPoint(), owner);
            // hide the hint once the mouse has left the owning window
            if (!owner.contains(p))
            {
                m_winTip.setVisible(false);
            }
            break;
        }
    };

    public RvToolHint(RvTranslation trText, Window window)
    {
        if (trText == null)
        {
            throw new IllegalArgumentException(
                    "Null translation not allowed in ToolHint.");
        }
        m_winTip = new JWindow(window);
        // A fully transparent background (alpha 0) so that only the tooltip itself is visible.
        m_winTip.setBackground(new Color(1f, 1f, 1f, 0f));
        m_winTip.setType(Window.Type.POPUP);
        m_winTip.setFocusableWindowState(false);
        m_lblText = new JToolTip();
        m_winTip.getContentPane().add(m_lblText);
        setText(trText);
    }

    public void activate()
    {
        Window window = m_winTip.getOwner();
        Point p;

        window.getToolkit().addAWTEventListener(m_mouseHandler,
                (AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK));
        p = window.getMousePosition();
        if (p != null)
        {
            SwingUtilities.convertPointToScreen(p, window);
            m_winTip.setLocation(p.x + 10, p.y + 10);
            m_winTip.setVisible(true);
        }
    }

    public void deactivate()
    {
        Window window = m_winTip.getOwner();
        window.getToolkit().removeAWTEventListener(m_mouseHandler);
        m_winTip.setVisible(false);
    }

    public void setText(RvTranslation trText)
    {
        m_lblText.setTipText(trText.toString());
        // Repacks so the window resizes to fit the new text.
        m_winTip.pack();
    }

}

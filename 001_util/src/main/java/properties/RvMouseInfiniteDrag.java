package properties;

import app.appstate.RvAppState;

import java.awt.AWTException;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.GraphicsDevice;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import util.components.properties.RvPropertyComponent;
import util.cursor.RvCursor;
import util.logging.Rvlog;

import view.gen.IEventConsumer;
import view.gen.RvPanelActionHelper;

/**
 * Support class for the spinner, changing its value by dragging the mouse.
 * The mouse is moved to the opposite side when it reaches the window border.
 */
final class RvMouseInfiniteDrag extends MouseAdapter implements MouseMotionListener {
  private static final RvCursor RV_NULL_CURSOR = new RvCursor(null, new Point(), "");

  /**
   * Distance from the window border at which the mouse is moved to the other side.
   */
  private static final int PIXELS_WINDOW_BORDER = 30;

  // --- members
  @Deprecated
  private boolean m_startedDrag;
  private Robot m_robot;

  /**
   * Cursor shown while dragging.
   */
  private RvCursor m_scrollCursor;

  /**
   * Last mouse x position, relative to the screen bounds.
   */
  private int m_iWindowX;
  private final JComponent m_hitBox;
  private RvCursor m_jumpLCursor;
  private RvCursor m_jumpRCursor;

  // --- references
  private final RvMeasureSpinner m_spinner;

  // --- construction

  /**
   * Creates a new instance.
   * @param spin the spinner to be used.
   * @param hitBox the component which receives the mouse drags.
   */
  RvMouseInfiniteDrag(RvMeasureSpinner spin, JComponent hitBox) {
    m_spinner = spin;
    m_hitBox = hitBox;

    try {
      m_robot = new Robot();
    } catch (AWTException e) {
      Rvlog.logger.error("error in RvMeasureSpinnerPanel");
      Rvlog.logger.error(Rvlog.toString(e));
      // If no Robot can be created, m_robot stays null and the robot jump in mouseDragged will
      // fail.
      m_robot = null;
    }

    // Placeholder cursors cover the case where there is no current app state, so the cursor fields
    // are never null.
    RvCursor cursor = RV_NULL_CURSOR;
    m_jumpRCursor = cursor;
    m_jumpLCursor = cursor;
    m_scrollCursor = cursor;

    RvAppState.maybeCurrent().ifPresent(as -> {
      m_scrollCursor = as.getStandardCursors().getRvCursorById("HSCROLL");
      m_jumpLCursor = as.getStandardCursors().getRvCursorById("HSCROLL_L");
      m_jumpRCursor = as.getStandardCursors().getRvCursorById("HSCROLL_R");
    });

    // The hit box may be null; in that case the cursor is not set on it.
    if (m_hitBox != null) {
      m_hitBox.setCursor(m_scrollCursor.cursor());
    }
  }

  // --- methods
  public void mouseReleased(MouseEvent e) {
    Component glassPane = RvAppState.getCurrent().getApplicationFrame().getGlassPane();
    glassPane.setVisible(false);
    m_startedDrag = false;
    // A null cursor resets both the property component and the glass pane.
    setCursorSpec(null);
    // The release is passed on to the spinner's parent so that it also sees the end of the drag.
    m_spinner.getParent().dispatchEvent(e);
  }

  public void mousePressed(MouseEvent e) {
    // owner
    Component owner = RvAppState.getCurrent().getApplicationFrame().getFocusOwner();
    if (owner != m_spinner.getEditor()) {
      // force it to be my editor which has focus.
      m_spinner.getEditor().requestFocus();
    }

    Component glassPane = RvAppState.getCurrent().getApplicationFrame().getGlassPane();
    // The glass pane is shown so the drag cursor stays visible over the whole frame; mouseReleased
    // hides it again.
    glassPane.setVisible(true);

    Rectangle rcScreen = getScreenBounds();
    int xOnScreen = e.getXOnScreen() - rcScreen.x;
    m_iWindowX = xOnScreen;
    setCursorSpec(m_scrollCursor);
    // Removes the drag consumer from the app state so that it no longer intercepts mouse-down
    // events during this drag.
    RvAppState.maybeCurrent().ifPresent(as -> as.removeConsumer(m_ecMouseDrag));
  }

  /**
   * Retrieves the screen bounds which the spinner lives on.
   * @return the bounds in screen coordinates, or null if the hit box has no window.
   */
  Rectangle getScreenBounds() {
    Container p = getPropertyComponent();
    if (p != null && p.getParent() != null) {
      /*
       * Take the size of the property component's grandparent and place it
       * at the property component's location on screen.
       */
      Rectangle bounds = p.getParent().getParent().getBounds();
      bounds.setLocation(p.getLocationOnScreen());
      return bounds;
    } else {
      // Without an enclosing property component, the bounds of the whole screen holding the window
      // are used.
      Window window = SwingUtilities.getWindowAncestor(m_hitBox);
      if (window == null) {
        return null;
      }
      final GraphicsDevice device = window.getGraphicsConfiguration().getDevice();
      final Rectangle screenB = device.getDefaultConfiguration().getBounds();
      return screenB;
    }
  }

  /**
   * Walks up from the spinner to the nearest RvPropertyComponent; returns null if none exists.
   */
  Container getPropertyComponent() {
    Container p = m_spinner.getParent();
    while (p != null && !(p instanceof RvPropertyComponent)) {
      p = p.getParent();
    }
    return p;
  }

  public void mouseDragged(MouseEvent e) {
    // Drags only take effect while the spinner editor has focus, which mousePressed requests.
    Component owner = RvAppState.getCurrent().getApplicationFrame().getFocusOwner();
    if (owner != m_spinner.getEditor()) {
      return;
    }

    Rectangle parentB = getScreenBounds();

    /*
     * Grow the hit box a bit beyond its actual bounds.
     */
    Rectangle myBounds = m_hitBox.getBounds();
    myBounds.setLocation(m_hitBox.getLocationOnScreen());
    myBounds.grow(5, 5);

    Point mousePosOnScreen = e.getLocationOnScreen();

    // X is measured relative to the left edge of getScreenBounds(), so the robot jumps below can
    // set m_iWindowX directly to a limit without reading the mouse again.
    int xOnScreen = mousePosOnScreen.x - parentB.x;
    // Delta since the last event, in pixels; e.g. moving from 120 to 127 gives 7, which becomes 70
    // with Shift and 0.7 with Ctrl.
    int change = xOnScreen - m_iWindowX;
    m_iWindowX = xOnScreen;

    // m_startedDrag is never set to true here, so small moves that stay inside the grown hit box
    // never change the value.
    if (!m_startedDrag) {
      if (myBounds.contains(mousePosOnScreen)) {
        return;
      }
    }

    if (e.isShiftDown()) {
      m_spinner.increment(change * 10.0);
    } else if (e.isControlDown()) {
      m_spinner.increment(((double) change) / 10);
    } else {
      m_spinner.increment(change);
    }

    /*
     * Now, if we reached the end of the window, start again with the robot.
     */
    int sizeWindow = parentB.width;
    // The limits never fall inside the hit box: with a width of 400 and a hit box spanning
    // 350..390, limitHigh is 390 rather than 370.
    int limitHigh = Math.max(sizeWindow - PIXELS_WINDOW_BORDER, (int) myBounds.getMaxX() - parentB.x);
    int limitLow = Math.min(PIXELS_WINDOW_BORDER, (int) myBounds.getMinX() - parentB.x);

    // The jump happens only when moving towards the border, so dragging back out of the border
    // zone does not send the mouse to the other side.
    if (m_iWindowX > limitHigh && change > 0) {
      m_robot.mouseMove(parentB.x + limitLow, e.getYOnScreen());
      // m_iWindowX is reset to the jump target so the next event's delta is taken from there and
      // the jump itself does not count as a drag.
      m_iWindowX = limitLow;
      setCursorSpec(m_scrollCursor);
    } else if (m_iWindowX < limitLow && change < 0) {
      m_robot.mouseMove(parentB.x + limitHigh, e.getYOnScreen());
      m_iWindowX = limitHigh;
    } else if (m_iWindowX > limitHigh - (limitLow) && change > 0) {
      /*
       * Close to a limit: show the cursor announcing the jump to the other side.
       */
      setCursorSpec(m_jumpLCursor);
    } else if (m_iWindowX < (limitLow) * 2 && change < 0) {
      setCursorSpec(m_jumpRCursor);
    } else if (change != 0) {
      setCursorSpec(m_scrollCursor);
    }
    super.mouseDragged(e);
  }

  /**
   * Sets the cursor on the property component and on the GlassPane.
   * A null cursor resets it.
   */
  private void setCursorSpec(RvCursor c) {
    Container container = getPropertyComponent();
    Component glassPane = RvAppState.getCurrent().getApplicationFrame().getGlassPane();

    Cursor cursor = c != null ? c.cursor() : null;
    if (container != null) {
      container.setCursor(cursor);
    }
    if (glassPane != null) {
      glassPane.setCursor(cursor);
    }
  }

  IEventConsumer m_ecMouseDrag = new IEventConsumer() {
    @Override
    public boolean consumeKeyEvent(KeyEvent e) {
      return false;
    }

    @Override
    public boolean consumeDown(RvPanelActionHelper.RvPanelMouseEvent e) {
      return m_startedDrag;
    }

    @Override
    public boolean allowStealFocus() {
      return false;
    }

    @Override
    public void acknowledgeUp(RvPanelActionHelper.RvPanelMouseEvent e) {
    }
  };
}

package unnamed;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

class WindowDragListener implements MouseMotionListener {
    final SplashFrame window;

    WindowDragListener(SplashFrame pWindow) {
        window = pWindow;
    }

    @Override
    public void mouseMoved(MouseEvent pEvent) { }

    @Override
    public void mouseDragged(MouseEvent pEvent) {
        Point loc = pEvent.getLocationOnScreen();
        window.setLocation(loc.x - SplashFrame.dragOffset.x, loc.y - SplashFrame.dragOffset.y);
    }
}

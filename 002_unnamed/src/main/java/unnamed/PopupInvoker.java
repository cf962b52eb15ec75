package unnamed;

import java.awt.Point;
import java.awt.Rectangle;

/** The component that opened a popup: where it is on screen and whether it shows. */
public interface PopupInvoker {
	Rectangle getBounds();
	Point getLocationOnScreen();
	boolean isShowing();
}

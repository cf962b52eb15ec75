package unnamed;

import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/** Shows the tooltip of a component at once when the mouse enters it: sends it the Ctrl+F1 key press that Swing binds to showing a tooltip. */
class TooltipHoverListener extends MouseAdapter {

	@Override
	public void mouseEntered(MouseEvent e) {
		try {
			KeyEvent ke = new KeyEvent(e.getComponent(), KeyEvent.KEY_PRESSED, System.currentTimeMillis(), KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_F1,
					KeyEvent.CHAR_UNDEFINED);
			e.getComponent().dispatchEvent(ke);
		} catch (Throwable e1) {
			Log.LOGGER.debug(Log.describe(e1));
		}
	}
}

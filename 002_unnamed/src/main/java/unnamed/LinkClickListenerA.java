/*
 * Sets the owner's cursor to a hand on entry and back to the default on exit, and on click hands
 * the fixed address to the system browser; the owner and address never change after construction.
 */
package unnamed;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/** Opens a link label's address in the browser when clicked; shows the hand cursor over it. */
class LinkClickListenerA extends MouseAdapter {
	private final Component owner;
	private final String url;

	LinkClickListenerA(Component owner, String url) {
		this.owner = owner;
		this.url = url;
	}

	@Override
	public void mouseClicked(MouseEvent event) {
		try {
			// Where the desktop or its browse action is unsupported, a click does nothing.
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(url));
			}
		} catch (IOException | URISyntaxException e) {
			// A malformed address or a failed browser launch is only logged, not thrown.
			Log.logger.error(Log.traceOf(e));
		}
	}

	@Override
	public void mouseEntered(MouseEvent event) {
		owner.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	@Override
	public void mouseExited(MouseEvent event) {
		owner.setCursor(Cursor.getDefaultCursor());
	}
}

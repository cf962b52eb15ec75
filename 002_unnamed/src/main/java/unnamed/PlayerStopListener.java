package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/** Closing the media viewer stops its video, as the window is only hidden. */
class PlayerStopListener extends WindowAdapter {
	final MediaListDialog owner;

	PlayerStopListener(MediaListDialog owner) {
		this.owner = owner;
	}

	@Override
	public void windowClosing(WindowEvent e) {
		owner.stopPlayer();
	}
}

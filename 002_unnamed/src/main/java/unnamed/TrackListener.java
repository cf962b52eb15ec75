package unnamed;

import java.util.EventListener;

public interface TrackListener extends EventListener {

	/**
	 * Called when the track manager notifies its listeners.
	 * 
	 * @param e
	 *            The event.
	 */
	void onEvent(final TrackEvent e);

}

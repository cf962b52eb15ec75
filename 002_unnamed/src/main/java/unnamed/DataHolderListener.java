package unnamed;

import java.util.EventListener;

/**
 * Listener for {@link DataHolder} payloads.
 */
public interface DataHolderListener extends EventListener {

	/**
	 * Handles the given event payload.
	 *
	 * @param data the event payload
	 */
	void handle(DataHolder data);
}

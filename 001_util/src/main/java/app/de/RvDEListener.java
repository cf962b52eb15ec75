package app.de;

import java.util.EventListener;

/**
 * This interface is implemented by classes that want to be informed of events in a RvDE.
 *
 */

public interface RvDEListener extends EventListener {

	/**
	 * The DE informs that its active group has been modified
	 * @param ev
	 */
	public void activeGroupModified(RvDEEvent ev);


}

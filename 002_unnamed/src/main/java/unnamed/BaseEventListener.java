/*
 * Callback interface: implementers receive each BaseEvent through onEvent, as a standard Java
 * EventListener.
 */
package unnamed;

import java.util.EventListener;

public interface BaseEventListener extends EventListener {
	void onEvent(BaseEvent evt);
}

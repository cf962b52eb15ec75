/*
 * Callback for receiving ListenerEvent instances; implementers handle each one in onEvent.
 */
package unnamed;

import java.util.EventListener;

public interface SourceListener extends EventListener {
    void onEvent(ListenerEvent event);
}

/*
 * Receives start, failure and stop callbacks for tracks. getListenerClass returns the runtime
 * class unchecked-cast to whatever listener type the caller expects.
 */
package unnamed;

import java.util.EventListener;

public interface StateListener extends EventListener {

    void onStarted(TrackEvent target);

    void onFailed(BaseEvent cause);

    void onStopped(TrackEvent target);

    @SuppressWarnings("unchecked")
    default <T extends StateListener> Class<T> getListenerClass() {
        return (Class<T>) getClass();
    }
}

package unnamed;

import java.util.EventListener;

public interface StateListener extends EventListener {

    void onStarted(Segment target);

    void onFailed(BaseEvent cause);

    void onStopped(Segment target);

    @SuppressWarnings("unchecked")
    default <T extends StateListener> Class<T> getListenerClass() {
        return (Class<T>) getClass();
    }
}

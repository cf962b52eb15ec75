package unnamed;

/**
 * Abstract base class for event-holder adapters.
 */
public abstract class BaseEventAdapter implements DataHolderListener {


    /**
     * Processes the event data.
     *
     * @param data event payload
     */
    @Override
    public void handle(DataHolder data) {
        // Default implementation is no-op.
    }
}

/*
 * Carries an event from a SelectableObject together with its EventContext; both are fixed at
 * construction, while the payload starts null and can be set or replaced later.
 */
package unnamed;

public class ListenerEvent {
    private SelectableObject source;
    private Object payload = null;
    private EventContext context;

    public ListenerEvent(SelectableObject source, EventContext context) {
        this.source = source;
        this.context = context;
    }

    public SelectableObject getSource() {
        return source;
    }

    public Object getPayload() {
        return payload;
    }

    public void setPayload(final Object payload) {
        this.payload = payload;
    }

    public EventContext getContext() {
        return context;
    }
}

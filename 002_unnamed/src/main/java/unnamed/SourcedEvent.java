/*
 * A BaseEvent that keeps the PovPanel it came from in a public, mutable field.
 */
package unnamed;

public class SourcedEvent extends BaseEvent {

    public PovPanel source;

    public SourcedEvent(PovPanel source) {
        this.source = source;
    }

}

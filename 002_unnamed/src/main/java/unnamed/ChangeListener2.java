package unnamed;

/**
 * Told of the events of the component it listens to.
 */
public interface ChangeListener2 {

	void handle(Event5 event);
}

package unnamed;

/**
 * Told of the events of the component it listens to.
 */
public interface ChangeListener2 {

	void handle(ChangeNotice event);
}

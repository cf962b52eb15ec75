package unnamed;

/**
 * Work run as one step on request, for example from a menu action.
 */
public interface Batch {

	void process();
}

package unnamed;

/**
 * State of the data shown in a panel.
 */
public interface DataState {

	boolean isReady();
}

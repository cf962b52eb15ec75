package unnamed;

/**
 * Lets a running task know whether the user cancelled it.
 */
public interface Cancellation {

	boolean isCancelled();
}

package unnamed;

/**
 * An object answering named queries, for scripts and generic views.
 */
public interface ActionProvider {

	/** Runs the query {@code name} with its arguments and returns the answer. */
	Object invoke(String name, String... args);

	/** The value named {@code name}: the answer to that query without arguments. */
	default Object getProperty(String name) {
		return invoke(name);
	}
}

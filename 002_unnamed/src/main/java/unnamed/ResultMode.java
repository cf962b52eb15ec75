package unnamed;

/** How a database statement returns its results. */
public enum ResultMode implements Describable {
	SIMPLE;
}

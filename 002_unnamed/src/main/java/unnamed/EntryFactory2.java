package unnamed;

/**
 * Creates the entries of a popup host from data.
 */
@FunctionalInterface
public interface EntryFactory2 {

	MessageEntry create(HoverPopupHost host, Object... data);
}

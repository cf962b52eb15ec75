package unnamed;

/**
 * Creates the entries of a popup host from data.
 */
@FunctionalInterface
public interface PopupEntryFactory {

	MessageEntry create(HoverPopupHost host, Object... data);
}

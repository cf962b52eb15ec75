package unnamed;

/** The kind of an entry of a message or progress list (implemented by the button kinds). */
public interface ItemType {
}

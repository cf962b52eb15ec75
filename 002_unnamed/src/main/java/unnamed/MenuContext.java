package unnamed;

/** What a context menu is opened on, passed to the contents that give its entries. */
public interface MenuContext {
}

package unnamed;

/**
 * An object whose properties the property editors and menus read and write.
 */
public interface Accessor {
}

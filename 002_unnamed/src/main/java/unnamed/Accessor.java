package unnamed;

/**
 * An object whose properties the property editors and menus read and write.
 */
public interface Accessor {

	/** The bus key under which a change of any property of an accessor is published. */
	Object CHANGE_KEY = new Object();
}

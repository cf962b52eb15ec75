package unnamed;

/**
 * A property of items: its name, kind and message, how it may be edited, and how its
 * value is read from a subject and written through an accessor.
 */
public interface Handler {

	String name();

	ColumnKind getType();

	LocalizedMessage getMessage();

	EditMode resolveAccess(Accessor accessor);

	boolean writeValue(Accessor accessor, Object value, boolean reverse);

	EditMode getAccess(Subject subject);

	Object getValue(Subject subject);

	/**
	 * Writes the value through the accessor.
	 */
	default boolean handle(Accessor accessor, Object value, boolean reverse) {
		return writeValue(accessor, value, reverse);
	}
}

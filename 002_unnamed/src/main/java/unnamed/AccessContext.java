package unnamed;

/**
 * The context a value is read or written in through a binding (null: the value as it stands). A pure type
 * of the binding calls: its users pass it along and call nothing on it.
 */
public interface AccessContext {
}

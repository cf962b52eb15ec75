package unnamed;

/**
 * The kind of a field's value: plain text, a file path, or a string compared in a query.
 */
public enum ValueType {
	TEXT,
	PATH,
	STRING
}

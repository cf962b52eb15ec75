package unnamed;

/** How the values of an archive's entries are read, as coded in its header. */
public enum ValueMode {
	IGNORE;

	/** The mode of a header code (its position); IGNORE for a code that names no mode. */
	public static ValueMode fromCode(int code) {
		return code >= 0 && code < values().length ? values()[code] : IGNORE;
	}
}

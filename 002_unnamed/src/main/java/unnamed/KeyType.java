package unnamed;

/** The licence system a licence key or file belongs to. */
public enum KeyType {
	UNDEFINED, LICENSE4J, CRYPTLEX;

	/** The type named in a licence file's text, UNDEFINED when it names none. */
	public static KeyType parse(String text) {
		if (text != null) {
			for (KeyType type : values()) {
				if (type.name().equalsIgnoreCase(text.trim())) {
					return type;
				}
			}
		}
		return UNDEFINED;
	}

	/** The type of a typed key: Cryptlex keys are groups of six characters joined by dashes, any other key is a License4j key. */
	public static KeyType detect(String key) {
		if (key == null || key.isBlank()) {
			return UNDEFINED;
		}
		return key.trim().matches("[A-Za-z0-9]{6}(-[A-Za-z0-9]{6})+") ? CRYPTLEX : LICENSE4J;
	}
}

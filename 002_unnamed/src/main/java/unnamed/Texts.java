package unnamed;

/** The translated texts, looked up by key (see {@link SwingMessages}), with values filled in. */
public final class Texts {

	private Texts() {
	}

	/** The text for the key, or the key itself when no translation has it. */
	public static String lookupOrDefault(String key) {
		return SwingMessages.lookupOrDefault(key);
	}

	/** The text for the key with the values put in its placeholders. */
	public static String getText(String key, Object... values) {
		return LocalizedMessage.format(key, values);
	}
}

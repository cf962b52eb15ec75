package unnamed;

/** Texts of the interface by key, as {@link SwingMessages}. */
public final class MessageLookup {
	private MessageLookup() {
	}

	/** The text for the key, or the key itself when no translation has it. */
	public static String lookupOrDefault(String key) {
		return SwingMessages.lookupOrDefault(key);
	}
}

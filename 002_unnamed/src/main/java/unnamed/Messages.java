package unnamed;

import preferences.Translation;

/** A translated text under a second name, with the lookups its callers use. */
public class Messages extends LocalizedMessage {

	public static final Messages EMPTY = new Messages();

	public Messages(String key, Object... params) {
		super(key, params);
	}

	private Messages() {
		super();
	}

	public static String translate(String key) {
		return Translation.getString(key);
	}
}

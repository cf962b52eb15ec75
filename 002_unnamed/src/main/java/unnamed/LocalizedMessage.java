package unnamed;

import util.RvTranslation;

/** A text looked up by key in the translations, with its parameters; {@link #EMPTY} stands for no text. */
public class LocalizedMessage extends RvTranslation implements MessagePlus {

	public static final LocalizedMessage EMPTY = new LocalizedMessage();

	public LocalizedMessage(String key, Object... params) {
		super(key, params);
	}

	protected LocalizedMessage() {
		super();
	}

	public static String format(String key, Object... params) {
		return getString(key, params);
	}

	public static String get(String key, Object... params) {
		return getString(key, params);
	}

	public static boolean hasKey(String key) {
		return hasString(key);
	}

	@Override
	public String toString() {
		return isEmpty() ? "" : super.toString();
	}
}

package unnamed;

import util.RvTranslation;

/** A text looked up by key in the translations, with its parameters; {@link #EMPTY} stands for no text. */
public class LocalizedMessage extends RvTranslation implements MessagePlus {

	public static final LocalizedMessage EMPTY = new LocalizedMessage();
	/** The text a control shows when it is given none: no text. */
	public static final LocalizedMessage DEFAULT = EMPTY;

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

	/** The tooltip of this text: its key followed by ".tooltip", with the same parameters. */
	public LocalizedMessage withTooltip() {
		RvTranslation tip = getTooltip();
		return new LocalizedMessage(tip.getKey(), tip.getParams());
	}

	/** The text whose key is this one's followed by the suffix, with the same parameters (see withTooltip). */
	public LocalizedMessage append(String keySuffix) {
		RvTranslation t = appendKey(keySuffix);
		return new LocalizedMessage(t.getKey(), t.getParams());
	}

	/** Whether the text is empty or white space only. */
	public boolean isBlank() {
		return toString().isBlank();
	}

	@Override
	public String toString() {
		return isEmpty() ? "" : super.toString();
	}
}

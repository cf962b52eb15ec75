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

	/** The tooltip of this text: its key followed by ".tooltip", with the same parameters. */
	public LocalizedMessage withTooltip() {
		RvTranslation tip = getTooltip();
		return new LocalizedMessage(tip.getKey(), tip.getParams());
	}

	@Override
	public String toString() {
		return isEmpty() ? "" : super.toString();
	}
}

package unnamed;

import java.util.Locale;

/** A reserved word of the rule script. */
public enum Keyword {
	UNDEFINED, ALIAS, IMPORT, VERSION;

	public String getWord() {
		return name().toLowerCase(Locale.ROOT);
	}

	/** The keyword written as the word, UNDEFINED when the word is none. */
	public static Keyword fromWord(String word) {
		for (Keyword k : values()) {
			if (k != UNDEFINED && k.getWord().equalsIgnoreCase(word)) {
				return k;
			}
		}
		return UNDEFINED;
	}
}

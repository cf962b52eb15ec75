package unnamed;

import java.util.Locale;

/** How a condition block of the rule script joins its branches. */
public enum LogicKind {
	UNDEFINED, AND, OR, ELSE;

	public String getWord() {
		return name().toLowerCase(Locale.ROOT);
	}

	/** The kind written as the word, UNDEFINED when the word is none. */
	public static LogicKind fromWord(String word) {
		for (LogicKind k : values()) {
			if (k != UNDEFINED && k.getWord().equalsIgnoreCase(word)) {
				return k;
			}
		}
		return UNDEFINED;
	}
}

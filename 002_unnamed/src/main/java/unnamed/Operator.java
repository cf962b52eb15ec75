package unnamed;

import java.util.Locale;

/** A comparison operator of the rule script. */
public enum Operator {
	UNDEFINED, EQUALS, IN, ENDSWITH, CONTAINS, NOT, VERSION;

	public String getWord() {
		return name().toLowerCase(Locale.ROOT);
	}

	/** The operator written as the word, UNDEFINED when the word is none. */
	public static Operator fromWord(String word) {
		for (Operator o : values()) {
			if (o != UNDEFINED && o.getWord().equalsIgnoreCase(word)) {
				return o;
			}
		}
		return UNDEFINED;
	}
}

package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import util.components.parsing.ElementCodeList;

/** A value of the rule script: a single text or a list of values. */
public abstract class MetaValue {

	/** The value as text. */
	public abstract String getText();

	public String getValue() {
		return getText();
	}

	/** The values this value holds: itself when single. */
	public List<MetaValue> getValues() {
		List<MetaValue> values = new ArrayList<>(1);
		values.add(this);
		return values;
	}

	public List<String> getStrings() {
		List<String> strings = new ArrayList<>();
		for (MetaValue v : getValues()) {
			strings.add(v.getText());
		}
		return strings;
	}

	public boolean isSingleValue() {
		return true;
	}

	public boolean isEmpty() {
		String text = getText();
		return text == null || text.isEmpty();
	}

	/** A list of values (a function call is none). */
	public boolean isList() {
		return false;
	}

	/** A single word or text. */
	public boolean isString() {
		return false;
	}

	/** The function call this value is, null if it is none. */
	public Function asFunction() {
		return null;
	}

	/** Holds a wildcard marker word (as the 001 rule parser takes them). */
	public boolean isPattern() {
		for (String s : getStrings()) {
			if (ElementCodeList.isWild(s)) {
				return true;
			}
		}
		return false;
	}

	/** Values of the same kind with the same text are equal. */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null || getClass() != other.getClass()) {
			return false;
		}
		return Objects.equals(getText(), ((MetaValue) other).getText());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(getText());
	}

	@Override
	public String toString() {
		return getText();
	}
}

package unnamed;

import java.util.ArrayList;
import java.util.List;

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

	@Override
	public String toString() {
		return getText();
	}
}

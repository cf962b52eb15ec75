package unnamed;

import java.util.ArrayList;
import java.util.List;

/** A list value of the rule script, its items written with a separator between them. */
public class ListValue extends MetaValue {

	private final List<MetaValue> items = new ArrayList<>();
	private char separator = ',';

	public ListValue() {
	}

	public ListValue(char separator, String[] values) {
		this(separator, List.of(values));
	}

	public ListValue(char separator, List<String> values) {
		this.separator = separator;
		for (String v : values) {
			this.items.add(new StringValue(v));
		}
	}

	/** The value as a list: itself when it is one, else a list holding it. */
	public static ListValue of(MetaValue value) {
		if (value instanceof ListValue) {
			return (ListValue) value;
		}
		ListValue list = new ListValue();
		if (value != null) {
			list.add(value);
		}
		return list;
	}

	public void add(MetaValue value) {
		this.items.add(value);
	}

	public MetaValue get(int index) {
		return this.items.get(index);
	}

	/** Puts the value in place of the item at the index; the item it replaces is returned. */
	public MetaValue set(int index, MetaValue value) {
		return this.items.set(index, value);
	}

	public MetaValue getLast() {
		return this.items.isEmpty() ? null : this.items.get(this.items.size() - 1);
	}

	public MetaValue remove(int index) {
		return this.items.remove(index);
	}

	public int size() {
		return this.items.size();
	}

	public char getSeparator() {
		return this.separator;
	}

	public void setSeparator(char separator) {
		this.separator = separator;
	}

	@Override
	public List<MetaValue> getValues() {
		return new ArrayList<>(this.items);
	}

	@Override
	public boolean isSingleValue() {
		return this.items.size() == 1;
	}

	@Override
	public boolean isEmpty() {
		return this.items.isEmpty();
	}

	@Override
	public String getText() {
		StringBuilder sb = new StringBuilder();
		for (MetaValue v : this.items) {
			if (sb.length() > 0) {
				sb.append(this.separator);
			}
			sb.append(v.getText());
		}
		return sb.toString();
	}

	@Override
	public boolean isList() {
		return true;
	}
}

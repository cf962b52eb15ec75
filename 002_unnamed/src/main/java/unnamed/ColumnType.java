package unnamed;

import java.util.function.Function;

/** The columns of a settings file table: the name of an entry and the text of its value. */
public enum ColumnType {
	col_name(SettingEntry::getName),
	col_value(SettingEntry::describeSize);

	/** The column's title: its name without the prefix. */
	public final String header = name().substring(name().indexOf('_') + 1);
	private final Function<SettingEntry, String> extractor;

	ColumnType(Function<SettingEntry, String> extractor) {
		this.extractor = extractor;
	}

	public static ColumnType byIndex(int index) {
		return values()[index];
	}

	/** The text the column shows for the entry. */
	public String extract(SettingEntry entry) {
		return entry == null ? null : extractor.apply(entry);
	}
}

package unnamed;

/**
 * An entry of a settings table: a name and a value, with the value it had when loaded so that
 * changes can be seen and undone. An entry listing other entries ({@link ItemList}) shows their
 * count as its value.
 */
public class SettingEntry {

	/** Whether an entry holds one value or lists other entries. */
	public enum EntryType {
		UNDEFINED,
		PROPERTY,
		PROPERTIES
	}

	private final EntryType type;
	private String name = "";
	private String value = "";
	private String original = "";

	protected SettingEntry(EntryType type) {
		this.type = type;
	}

	public SettingEntry(String name, String value) {
		this(EntryType.PROPERTY);
		this.name = name;
		this.value = value;
		this.original = value;
	}

	public EntryType getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The key of the entry: its name. */
	public String getKey() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/** The value when the entry was loaded. */
	public String getOriginal() {
		return original;
	}

	/** The text of the value column. */
	public String describeSize() {
		return value;
	}

	/** Sets the text of the value column. */
	public void setDescription(String text) {
		this.value = text;
	}

	/** Takes the current value as the loaded one, so that no change is left; a list does so for its entries too. */
	public void clearChanges() {
		this.original = this.value;
		if (this instanceof ItemList) {
			for (SettingEntry entry : (ItemList) this) {
				entry.clearChanges();
			}
		}
	}
}

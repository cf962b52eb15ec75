package unnamed;

/**
 * The key of a setting or property of an element, with the kind of its value.
 *
 * @param <T> the type of the value
 * (its typed views are those of {@link SettingLookup})
 */
public interface Setting<T> extends SettingLookup {

	/** Stands for every setting. */
	Setting<Object> ALL = Wildcard.ALL;
	/** Stands for every property of the element. */
	Setting<Object> ALL_PROPERTIES = Wildcard.ALL_PROPERTIES;
	/** Stands for no setting. */
	Setting<Object> NONE = Wildcard.NONE;

	/** The kind of the value, null for the wildcards. */
	ColumnKind getKind();

	/** The setting's name (the settings are enum constants). */
	String name();

	/** The key the setting is stored under: its name. */
	default String getKey() {
		return name();
	}

	/** The label shown for the setting: the message of its name. */
	default LocalizedMessage getLabel() {
		return new LocalizedMessage(name());
	}

	/** The setting's name, as shown in table headers. */
	default String getName() {
		return name();
	}

	/** The setting of the accessor with that name (case ignored), null when it offers none such. */
	static Setting resolve(String name, Accessor accessor) {
		if (name == null || accessor == null) {
			return null;
		}
		return accessor.getOptionKeys().filter(s -> name.equalsIgnoreCase(s.name())).findFirst().orElse(null);
	}

	/** The keys standing for a set of settings rather than one. */
	enum Wildcard implements Setting<Object> {
		ALL, ALL_PROPERTIES, NONE;

		@Override
		public ColumnKind getKind() {
			return null;
		}
	}
}

/*
 * A named property descriptor that carries a value type, default and minimum messages, visibility,
 * display mode and edit access. Its values live as attributes on a Logger2 accessor, keyed by the
 * property's label; any other accessor is logged and refused. The string setters parse enum names,
 * and on bad input they log, leave the field as it was and return false. Names compare without
 * regard to case in equals, hashCode, matches and the registry lookup through RuleSetManager. A
 * static table of texts supplies log messages and toString labels.
 */
package unnamed;

import rv3D.NotNull;
import rv3D.Nullable;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class Property implements Handler {
	@NotNull
	protected final String name;
	/**
	 * Until setType succeeds, every property is typed as STRING.
	 */
	@NotNull
	protected ColumnKind valueType = ColumnKind.STRING;
	@Nullable private PlainMessage defaultValue;
	@Nullable private PlainMessage minValue;
	@NotNull
	protected Visibility visibility = Visibility.HIDE;
	@NotNull
	protected Visibility displayMode = Visibility.HIDE;
	/**
	 * Edit access starts READ_ONLY, and resolveAccess can only narrow it further for a read-only
	 * Logger2.
	 */
	@NotNull
	protected EditMode access = EditMode.READ_ONLY;

	public String getLabel() {
		return name;
	}

	/** Whether the property has that name (case ignored). */
	public boolean matches(String label) {
		return name.equalsIgnoreCase(label);
	}

	@Override // Handler
	public String name() {
		return name;
	}

	@Override // Handler
	public ColumnKind getType() {
		return valueType;
	}

	public PlainMessage getDefaultValue() {
		return defaultValue;
	}

	@Override // Handler
	public LocalizedMessage getMessage() {
		return getDefaultValue();
	}

	public PlainMessage getMinValue() {
		return minValue;
	}

	public Visibility getVisibility() {
		return visibility;
	}

	public Visibility getDisplayMode() {
		return displayMode;
	}

	/**
	 * A Logger2 that reports read-only forces READ_ONLY. Any other accessor, null included, gets
	 * the stored access.
	 */
	@Override // Handler
	public EditMode resolveAccess(Accessor accessor) {
		if (accessor instanceof Logger2 && ((Logger2) accessor).isReadOnly()) {
			return EditMode.READ_ONLY;
		} else {
			return access;
		}
	}

	/**
	 * Returns the first registry item whose name matches label without regard to case, or null
	 * when none does.
	 */
	public static @Nullable Property find(String label) {
		return all().filter(p -> p.matches(label)).findFirst().orElse(null);
	}

	public static Stream<Property> all() {
		return RuleSetManager.getInstance().getItems();
	}

	/**
	 * Rejects a null name with NullPointerException, so getLabel, equals and hashCode never see
	 * null.
	 */
	public Property(@NotNull String name) {
		this.name = Objects.requireNonNull(name);
	}

	@Override // Object
	public boolean equals(Object any) {
		// Labels compare without regard to case, so properties named "Size" and "SIZE" are equal.
		if (any instanceof Property) {
			Property that = (Property) any;
			return getLabel().equalsIgnoreCase(that.getLabel());
		} else {
			return false;
		}
	}

	@Override // Object
	public int hashCode() {
		// Upper-cases the label before hashing, so labels that differ only in case hash alike,
		// matching equals.
		return getLabel().toUpperCase().hashCode();
	}

	/**
	 * Returns null after a warning for an accessor that is not a Logger2. Otherwise it returns the
	 * attribute stored under the label only when that attribute is a String and the static owners
	 * array is non-null; in every other case it returns "".
	 */
	public Object readValue(Accessor accessor) {
		Logger2 owner = null;
		if (accessor instanceof Logger2) {
			owner = ((Logger2) accessor);
		} else {
			Log.LOGGER.warn(STRINGS[14], accessor.getClass().getSimpleName(), getLabel());
			return null;
		}

		if (owner.getAttribute(getLabel()) instanceof String entry && getOwners() != null) {
			return entry;
		} else {
			return "";
		}
	}

	/**
	 * String values are stored as attributes under the label. Explorer values first set the
	 * label's flag and then store the mask, with reverse passed through. Any other value, null
	 * included, writes nothing but still returns true. Only a non-Logger2 accessor makes this
	 * return false.
	 */
	@Override // Handler
	public boolean writeValue(Accessor accessor, Object value, boolean reverse) {
		Logger2 owner = null;
		if (accessor instanceof Logger2) {
			owner = ((Logger2) accessor);
		} else {
			Log.LOGGER.error(STRINGS[7] + this.getLabel() + STRINGS[15] + accessor.getClass().getSimpleName());
			return false;
		}

		if (value instanceof String) {
			owner.setAttribute(getLabel(), value, reverse);
			return true;
		} else if (value instanceof Explorer) {
			Explorer mask = (Explorer) value;
			owner.setAttributeFlag(getLabel(), true);
			owner.setExplorerAttribute(getLabel(), mask, reverse);
			return true;
		} else {
			return true;
		}
	}

	public void setMinValue(String value) {
		minValue = new PlainMessage(value);
	}

	public void setDefaultValue(String value) {
		defaultValue = new PlainMessage(value);
	}

	/**
	 * Enum.valueOf needs the exact constant name, so case matters. A null input throws
	 * NullPointerException, which this catch does not take.
	 */
	public boolean setAccess(String input) {
		try {
			access = EditMode.valueOf(input);
		} catch (IllegalArgumentException e) {
			Log.LOGGER.error(input + STRINGS[2]);
			return false;
		}
		return true;
	}

	/**
	 * CollectionUtil.parseEnum signals an unknown name with null; valueType is kept in that case.
	 */
	public boolean setType(String input) {
		ColumnKind type = CollectionUtil.parseEnum(ColumnKind.class, input);
		if (type == null) {
			Log.LOGGER.error(input + STRINGS[6]);
			return false;
		}
		valueType = type;
		return true;
	}

	public boolean setVisibility(String input) {
		try {
			visibility = Visibility.valueOf(input);
		} catch (IllegalArgumentException e) {
			Log.LOGGER.error(input + STRINGS[10]);
			return false;
		}
		return true;
	}

	/**
	 * A null entry leaves visibility unchanged and returns false.
	 */
	public boolean applyVisibility(@Nullable Visibility entry) {
		if (entry == null) {
			return false;
		}
		visibility = entry;
		return true;
	}

	public boolean setDisplayMode(String input) {
		try {
			displayMode = Visibility.valueOf(input);
		} catch (IllegalArgumentException e) {
			Log.LOGGER.error(input + STRINGS[0]);
			return false;
		}
		return true;
	}

	public static String getDefaultString(Logger2 entity) {
		return getString(entity, STRINGS[12]);
	}

	/**
	 * Returns null when the attribute is missing or is not a String.
	 */
	public static String getString(Logger2 entity, String label) {
		return entity.getAttribute(label) instanceof String value ? value : null;
	}

	/**
	 * Returns "" when the accessor formats this property as empty; otherwise it returns the
	 * message, a table separator and the value.
	 */
	public String describe(Accessor accessor) {
		StringBuilder builder = new StringBuilder();
		String value = accessor.formatValue(this);
		if (!value.isEmpty()) {
			builder.append(getMessage()).append(STRINGS[8]).append(value);
		}
		return builder.toString();
	}

	@Override // Object
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(STRINGS[1] + getLabel());
		builder.append(STRINGS[3] + getType());
		builder.append(STRINGS[13] + getDefaultValue());
		builder.append(STRINGS[16] + getMinValue());
		builder.append(STRINGS[17] + getVisibility().name());
		builder.append(STRINGS[5] + getDisplayMode().name());
		// resolveAccess(null) falls to the stored access, because null is not a Logger2.
		builder.append(STRINGS[4] + resolveAccess(null).name());
		return builder.toString();
	}

	/**
	 * Non-Logger2 entities never match. For a Logger2, the matcher is given the default string,
	 * which may be null.
	 */
	public static boolean matches(Entity entity, TextMatcher matcher) {
		return entity instanceof Logger2 owner && matcher.test(Property.getDefaultString(owner));
	}

	/**
	 * An empty list, by CollectionUtil.isEmpty, accepts every entity; otherwise one matching
	 * matcher is enough.
	 */
	public static boolean matchesAny(Entity entity, List<TextMatcher> matchers) {
		if (CollectionUtil.isEmpty(matchers)) {
			return true;
		}
		for (TextMatcher matcher : matchers) {
			if (matches(entity, matcher)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The subject must be an Accessor, or this cast throws ClassCastException; getValue below
	 * casts the same way.
	 */
	@Override // Handler
	public EditMode getAccess(Subject subject) {
		return resolveAccess((Accessor) subject);
	}

	@Override // Handler
	public Object getValue(Subject subject) {
		return readValue((Accessor) subject);
	}

	public static final String CATEGORY, DESCRIPTION;

	/**
	 * Replaces the single static owners array shared by every property; readValue checks only that
	 * it is non-null.
	 */
	public static void setOwners(Logger2[] owners) {
		Property.owners = owners;
	}
	public static Logger2[] getOwners() {
		return owners;
	}
	private static Logger2 owners[];

	private static final String STRINGS[];

	static {
		// Decode the string table, stored in two blocks with different keys
		String l0[] = new String[18];
		int l2 = 0;
		String pS = "";
		int l6 = pS.length();
		// Runs before decoding, so getOwners is non-null once class setup ends, as readValue
		// requires in order to return stored strings.
		setOwners(new Logger2[2]);
		int l10 = 31, key = 31, pp = -1;
		while (true) {
			pp++;
			char c0[] = pS.substring(pp, pp + l10).toCharArray();
			int l7 = 0;
			do {
				c0[l7] = (char) (c0[l7] ^ (key ^ (switch (l7 % 7) {
					case 0 -> 29;
					case 1 -> 69;
					case 2 -> 44;
					case 3 -> 101;
					case 4 -> 8;
					case 5 -> 49;
					default -> 7;
				})));
				l7++;
			} while (l7 < c0.length);
			l0[l2++] = new String(c0).intern();
			// When the first block runs out, the loop restarts on a second block with its own key
			// and a first chunk length of 9; l2 keeps counting, so the second block's texts follow
			// the first block's.
			if ((pp += l10) < l6) {
				l10 = pS.charAt(pp);
			} else if (key == 31) {
				// Continue with the second block
				pS = "";
				l6 = pS.length();
				l10 = 9;
				key = 126;
				pp = -1;
			} else {
				break;
			}
		}
		STRINGS = l0;
		// CATEGORY and DESCRIPTION are taken from table slots 9 and 11.
		CATEGORY = l0[9];
		DESCRIPTION = l0[11];
	}
}

package unnamed;

/**
 * Level of detail: of the rendering quality (NONE to FULL) and of the site display
 * (DEFAULT and the local areas shown).
 */
public enum DetailLevel {
	NONE(0),
	VERY_LOW(0),
	LOW(1),
	MEDIUM(2),
	FULL(0),
	DEFAULT(0),
	DISPLAY_ATTACHED_SITE_LOCAL_AREAS(3),
	DISPLAY_NEAREST_SITE_LOCAL_AREAS(4);

	private final int index;

	DetailLevel(int index) {
		this.index = index;
	}

	/**
	 * Position of the level among the display choices, 0 when it has none.
	 */
	public int getIndex() {
		return index;
	}

	public boolean exceeds(DetailLevel other) {
		return other != null && ordinal() > other.ordinal();
	}

	public boolean isAtLeast(DetailLevel other) {
		return other == null || ordinal() >= other.ordinal();
	}

	public boolean isAll() {
		return this == FULL;
	}

	public boolean isFirst() {
		return this == MEDIUM;
	}

	public boolean isSecond() {
		return this == LOW;
	}

	public boolean isThird() {
		return this == NONE;
	}

	/** The first level at that position among the display choices (NONE for 0); null when none is. */
	public static DetailLevel fromIndex(int index) {
		for (DetailLevel level : values()) {
			if (level.index == index) {
				return level;
			}
		}
		return null;
	}
}

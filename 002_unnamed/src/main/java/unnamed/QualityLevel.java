package unnamed;

/** Quality of an optional rendering effect, from off to high. */
public enum QualityLevel {
	NONE, VERY_LOW, MEDIUM, HIGH;

	/** The levels offered in the settings, in the order of their index. */
	private static final QualityLevel[] CHOICES = { NONE, MEDIUM, HIGH };

	public static QualityLevel fromIndex(int index) {
		return CHOICES[Math.max(0, Math.min(index, CHOICES.length - 1))];
	}

	public String label() { return name(); }

	public boolean exceeds(QualityLevel other) { return other != null && ordinal() > other.ordinal(); }

	public boolean matches(QualityLevel other) { return this == other; }
}

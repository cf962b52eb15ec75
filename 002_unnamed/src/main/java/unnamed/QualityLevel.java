package unnamed;

/** Quality of an optional rendering effect, from off to high. */
public enum QualityLevel {
	NONE(RenderStyle2.UNKNOWN, RenderStyle2.UNKNOWN), VERY_LOW(RenderStyle2.UNKNOWN, RenderStyle2.UNKNOWN),
	MEDIUM(RenderStyle2.Z2, RenderStyle2.Z), HIGH(RenderStyle2.Z, RenderStyle2.ORIG);

	/** The levels offered in the settings, in the order of their index. */
	private static final QualityLevel[] CHOICES = { NONE, MEDIUM, HIGH };

	/** Image size of the rendering buffers (primary) and of the picking buffers (secondary), as in 001 QualityDB. */
	private final RenderStyle2 primaryStyle, secondaryStyle;

	QualityLevel(RenderStyle2 primaryStyle, RenderStyle2 secondaryStyle) {
		this.primaryStyle = primaryStyle;
		this.secondaryStyle = secondaryStyle;
	}

	public static QualityLevel fromIndex(int index) {
		return CHOICES[Math.max(0, Math.min(index, CHOICES.length - 1))];
	}

	public String label() { return name(); }

	public boolean exceeds(QualityLevel other) { return other != null && ordinal() > other.ordinal(); }

	public boolean matches(QualityLevel other) { return this == other; }

	public RenderStyle2 getPrimaryStyle() { return primaryStyle; }

	public RenderStyle2 getSecondaryStyle() { return secondaryStyle; }
}

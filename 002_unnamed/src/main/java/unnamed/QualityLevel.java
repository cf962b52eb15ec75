package unnamed;

/** Quality of an optional rendering effect, from off to high. */
public enum QualityLevel {
	NONE(PanoramaSize.UNKNOWN, PanoramaSize.UNKNOWN), VERY_LOW(PanoramaSize.UNKNOWN, PanoramaSize.UNKNOWN),
	MEDIUM(PanoramaSize.Z2, PanoramaSize.Z), HIGH(PanoramaSize.Z, PanoramaSize.ORIG);

	/** The levels offered in the settings, in the order of their index. */
	private static final QualityLevel[] CHOICES = { NONE, MEDIUM, HIGH };

	/** Image size of the rendering buffers (primary) and of the picking buffers (secondary), as in 001 QualityDB. */
	private final PanoramaSize primaryStyle, secondaryStyle;

	QualityLevel(PanoramaSize primaryStyle, PanoramaSize secondaryStyle) {
		this.primaryStyle = primaryStyle;
		this.secondaryStyle = secondaryStyle;
	}

	public static QualityLevel fromIndex(int index) {
		return CHOICES[Math.max(0, Math.min(index, CHOICES.length - 1))];
	}

	public String label() { return name(); }

	public boolean exceeds(QualityLevel other) { return other != null && ordinal() > other.ordinal(); }

	public boolean matches(QualityLevel other) { return this == other; }

	public PanoramaSize getPrimaryStyle() { return primaryStyle; }

	public PanoramaSize getSecondaryStyle() { return secondaryStyle; }
}

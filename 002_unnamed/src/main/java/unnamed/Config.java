package unnamed;

/**
 * The drawing tools of the capture editor, and which settings each one uses.
 */
public enum Config {
	NOTHING, ARROWS, RECTANGLES, CIRCLES, TEXTS;

	public boolean showsThickness() {
		return this == ARROWS || this == RECTANGLES || this == CIRCLES;
	}

	public boolean showsFontSize() {
		return this == TEXTS;
	}

	public boolean showsPrimaryColor() {
		return this != NOTHING;
	}

	/** Fill of closed shapes, background of texts. */
	public boolean showsSecondaryColor() {
		return this == RECTANGLES || this == CIRCLES || this == TEXTS;
	}

	public boolean showsMenu() {
		return this == NOTHING;
	}
}

package unnamed;

/**
 * Vertical place of a navigation bar in its view.
 */
public enum Alignment {
	TOP, CENTER
}

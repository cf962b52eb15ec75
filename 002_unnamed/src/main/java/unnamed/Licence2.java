package unnamed;

/**
 * What the licence allows in the 4D planning window: the base views, the extended (pro) views, and the
 * static (touch) mode that hides the file commands. Read from the licence's features, never forced.
 */
public final class Licence2 {

	private Licence2() {
	}

	/** The simple or the extended 4D licence. */
	public static boolean isBaseEnabled() {
		return Feature2.anyEnabled(Feature2.MY4D_SIMPLE, Feature2.MY4D_EXTENDED);
	}

	/** The extended 4D licence. */
	public static boolean isProFeatureEnabled() {
		return Feature2.MY4D_EXTENDED.isEnabled();
	}

	/** The static 4D licence: a display without the file commands. */
	public static boolean isTouchEnabled() {
		return Feature2.MY4D_STATIC.isEnabled();
	}
}

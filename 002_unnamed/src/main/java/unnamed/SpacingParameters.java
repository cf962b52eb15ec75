package unnamed;

/** Settings of the search for spacing lines in a page (see PageLayout2.generateFromImage). */
public final class SpacingParameters {

	/** Half the shortest run (in metres) of occupied cells a spacing line is taken from. */
	public static double halfWidth = 0.25;

	private SpacingParameters() {
	}
}

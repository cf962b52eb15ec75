package unnamed;

import java.awt.Color;

/** The colours of the compliance states of a model: compliant, not compliant and unknown. */
public final class Composites {

	public static final Color greenColor = Color.GREEN;
	public static final Color redColor = Color.RED;
	public static final Color whiteColor = Color.WHITE;

	private Composites() {
	}
}

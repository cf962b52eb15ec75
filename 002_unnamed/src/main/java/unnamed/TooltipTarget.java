package unnamed;

/** Something under the mouse that a view can describe in its tooltip. */
public interface TooltipTarget {

	/** The tooltip text for this target. */
	String describe();
}

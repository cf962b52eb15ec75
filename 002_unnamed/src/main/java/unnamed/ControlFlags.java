package unnamed;

/**
 * Loop switches of the callers (as {@link RuntimeFlags} are): the current switches are set once and
 * never null, so that the callers take their plain path.
 */
public final class ControlFlags {

	private static final ControlFlag[] CURRENT = new ControlFlag[0];

	private ControlFlags() {
	}

	public static ControlFlag[] current() {
		return CURRENT;
	}
}

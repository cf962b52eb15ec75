package unnamed;

/**
 * Loop switches of the callers (as {@link Cache#flags()} and {@link FileUtil#getFlags()} are): the
 * current switches are set once and never empty; the others are not set.
 */
public final class RuntimeFlags {

	private static final int[] CURRENT = new int[2];

	private RuntimeFlags() {
	}

	public static int[] current() {
		return CURRENT;
	}

	public static int[] flags() {
		return null;
	}

	public static boolean isEnabled() {
		return false;
	}
}

package unnamed;

/** The cache of looked-up values in use: the one made last is the current one (none before one is made). */
public class LookupCache {

	private static LookupCache current;

	public LookupCache() {
		current = this;
	}

	public static LookupCache current() {
		return current;
	}
}

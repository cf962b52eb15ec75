package unnamed;

/** What a builder of geometry carries along (a cache of a project …). */
public interface ItemPayload {

	/** The raw value of a point as a number (its amplitude, intensity …): 0 if it has none. */
	static double readValue(Object raw) {
		return raw instanceof Number ? ((Number) raw).doubleValue() : 0d;
	}
}

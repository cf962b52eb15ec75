/*
 * Null-safe map helpers: a null map counts as empty.
 */
package unnamed;

import java.util.Map;

/** Map helpers. */
public final class MapUtil {

	private MapUtil() {
	}

	public static boolean isEmpty(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}
}

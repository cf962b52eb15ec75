package unnamed;

import java.awt.Font;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds the fonts of the system by family name, remembering those found.
 */
final class FontLookup {
	private static final Map<String, Font> FOUND = new ConcurrentHashMap<>();

	private FontLookup() {
	}

	/** The font of that family, or null when the system has none (Java then falls back to another family). */
	static Font find(String family) {
		if (family == null) {
			return null;
		}
		Font font = FOUND.get(family);
		if (font == null) {
			Font candidate = new Font(family, Font.PLAIN, 12);
			if (!family.equalsIgnoreCase(candidate.getFamily())) {
				return null;
			}
			FOUND.put(family, candidate);
			font = candidate;
		}
		return font;
	}
}

/*
 * Holds one shared TextureProperty, created while the class is initialized: the cache entry for
 * the default image, with the default filter applied, is loaded once. An IOException or
 * OutOfMemoryError during loading is only logged, so instance is still assigned even if the load
 * did not complete.
 */
package app.image;

import java.io.IOException;

import unnamed.Log;

class InstanceHolder {

	static final TextureProperty instance;

	private static final String errorMessage;

	private InstanceHolder() {}

	private static TextureProperty createInstance(AbstractImage value) {
		TextureProperty ci = (TextureProperty) Config.cache.lookup(value).withFilter(
				Filter.defaultFilter());

		try {
			ci.load();
		} catch (OutOfMemoryError | IOException ex) {
			Log.Logger2.error(errorMessage);
		}

		return ci;
	}

	static {
		// Decode the encrypted error message
		char[] chars = ""
				.toCharArray();
		int j = 0;
		do {
			int mask;
			switch (j % 7) {
				case 0:
					mask = 107;
					break;
				case 1:
					mask = 47;
					break;
				case 2:
					mask = 14;
					break;
				case 3:
					mask = 63;
					break;
				case 4:
					mask = 31;
					break;
				case 5:
					mask = 16;
					break;
				default:
					mask = 32;
					break;
			}
			chars[j] = (char) (chars[j] ^ (78 ^ mask));
			j++;
		} while (j < chars.length);
		errorMessage = new String(chars).intern();
		// errorMessage has to be assigned before this call because the catch block in
		// createInstance logs it.
		instance = createInstance(AbstractImage.defaultImage());
	}

}

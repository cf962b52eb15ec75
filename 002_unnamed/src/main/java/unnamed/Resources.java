package unnamed;

import java.net.URL;

/** Resource look-up by name, as {@link ResourceLoader#toUrl(String)} does it: a file on disk first, else a class-path resource. */
public final class Resources {

	private Resources() {
	}

	public static URL toUrl(String resource) {
		return ResourceLoader.toUrl(resource);
	}

	public static URL getResourceUrl(String resource) {
		return ResourceLoader.toUrl(resource);
	}
}

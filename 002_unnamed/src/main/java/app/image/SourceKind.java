package app.image;

import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Places files are read from, keyed by their path (as 001 resource.StreamResource.Source). */
public enum SourceKind implements Opener<Path> {
	/** Files relative to the current directory. */
	GENERIC {
		@Override public Resource resolve(Config config, Path key) {
			return config.share(new FileResource(Paths.get("").toAbsolutePath().resolve(key), this, key, config));
		}
	},
	/** Files packaged with the application, else relative to the current directory. */
	APP_PACKAGE {
		@Override public Resource resolve(Config config, Path key) {
			URL url = SourceKind.class.getResource("/" + key.toString().replace('\\', '/'));
			if (url == null)
				return GENERIC.resolve(config, key);
			return config.share(new UrlResource(url, key, config));
		}
	}
}

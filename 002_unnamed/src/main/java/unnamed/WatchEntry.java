package unnamed;

import annotations.NonNull;

import java.nio.file.Path;
import java.nio.file.WatchKey;
import java.util.Objects;

/**
 * Links a WatchKey to its directory; neither may be null.
 */
public record WatchEntry(@NonNull WatchKey key, @NonNull Path dir) {
    public WatchEntry {
        Objects.requireNonNull(key);
        Objects.requireNonNull(dir);
    }

    @NonNull
    public WatchKey key() {
        return key;
    }

    @NonNull
    public Path dir() {
        return dir;
    }
}

package unnamed;

import rv3D.NotNull;

import java.nio.file.Path;
import java.nio.file.WatchKey;
import java.util.Objects;

/**
 * Pairs a WatchKey with the directory it watches, so events from that key can be resolved against
 * that path.
 */
public record WatchEntry(@NotNull WatchKey key, @NotNull Path dir) {
    public WatchEntry {
        Objects.requireNonNull(key);
        Objects.requireNonNull(dir);
    }

    @NotNull
    public WatchKey key() {
        return key;
    }

    @NotNull
    public Path dir() {
        return dir;
    }
}

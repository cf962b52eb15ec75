package unnamed;

import java.nio.file.Path;

/**
 * Holds a root path, a target path and a recursive flag as one immutable value.
 */
public record WatchSpec(Path root, Path target, boolean recursive) {
}

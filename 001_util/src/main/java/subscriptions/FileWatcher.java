/*
 * Pairs a folder's watch key with one file in that folder, rejecting null for either part.
 */
package subscriptions;

import java.nio.file.Path;
import java.nio.file.WatchKey;
import java.util.Objects;

import rv3D.NotNull;

public record FileWatcher(@NotNull WatchKey folderWatcher, @NotNull Path file)
{
    public FileWatcher
    {
        Objects.requireNonNull(folderWatcher);
        Objects.requireNonNull(file);
    }
}

/*
 * Pairs a name with an entry value and rejects null for either.
 */
package unnamed;

import rv3D.NotNull;

import java.util.Objects;

record NamedEntry(@NotNull String name, @NotNull EntryValue value) {
    NamedEntry {
        Objects.requireNonNull(value);
        Objects.requireNonNull(name);
    }
}

package unnamed;

import annotations.NonNull;

import java.util.Objects;

record NamedEntry(@NonNull String name, @NonNull EntryValue value) {
    NamedEntry {
        Objects.requireNonNull(value);
        Objects.requireNonNull(name);
    }
}

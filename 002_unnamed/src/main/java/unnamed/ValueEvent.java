package unnamed;

import annotations.NonNull;

public class ValueEvent {

    private Anchor anchor;

    public Anchor getAnchor() {
        return anchor;
    }

    public ValueEvent(@NonNull TransformController source, @NonNull Anchor anchor) {
        this.anchor = anchor;
    }

}

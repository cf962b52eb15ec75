/*
 * Carries only an Anchor; the TransformController argument is accepted but not kept.
 */
package unnamed;

import rv3D.NotNull;

public class ValueEvent {

    private Anchor anchor;

    public Anchor getAnchor() {
        return anchor;
    }

    public ValueEvent(@NotNull TransformController source, @NotNull Anchor anchor) {
        this.anchor = anchor;
    }

}

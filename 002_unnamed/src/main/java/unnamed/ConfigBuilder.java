/*
 * A fluent builder that holds display flags and placement values, and each setter returns the same
 * instance so calls can be chained. Its fields have package access and start from the defaults
 * shown, with enabled and focusable true and every other flag false.
 */
package unnamed;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

public class ConfigBuilder {
    boolean sticky = false;
    boolean visible = false;
    boolean closable = false;
    boolean floating = false;
    boolean enabled = true;
    boolean focusable = true;
    boolean transparent = false;

    boolean compact = false;

    Vector3d anchor = null;
    Point3d location = null;
    Point3d size = null;
    Project2 target = null;
    Project2 source = null;
    Project2 handler = null;

    public ConfigBuilder setSticky(boolean sticky) {
        this.sticky = sticky;
        return this;
    }

    public ConfigBuilder setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public ConfigBuilder setClosable(boolean closable) {
        this.closable = closable;
        // Making the item closable also makes it visible; setting closable to false leaves visible
        // unchanged, and a later setVisible(false) still overrides it.
        if (this.closable) this.visible = true;
        return this;
    }

    public ConfigBuilder setFloating(boolean floating) {
        this.floating = floating;
        return this;
    }

    public ConfigBuilder setEnabled(boolean state) {
        this.enabled = state;
        return this;
    }

    public ConfigBuilder setFocusable(boolean focusable) {
        this.focusable = focusable;
        return this;
    }

    public ConfigBuilder setTransparent(boolean transparent) {
        this.transparent = transparent;
        return this;
    }

    public ConfigBuilder setCompact(boolean compact) {
        this.compact = compact;
        return this;
    }

    /**
     * Sets all six placement values in one call, so passing null clears any value set before.
     */
    public ConfigBuilder configure(Vector3d anchor, Point3d location, Point3d size, Project2 target, Project2 source, Project2 handler) {
        this.anchor = anchor;
        this.location = location;
        this.size = size;
        this.source = source;
        this.target = target;
        this.handler = handler;

        return this;
    }
}

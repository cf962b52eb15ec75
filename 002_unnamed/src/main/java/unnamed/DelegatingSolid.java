/*
 * Wraps a solid so that its adjustable, primary, locked, hidden and frozen flags and its context
 * menu items all come from another project item, read on each call and never cached. parent holds
 * the owning CircleShape and is package-visible, while the delegate stays private.
 */
package unnamed;

import java.util.Collection;

class DelegatingSolid extends BaseSolid {

    final CircleShape parent;
    private final ProjectItem delegate;

    DelegatingSolid(CircleShape parent, ApplicationState settings, Project2 project, ProjectItem delegate) {
        // the super constructors call none of the delegating methods, so the fields may be set after them
        super(settings, project);
        this.parent = parent;
        this.delegate = delegate;
    }

    @Override
    public boolean isAdjustable() {
        return delegate.isAdjustable();
    }

    @Override
    public boolean isPrimary() {
        return delegate.isPrimary();
    }

    @Override
    public boolean isLocked() {
        return delegate.isLocked();
    }
    
    @Override
    public boolean isHidden() {
        return delegate.isHidden();
    }
    
    @Override
    public boolean isFrozen() {
        return delegate.isFrozen();
    }

    @Override
    public Collection<MenuItem> getItems(PointerContext context) {
        return delegate.getItems(context);
    }
}

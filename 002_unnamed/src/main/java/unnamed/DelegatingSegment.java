package unnamed;

class DelegatingSegment extends LineSegment {

    final CircleShape parent;
    private final ProjectItem delegate;

    DelegatingSegment(CircleShape parent, ApplicationState settings, Project2 project, ProjectItem delegate) {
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
}

package unnamed;

class DelegatingSolid extends BoxShape {

    final CircleShape parent;
    private final Item3 delegate;

    DelegatingSolid(CircleShape parent, Settings3 settings, Project2 project, Item3 delegate) {
        // the fields are set before the super constructor runs
        this.parent = parent;
        this.delegate = delegate;
        super(settings, project);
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

package unnamed;

class ContextProperty extends Property {
	final Link owner;

	ContextProperty(Link owner, String name) {
		super(name);
		this.owner = owner;
	}

	@Override // Object
	public String toString() {
		return getLabel();
	}
}

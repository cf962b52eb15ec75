package unnamed;

/** A property of the context, named in a link, standing as the link's source setting. */
class ContextProperty implements Setting<Object> {
	final Link owner;
	final Property property;

	ContextProperty(Link owner, String name) {
		this.property = new Property(name);
		this.owner = owner;
	}

	@Override
	public ColumnKind getKind() {
		return property.getType();
	}

	@Override
	public String name() {
		return property.name();
	}

	@Override // Object
	public String toString() {
		return property.getLabel();
	}
}

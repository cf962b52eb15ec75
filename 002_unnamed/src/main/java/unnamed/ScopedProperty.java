package unnamed;

/**
 * A Property that holds the Constants it was made for and prints as its label.
 */
class ScopedProperty extends Property {
	final Constants owner;

	ScopedProperty(Constants owner, String name) {
		super(name);
		this.owner = owner;
	}

	@Override // Object
	public String toString() {
		return getLabel();
	}
}

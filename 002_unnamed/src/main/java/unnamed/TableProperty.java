package unnamed;

/**
 * A Property that holds its Grid and prints as its label.
 */
class TableProperty extends Property {
	final Grid owner;

	TableProperty(Grid owner, String name) {
		super(name);
		this.owner = owner;
	}

	@Override // Object
	public String toString() {
		return getLabel();
	}
}

/*
 * A Property that holds the Grid it was made for and prints as its label.
 */
package unnamed;

class GridProperty extends Property {
	final Grid owner;

	GridProperty(Grid owner, String name) {
		super(name);
		this.owner = owner;
	}

	@Override // Object
	public String toString() {
		return getLabel();
	}
}

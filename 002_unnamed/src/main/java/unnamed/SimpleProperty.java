package unnamed;

/**
 * A Property with no owner that prints as its label.
 */
class SimpleProperty extends Property {
	SimpleProperty(String name) {
		super(name);
	}

	@Override // Object
	public String toString() {
		return getLabel();
	}
}

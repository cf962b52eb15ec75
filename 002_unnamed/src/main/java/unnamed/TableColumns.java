package unnamed;

/** A column of the pair table ({@link PairModel}), in table order: the item, its option, then the option's state, origin and the item's comment. */
public enum TableColumns {
	itemNameColumn, nameColumn, activeColumn, inDataSysColumn, commentColumn;

	public int getIndex() {
		return ordinal();
	}
}

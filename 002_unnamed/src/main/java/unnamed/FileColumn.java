package unnamed;

/** The columns of a file table (see {@link FileTablePanel}), in their order: each reads one value of a row. */
public enum FileColumn {
	NAME, FILETYPE, KIND, COUNT, PAGE, STATUS;

	/** The position of the column in the table. */
	public int getIndex() {
		return ordinal();
	}

	/** The value of this column for the row. */
	public Object valueOf(FileTableRow row) {
		switch (this) {
			case NAME:
				return row.getName();
			case FILETYPE:
				return row.getScanFormat();
			case KIND:
				return row.getKind();
			case COUNT:
				return row.getCount();
			case PAGE:
				return row.getPageNumber();
			default:
				return row.getMessage();
		}
	}
}

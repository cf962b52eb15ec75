package unnamed;

/**
 * The columns of the {@link SourceTable} model, in model order: a column's index is its ordinal, so reordering the
 * constants moves the columns.
 */
public enum SourceTableColumn {
	idColumn, selectionColumn, chargeColumn, stateColumn, fileNameColumn, nameColumn, originColumn, dateColumn,
	projectNameColumn, projectIdColumn, originUserColumn, importedIdColumn, filteredColumn, ignoredColumn;

	public int getColumnIndex() {
		return ordinal();
	}
}

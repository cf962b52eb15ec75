package unnamed;

/**
 * Read-only settings of a selection: how many items the action affects, and how many are selected.
 */
public enum ActionKind implements Setting<Integer> {
	COUNTIMPACTED, COUNTSELECTED;

	@Override
	public ColumnKind getKind() {
		return ColumnKind.INTEGER;
	}
}

package unnamed;

/**
 * Settings of a selection: how many items the action affects, and how many are selected (read-only), and the
 * deletion of the selected items (an action).
 */
public enum ActionKind implements Setting<Integer> {
	COUNTIMPACTED, COUNTSELECTED,
	DELETE {
		@Override
		public ColumnKind getKind() {
			return ColumnKind.BUTTON;
		}
	};

	@Override
	public ColumnKind getKind() {
		return ColumnKind.INTEGER;
	}
}

package unnamed;

/**
 * Settings of a node of a tree: its path by names or by types (readable by scripts), and the
 * actions and toggles shown in its menus; as {@code RvDENode.NodeProperty}.
 */
public enum ItemAction implements Setting<Object> {
	PATH_NAME(ColumnKind.STRING),
	PATH_TYPE(ColumnKind.STRING),
	PARENT(ColumnKind.NONE),
	LOCALIZE(ColumnKind.BUTTON),
	SHOWNAME(ColumnKind.BOOLEAN),
	FOLLOW_LINK(ColumnKind.BUTTON),
	REMOVE(ColumnKind.BUTTON);

	private final ColumnKind kind;

	ItemAction(ColumnKind kind) {
		this.kind = kind;
	}

	@Override
	public ColumnKind getKind() {
		return kind;
	}
}

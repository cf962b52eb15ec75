package unnamed;

/**
 * Kind of value a property column holds; the same kinds as properties.TypeField.
 */
public enum ColumnKind {
	LENGTH, SURFACE, VOLUME, ANGLE, TIME, INTEGER, SCALE, PERCENTAGE, PERCENTAGE_SIMPLE, PIPE_DIAM, LENGTH_SMALL,
	ENUMERATION, POSITION, POSITION3, DISPLACEMENT3, DIRECTION3, ANGLE3, POSITION3_INVARIANT, DISPLACEMENT3_INVARIANT,
	DIRECTION3_INVARIANT, ANGLE3_INVARIANT, DISPLACEMENT3_LITERAL, TUPLE3_LITERAL, DISPLACEMENT2_LITERAL, TUPLE2_LITERAL,
	TUPLE2_INT, QUATERNION, VERTEX_LIST, PROVIDER_LIST, CAMPAIGN_LIST, GENERIC_LIST, SCALAR_LIST, MATRIX3, MATRIX4, COLOR,
	STRING, STRING_MULTILINE, STRING_LOG, HYPERPATH, PATH, FOLDER_PATH, BOOLEAN, BUTTON, MOUSE_BUTTON, EMPTY, NONE, UNKNOWN;

	/** The menu entries editing the settings on the accessor, one per setting, labelled with its name. */
	public static MenuNode[] toNodes(Setting[] settings, Accessor accessor) {
		MenuNode[] nodes = new MenuNode[settings.length];
		for (int i = 0; i < settings.length; i++) {
			nodes[i] = new BooleanOption(new PlainMessage(settings[i].getName()), settings[i], accessor);
		}
		return nodes;
	}

	/** The entry of a link setting on the accessor: a link button running {@code open} (as properties.TypeField.createHyperPathDescriptor). */
	public static BooleanOption create(LocalizedMessage label, Setting setting, ItemAction action, Accessor accessor, java.awt.event.ActionListener open) {
		ButtonFactory buttons = new ButtonFactory(LocalizedMessage.EMPTY, LocalizedMessage.EMPTY, null, "link", 16,
				EditMode.ENABLED, false, javax.swing.JButton.class, null, null, open);
		return new ChoiceItem(label, setting, accessor, buttons, SwingStyles.createDefaultSpec());
	}

	/** The menu entry editing the setting on the accessor, labelled with its name. */
	public static MenuNode toMenuNode(Setting setting, Accessor accessor) {
		return new BooleanOption(new PlainMessage(setting.getName()), setting, accessor);
	}
}

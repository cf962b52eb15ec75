package unnamed;

/** Defaults of the position tool rows of the forms (see FormPanels.createToolPanelRow). */
public final class ToolDefaults {

	/** Legend of the position tool panels of the forms; none unless set, since each row carries its own label. */
	public static LocalizedMessage title;

	private ToolDefaults() {
	}
}

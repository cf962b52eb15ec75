package unnamed;

/** Actions a view panel asks of its window (its workspace), before and after they happen. */
public enum WindowAction {
	AFTER_CHANGE_LOCATOR_IN_CURRENT_WINDOW,
	BEFORE_CLOSE_POV_WINDOW,
	BEFORE_SET_POV_PANEL,
	CLOSE_POV_WINDOW,
	SET_POV_PANEL,
	SWITCH_LOCATOR_SCANUHDMODE
}

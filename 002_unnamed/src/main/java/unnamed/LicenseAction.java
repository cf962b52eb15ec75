package unnamed;

/** What the licence button does; its action command is the name of the action. */
public enum LicenseAction {
	NONE, ACTIVATE_LICENSE, DEACTIVATE_LICENSE;

	public static LicenseAction fromCommand(String command) {
		for (LicenseAction a : values()) {
			if (a.name().equals(command)) {
				return a;
			}
		}
		return NONE;
	}
}

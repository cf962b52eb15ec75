package unnamed;

/** The run mode flags of the application, as kept by {@link SettingsDialog3}. */
public final class ModeFlags {
	private ModeFlags() {
	}

	public static int getMode() {
		return SettingsDialog3.getMode();
	}

	public static int getSystemFlag() {
		return SettingsDialog3.getSystemFlag();
	}
}

package unnamed;

public enum PathNames {
	MANIFEST;

	/** Name of the user's settings file in the configuration folder. */
	public static final String defaultName = admin.Definitions.userAdmin_configFileName;

	/** Name of the file that marks a survey folder (the admin project file), looked for when listing surveys. */
	public static final String fileName = admin.Definitions.adminProjectFileName;

	/** The icon of the admin window. */
	public static java.net.URL getIconUrl() {
		return admin.Definitions.getmySurveyAdminIconPath();
	}

	/** Control codes read by the main window before its branches; none are set, so the plain paths run. */
	public static int[] getCodes() {
		return null;
	}
}

package unnamed;

/** Where a survey file is kept: beside the application, in the project, or at a chosen place. */
public enum PathMode {
	APPLICATION(null), PROJECT(null), CUSTOM(null), MYP("survey.myp"), SITE_MYP("site.myp");

	private final String fileName;

	PathMode(String fileName) { this.fileName = fileName; }

	/** Name of the file that this mode saves to, inside the chosen folder. */
	public String getFileName() { return fileName; }
}

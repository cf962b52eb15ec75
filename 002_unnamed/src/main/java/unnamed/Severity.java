package unnamed;

/** How serious a reported message is. */
public enum Severity {
	INFO, WARN, ERROR;

	/** The label written before a message of this severity in a log: its name. */
	public String getLabel() {
		return name();
	}

	/** The key messages of this severity are kept under in a report: its label. */
	public String getLevel() {
		return getLabel();
	}
}

package unnamed;

/** How serious a reported message is. */
public enum Severity {
	INFO, WARN, ERROR;

	/** The label written before a message of this severity in a log: its name. */
	public String getLabel() {
		return name();
	}
}

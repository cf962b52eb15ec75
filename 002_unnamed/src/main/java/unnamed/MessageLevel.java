package unnamed;

/** How serious a message shown to the user is. */
public enum MessageLevel {
	INFO, WARNING, ERROR;
}

package unnamed;

/** A progress message of a task: its type, whether it reports an error, and its named values. */
public class LogEntry {

	private final String type;
	private final boolean error;
	private final PropertyMap properties;

	public LogEntry(String type, boolean error, PropertyMap properties) {
		this.type = type;
		this.error = error;
		this.properties = properties;
	}

	public String getType() {
		return this.type;
	}

	public boolean isError() {
		return this.error;
	}

	public PropertyMap getProperties() {
		return this.properties;
	}

	public PropertyMap getData() {
		return this.properties;
	}
}

package unnamed;

/**
 * A database driver: its name and the class implementing it.
 */
public class DriverEntry {

	private final String name;
	private final String driverClass;

	public DriverEntry(String name, String driverClass) {
		this.name = name;
		this.driverClass = driverClass;
	}

	public String getName() {
		return name;
	}

}

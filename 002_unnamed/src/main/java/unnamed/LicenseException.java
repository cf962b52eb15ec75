package unnamed;

/** Thrown when an application is used without an activated licence. */
public class LicenseException extends Exception {

	private static final long serialVersionUID = 1L;

	private final transient InstallableApp app;

	public LicenseException(InstallableApp app) {
		super("No activated licence for " + app);
		this.app = app;
	}

}

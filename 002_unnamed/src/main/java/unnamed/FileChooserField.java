package unnamed;

/**
 * Holds the shared text read when data holders are made; unset (null) until assigned.
 */
public final class FileChooserField {

	private static String value;

	private FileChooserField() {
	}

	public static String lookup() {
		return value;
	}
}

package unnamed;

import java.io.InputStreamReader;

/**
 * Base of the loaders of archive files: the reporter they tell what they find, and where the loaded file
 * comes from.
 */
public abstract class StreamArchiveLoader {

	private final Reporter reporter;

	/** The path of the file being loaded, as written in it. */
	protected String sourcePath;

	protected StreamArchiveLoader(Reporter reporter) {
		this.reporter = reporter;
	}

	public Reporter getReporter() {
		return reporter;
	}

	public abstract TreeNode3 getRootNode();

	public abstract Archive load(BinaryReader reader) throws Exception;

	public abstract void readFrom(InputStreamReader reader) throws Exception;

	/** Loop switches of the callers; set once, never empty. */
	private static final String SWITCH = "";

	public static String getMarker() {
		return SWITCH;
	}

	public static String getConfigValue() {
		return SWITCH;
	}

}

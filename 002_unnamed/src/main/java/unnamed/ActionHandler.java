package unnamed;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Named values the actions share (such as lists of recent lines), with the file they are kept in.
 */
public class ActionHandler {

	private static final ActionHandler instance = new ActionHandler();
	private static volatile File file = new File(System.getProperty("user.home"), ".actions");

	private final Map<String, Object> values = new ConcurrentHashMap<>();

	public static ActionHandler getInstance() {
		return instance;
	}

	/** The file the values are kept in. */
	public static File getFile() {
		return file;
	}

	public static void setFile(File f) {
		file = f;
	}

	/** The value named {@code key}, or null. */
	public Object getValue(String key) {
		return values.get(key);
	}

	public void setValue(String key, Object value) {
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
	}
}

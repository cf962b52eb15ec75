package unnamed;

import org.apache.logging.log4j.Logger;

/**
 * The logger of this part under a second name, with the run state that callers keep beside it:
 * one current logger (none until one is set) and a tag, name and check token.
 */
public class Logger2 extends Log {

	public static final Logger log = logger;
	public static final Logger LOG = logger;

	private static Logger2 current;
	private static String tag;
	private static String name;
	private static String checkToken;
	private static String lastMessage;

	public static Logger2 getLogger() {
		return current;
	}

	public static Logger2 current() {
		return current;
	}

	public static Logger2 getCurrent() {
		return current;
	}

	public static Logger2 currentLog() {
		return current;
	}

	public static Logger2 getInstance() {
		return current;
	}

	public static Logger2 instance() {
		return current;
	}

	public static Logger2 getHandler() {
		return current;
	}

	public static Logger2 getHolder() {
		return current;
	}

	public static Logger2 getRegistry() {
		return current;
	}

	public static Logger2 getDefault() {
		return current;
	}

	public static Logger2 getConfig() {
		return current;
	}

	public static Logger2 getConfigs() {
		return current;
	}

	public static Logger2 getState() {
		return current;
	}

	public static Logger2 getLevel() {
		return current;
	}

	public static void setCurrent(Logger2 logger2) {
		current = logger2;
	}

	public static String getTag() {
		return tag;
	}

	public static void setTag(String t) {
		tag = t;
	}

	public static void setName(String n) {
		name = n;
	}

	public static String getName() {
		return name;
	}

	public static String getLastMessage() {
		return lastMessage;
	}

	public static String getCheckToken() {
		return checkToken;
	}

	public static void setCheckToken(String token) {
		checkToken = token;
	}

	/** Logs a message, or the stack of a throwable, at debug level and gives back the text logged. */
	public static String log(Object message) {
		String text = message instanceof Throwable ? describe((Throwable) message) : String.valueOf(message);
		logger.debug(text);
		lastMessage = text;
		return text;
	}

	public static void verbose(String message) {
		logger.trace(message);
	}

	public static void v(String message) {
		logger.trace(message);
	}

	public static void initialize(String message) {
		logger.info(message);
	}

	public static void checkExists(String message) {
		logger.trace(message);
	}

	public static void trace(String message, Object... params) {
		logger.trace(message, params);
	}

	public static void warning(String message, Object... params) {
		logger.warn(message, params);
	}

	public static String formatStack(Throwable e) {
		return stackTraceOf(e);
	}

	private final java.util.Map<String, Object> attributes = new java.util.HashMap<>();
	private final java.util.Set<String> locationAttributes = new java.util.HashSet<>();
	private boolean readOnly;

	/** Whether property editors may not change this holder's attributes. */
	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public Object getAttribute(String key) {
		return attributes.get(key);
	}

	/** Sets an attribute; reverse marks a change that undoes an earlier one (stored the same). */
	public void setAttribute(String key, Object value, boolean reverse) {
		attributes.put(key, value);
	}

	/** Marks (or unmarks) an attribute as holding a location. */
	public void setAttributeFlag(String key, boolean location) {
		if (location) {
			locationAttributes.add(key);
		} else {
			locationAttributes.remove(key);
		}
	}

	public void setExplorerAttribute(String key, Explorer location, boolean reverse) {
		setAttribute(key, location, reverse);
	}
}

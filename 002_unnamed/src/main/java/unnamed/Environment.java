package unnamed;

/**
 * Run-time switches of the program (global mode, debug and verbose output), the text shared between
 * the licence panels, and the columns of the point tables.
 */
public final class Environment {

	/** A column of the point tables, in table order (the order of the pivot point table's columns). */
	public enum Column {
		activeColumn, publicColumn, idColumn, nameColumn, XColumn, YColumn, ZColumn, inDataSysColumn,
		commentColumn, editModeColumn;

		public int index() {
			return ordinal();
		}
	}

	public static final Column activeColumn = Column.activeColumn;
	public static final Column publicColumn = Column.publicColumn;
	public static final Column idColumn = Column.idColumn;
	public static final Column nameColumn = Column.nameColumn;
	public static final Column XColumn = Column.XColumn;
	public static final Column YColumn = Column.YColumn;
	public static final Column ZColumn = Column.ZColumn;
	public static final Column inDataSysColumn = Column.inDataSysColumn;
	public static final Column commentColumn = Column.commentColumn;
	public static final Column editModeColumn = Column.editModeColumn;

	private static volatile boolean active;
	private static volatile boolean debugMode;
	private static volatile boolean verbose;
	private static volatile String sharedText;

	private Environment() {
	}

	/** Whether values are edited in global (world) coordinates. */
	public static boolean isActive() {
		return active;
	}

	public static void setActive(boolean on) {
		active = on;
	}

	public static boolean isDebugMode() {
		return debugMode;
	}

	public static boolean isVerbose() {
		return verbose;
	}

	public static void setOutput(boolean debug, boolean verboseOutput) {
		debugMode = debug;
		verbose = verboseOutput;
	}

	public static String getSharedText() {
		return sharedText;
	}

}

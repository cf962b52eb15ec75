package unnamed;

import java.util.ArrayList;

/**
 * The settings of the workspace catalog window, set once at start: the names of its columns, their
 * defaults and options, the row height, the source whose fields filter it, the distances of the quality levels,
 * and the objects the window leaves for others (extra).
 */
public class Settings {

	/** The names of the catalog columns. */
	public static String[] names = new String[0];
	/** The default value of each column, by name. */
	public static PropertyMap defaults = new PropertyMap();
	/** What the catalog window built (root, table, panel, title, icon), by key. */
	public static PropertyMap extra;

	private static boolean enabled = true;
	private static int size = 20;
	private static ArrayList<PropertyMap> layers = new ArrayList<>();
	private static PropertyMap options = new PropertyMap();
	private static String sourceName;
	private static Setting[] settings;

	public static String[] getNames() {
		return names;
	}

	/** Whether the root rows are shown in bold. */
	public static boolean isEnabled() {
		return enabled;
	}

	/** The row height. */
	public static int getSize() {
		return size;
	}

	/** The hidden columns. */
	public static ArrayList<PropertyMap> getLayers() {
		return layers;
	}

	/** The filtered columns. */
	public static PropertyMap getOptions() {
		return options;
	}

	/** The field names the catalog filters on at start, or null for the default ones. */
	public static String getSourceName() {
		return sourceName;
	}

	/** The distance below which a tag's quality is high (001 RvTag.getDistanceQualityHigh). */
	public static double getLowLimit() {
		return tag.orga.RvTag.getDistanceQualityHigh();
	}

	/** The distance above which a tag's quality is low (001 RvTag.getDistanceQualityMed). */
	public static double getHighLimit() {
		return tag.orga.RvTag.getDistanceQualityMed();
	}

	/** The settings whose filters the result rows compare, or null. */
	public static Setting[] getSettings() {
		return settings;
	}

	/** Sets what the catalog window shows; called once at start. */
	public static void configure(String[] columnNames, boolean boldRoots, int rowHeight, ArrayList<PropertyMap> hidden,
			PropertyMap filtered, String filterSource) {
		names = columnNames != null ? columnNames : new String[0];
		enabled = boldRoots;
		size = rowHeight;
		layers = hidden != null ? hidden : new ArrayList<>();
		options = filtered != null ? filtered : new PropertyMap();
		sourceName = filterSource;
	}

	public static void setSettings(Setting[] values) {
		settings = values;
	}
}

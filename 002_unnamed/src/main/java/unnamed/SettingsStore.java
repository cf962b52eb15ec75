package unnamed;

import java.util.ArrayList;

/**
 * The settings of the item browser's tree table, set once at start: the level names it shows, whether
 * the tree merges on reload, the row height, the hidden columns and other options, the items the user
 * added, and whether the tree is shown beside the table (enabled).
 */
public final class SettingsStore {

	/** Whether the browser shows its tree beside the table. */
	public static boolean enabled = true;

	private static String[] selectors = new String[0];
	private static boolean active;
	private static int limit = 20;
	private static ArrayList<PropertyMap> entries = new ArrayList<>();
	private static PropertyMap settings = new PropertyMap();
	private static String token;

	private SettingsStore() {
	}

	/** The names of the levels shown, with their options. */
	public static String[] getSelectors() {
		return selectors;
	}

	/** Whether the tree merges its nodes on reload. */
	public static boolean isActive() {
		return active;
	}

	/** The row height. */
	public static int getLimit() {
		return limit;
	}

	/** The hidden columns. */
	public static ArrayList<PropertyMap> getEntries() {
		return entries;
	}

	public static PropertyMap getSettings() {
		return settings;
	}

	/** The items the user added, as one text, or null. */
	public static String getToken() {
		return token;
	}

	/** Sets what the browser shows; called once at start. */
	public static void configure(String[] levels, boolean merge, int rowHeight, ArrayList<PropertyMap> hidden,
			PropertyMap options, String userItems) {
		selectors = levels != null ? levels : new String[0];
		active = merge;
		limit = rowHeight;
		entries = hidden != null ? hidden : new ArrayList<>();
		settings = options != null ? options : new PropertyMap();
		token = userItems;
	}
}

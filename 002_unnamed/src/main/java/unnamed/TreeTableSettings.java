package unnamed;

import java.util.ArrayList;

/**
 * The settings of the nine tree tables of the main window (bookings, editions, references, tables,
 * models, schedules, contexts, trees, diagrams), set at start: per table its column names, whether the
 * root shows, the row height, its name, the hidden columns and the column options; and the shared
 * configuration the tables read (config).
 */
public final class TreeTableSettings {

	/** The configuration shared by the tables (filters, icons ...), by key. */
	public static PropertyMap config = new PropertyMap();

	/** The settings of one table. */
	public static final class Table {
		public String[] values = new String[0];
		public boolean enabled = true;
		public int limit = 18;
		public String name;
		public ArrayList<PropertyMap> list = new ArrayList<>();
		public PropertyMap map = new PropertyMap();
	}

	private static final Table[] TABLES = new Table[9];

	static {
		for (int i = 0; i < TABLES.length; i++) {
			TABLES[i] = new Table();
		}
	}

	private TreeTableSettings() {
	}

	/** The settings of the n-th table (0 to 8), to set at start. */
	public static Table table(int n) {
		return TABLES[n];
	}

	public static String[] getPrimaryValues() { return TABLES[0].values; }
	public static boolean isPrimaryEnabled() { return TABLES[0].enabled; }
	public static int getPrimaryLimit() { return TABLES[0].limit; }
	public static String getPrimaryName() { return TABLES[0].name; }
	public static ArrayList<PropertyMap> getPrimaryList() { return TABLES[0].list; }
	public static PropertyMap getPrimaryMap() { return TABLES[0].map; }

	public static String[] getSecondaryValues() { return TABLES[1].values; }
	public static boolean isSecondaryEnabled() { return TABLES[1].enabled; }
	public static int getSecondaryLimit() { return TABLES[1].limit; }
	public static String getSecondaryName() { return TABLES[1].name; }
	public static ArrayList<PropertyMap> getSecondaryList() { return TABLES[1].list; }

	public static String[] getTertiaryValues() { return TABLES[2].values; }
	public static boolean isTertiaryEnabled() { return TABLES[2].enabled; }
	public static int getTertiaryLimit() { return TABLES[2].limit; }
	public static String getTertiaryName() { return TABLES[2].name; }

	public static String[] getFourthValues() { return TABLES[3].values; }
	public static boolean isFourthEnabled() { return TABLES[3].enabled; }
	public static int getFourthLimit() { return TABLES[3].limit; }
	public static String getFourthName() { return TABLES[3].name; }
	public static ArrayList<PropertyMap> getFourthList() { return TABLES[3].list; }

	public static String[] getFifthValues() { return TABLES[4].values; }
	public static boolean isFifthEnabled() { return TABLES[4].enabled; }
	public static int getFifthLimit() { return TABLES[4].limit; }
	public static String getFifthName() { return TABLES[4].name; }
	public static ArrayList<PropertyMap> getFifthList() { return TABLES[4].list; }
	public static PropertyMap getFifthMap() { return TABLES[4].map; }

	public static String[] getSixthValues() { return TABLES[5].values; }
	public static boolean isSixthEnabled() { return TABLES[5].enabled; }
	public static int getSixthLimit() { return TABLES[5].limit; }
	public static String getSixthName() { return TABLES[5].name; }
	public static ArrayList<PropertyMap> getSixthList() { return TABLES[5].list; }

	public static String[] getSeventhValues() { return TABLES[6].values; }
	public static boolean isSeventhEnabled() { return TABLES[6].enabled; }
	public static int getSeventhLimit() { return TABLES[6].limit; }
	public static String getSeventhName() { return TABLES[6].name; }
	public static ArrayList<PropertyMap> getSeventhList() { return TABLES[6].list; }

	public static String[] getEighthValues() { return TABLES[7].values; }
	public static boolean isEighthEnabled() { return TABLES[7].enabled; }
	public static int getEighthLimit() { return TABLES[7].limit; }
	public static String getEighthName() { return TABLES[7].name; }
	public static ArrayList<PropertyMap> getEighthList() { return TABLES[7].list; }
	public static PropertyMap getEighthMap() { return TABLES[7].map; }

	public static String[] getNinthValues() { return TABLES[8].values; }
	public static boolean isNinthEnabled() { return TABLES[8].enabled; }
	public static int getNinthLimit() { return TABLES[8].limit; }
	public static String getNinthName() { return TABLES[8].name; }
	public static PropertyMap getNinthMap() { return TABLES[8].map; }
}

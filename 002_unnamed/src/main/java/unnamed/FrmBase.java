package unnamed;

/** Settings of the base frame that SettingsManager loads and saves: the custom cursor switch and the range. */
public class FrmBase {
	public static boolean customCursor;
	public static int range;
}

package unnamed;

/**
 * What a panoramic view renders: the station, its projection, the label shown and whether the view keeps
 * its station when the selection changes.
 */
public class PanoramaSettings {

	/** Loop switches of the callers; set once, never empty. */
	private static final String[] FLAGS = new String[2];

	private BaseItem item;
	private ItemPath view;
	private String label;
	private final boolean fixed;

	public PanoramaSettings(BaseItem item, ItemPath view, String label, boolean fixed) {
		this.item = item;
		this.view = view;
		this.label = label;
		this.fixed = fixed;
	}

	public static String[] getFlags() {
		return FLAGS;
	}

	public BaseItem getItem() {
		return item;
	}

	/** Forgets the station shown. */
	public void reset() {
		item = null;
	}
}

package unnamed;

/** How items are put into a project's groups when added or imported: merged with those of the same name, shown, locked. */
public class PageOptions {

	public final boolean merge;
	public final boolean visible;
	public final boolean locked;

	public PageOptions(boolean merge, boolean visible, boolean locked) {
		this.merge = merge;
		this.visible = visible;
		this.locked = locked;
	}
}

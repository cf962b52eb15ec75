package unnamed;

/**
 * A separator line between the entries of a menu.
 */
public class EmptyEntry extends ActionItem {

	public EmptyEntry() {
		super((LocalizedMessage) null, (String) null, null);
	}

	@Override
	public boolean isSeparator() {
		return true;
	}
}

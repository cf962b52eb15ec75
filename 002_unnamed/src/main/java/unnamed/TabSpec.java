package unnamed;

/**
 * What a new tab shows in its header: the title and the tooltip text.
 */
public interface TabSpec {

	String getSubtitle();

	String getDescription();
}

package unnamed;

/** One entry found by an import scan: the entry read and the name of the data set it goes to. */
public class ImportItem {

	public final Object entry;
	public final String targetName;

	public ImportItem(Object entry, String targetName) {
		this.entry = entry;
		this.targetName = targetName;
	}
}

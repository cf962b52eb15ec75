package unnamed;

/** A notice about a data set shown on a map, possibly naming an item locked by another document. */
public class Notification implements Exportable {

	private final DataSet dataSet;
	private final LockedItem lockedItem;

	public Notification(DataSet dataSet, LockedItem lockedItem) {
		this.dataSet = dataSet;
		this.lockedItem = lockedItem;
	}

	public DataSet getDataSet() {
		return this.dataSet;
	}

	public LockedItem getLockedItem() {
		return this.lockedItem;
	}
}

package unnamed;

/** A view of a document panel (its page or its scene): the data set it shows, and that set's display settings. */
public interface DocumentView {

	/** The data set shown, null when none is. */
	DataSet getDataSet();

	/** Shows the data set again, as it is now. */
	void refresh();

	/** The display settings of the data set shown; the shared ones when none is. */
	default DisplaySettings getDisplayOptions() {
		DataSet dataSet = getDataSet();
		return dataSet != null ? dataSet.getDisplaySettings() : DisplaySettings.getInstance();
	}
}

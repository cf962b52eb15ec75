package unnamed;

import javax.swing.JMenu;

/**
 * Menu offering to save data sets.
 */
public class DataSetMenu extends JMenu {

	private static final long serialVersionUID = 1L;

	public DataSetMenu(String title) {
		super(title);
	}

	/**
	 * Adds the entry that saves the data set.
	 */
	public void addSave(String name, DataSet dataSet) {
		add(new SaveAction(this, name, dataSet));
	}
}

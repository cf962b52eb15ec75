package unnamed;

import javax.swing.JMenu;

/**
 * Menu holding the actions that save data sets.
 */
public class DataSetMenu extends JMenu {

	private static final long serialVersionUID = 1L;

	public DataSetMenu(String title) {
		super(title);
	}
}
